/*
 * Stacks header, content view and footer vertically, with negative padding hiding the header and
 * footer; scrolling the container itself reveals them, with a negative scrollY for the header and
 * a positive one for the footer. onInterceptTouchEvent watches finger moves and takes over the
 * gesture once checkStartDrag sees a vertical pull at a free end. onTouchEvent then runs
 * pullEvent, which follows the finger and switches between PULL_TO_REFRESH and RELEASE_TO_REFRESH.
 * On release, setState either starts REFRESHING, which scrolls the layout fully in and calls the
 * listener, or RESET, which scrolls back to 0. A refresh keeps running until onRefreshComplete is
 * called.
 */
package com.zalratec.widget.pull;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.shuqi.contq4.R;

import app.common2.AppUtil;

/**
 * Pull-to-refresh container: a header above and a footer below the refreshable view, both kept
 * just outside the visible area by negative padding. Dragging the view past its top (or bottom)
 * scrolls the header (or footer) in; releasing once it is fully shown starts the refresh and
 * calls the listener, onRefreshComplete scrolls it back out.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Pull distance is the finger distance divided by this. */
    public static final float FRICTION = 2.0f;
    /**
     * Milliseconds, passed to ValueAnimator.setDuration for every scroll in or out.
     */
    public static final int SCROLL_DURATION = 250;

    public enum Mode {
        /**
         * Which ends may be pulled; BOTH allows both, and DISABLED makes both touch handlers
         * return false at once.
         */
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        public boolean permitsPullToRefresh() {
            return this != DISABLED;
        }

        public boolean showHeaderLoadingLayout() {
            return this == PULL_FROM_START || this == BOTH;
        }

        public boolean showFooterLoadingLayout() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public enum State {
        /**
         * MANUAL_REFRESHING comes from o() and REFRESHING from a release; setState and h() treat
         * the two alike.
         */
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING
    }

    /** Single listener: called for a refresh from either end. */
    public interface g<V extends View> {
        void a(PullToRefreshBase<V> refreshView);
    }

    /** Listener told which end was pulled. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public T refreshableView;
    public LoadingLayout headerLayout;
    public LoadingLayout footerLayout;
    public LoadingLayoutProxy loadingLayoutProxy;
    /**
     * Height of the header and of the footer; it is also the pull distance beyond which a release
     * starts a refresh, and the scroll offset held while refreshing.
     */
    public int loadingLayoutSize;
    public int touchSlop;

    public Mode mode = Mode.PULL_FROM_START;
    /** The end being pulled or refreshed now: PULL_FROM_START or PULL_FROM_END. */
    public Mode currentMode = Mode.PULL_FROM_START;
    public State state = State.RESET;
    public g<T> onRefreshListener = null;
    public OnRefreshListener2<T> onRefreshListener2 = null;

    /**
     * Shared by both touch handlers: set only by checkStartDrag, and cleared on up, cancel, a new
     * down and setState(RESET).
     */
    public boolean beingDragged = false;
    public float lastMotionX, lastMotionY;
    /**
     * Pull distance is measured from this down point rather than from where the drag was
     * recognised, so the movement inside the slop counts toward the pull.
     */
    public float initialMotionY;
    /**
     * The one scroll animation that may run; smoothScrollTo cancels it before starting another.
     */
    public ValueAnimator scrollAnimator = null;

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        loadingLayoutSize = AppUtil.dpToPx(60f, context);

        headerLayout = new LoadingLayout(context, Mode.PULL_FROM_START);
        footerLayout = new LoadingLayout(context, Mode.PULL_FROM_END);
        loadingLayoutProxy = new LoadingLayoutProxy();
        // Called from the base constructor, so it runs before a subclass's own constructor body
        // and field initialisers; an override can use only its arguments.
        refreshableView = createRefreshableView(context, attrs);

        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, loadingLayoutSize));
        // Height 0 with weight 1 lets the content fill the space between the fixed-height header
        // and footer.
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(footerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, loadingLayoutSize));
        // Header and footer sit just outside the bounds until scrolled in.
        setPadding(0, -loadingLayoutSize, 0, -loadingLayoutSize);
    }

    /** Builds the view that scrolls inside this container. */
    public abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the view is scrolled to its very top. */
    public abstract boolean isReadyForPullStart();

    /** True when the view is scrolled to its very bottom. */
    public abstract boolean isReadyForPullEnd();

    public T getRefreshableView() {
        return refreshableView;
    }

    /**
     * Setting one kind of listener clears the other, so at most one is active when
     * callRefreshListener runs.
     */
    public void setOnRefreshListener(g<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    /**
     * currentMode is reset to the end the new mode can pull: PULL_FROM_END for footer-only and
     * PULL_FROM_START for every other mode. Passing the current mode again changes nothing.
     */
    public void setMode(Mode mode) {
        if (mode != this.mode) {
            this.mode = mode;
            currentMode = mode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;
        }
    }

    public Mode getMode() {
        return mode;
    }

    /** Whether a refresh is running. */
    public boolean h() {
        return state == State.REFRESHING || state == State.MANUAL_REFRESHING;
    }

    /**
     * Starts a refresh from code: the header (or, for a footer-only mode, the footer) is shown
     * and the listener called as after a pull.
     */
    public void o() {
        // Already refreshing: returns, so the listener is not called a second time.
        if (h()) {
            return;
        }
        currentMode = mode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;
        // Goes straight to the refreshing state with no touch: it shows the label, scrolls the
        // layout in and calls the listener at once.
        setState(State.MANUAL_REFRESHING);
    }

    /** Ends the refresh and scrolls the header or footer back out. */
    public void onRefreshComplete() {
        // Does nothing unless refreshing, so an early or repeated call cannot reset a pull that is
        // still under the finger.
        if (h()) {
            setState(State.RESET);
        }
    }

    public LoadingLayoutProxy getLoadingLayoutProxy() {
        return loadingLayoutProxy;
    }

    public final void setState(State newState) {
        // state is stored before the switch, so a listener called below already sees h() true; o()
        // from inside it returns early, and onRefreshComplete resets at once.
        state = newState;
        switch (state) {
            case RESET:
                beingDragged = false;
                // Both layouts are reset, because the end last used may differ from currentMode
                // now.
                headerLayout.reset();
                footerLayout.reset();
                smoothScrollTo(0);
                break;
            case PULL_TO_REFRESH:
                getCurrentLayout().pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                getCurrentLayout().releaseToRefresh();
                break;
            case REFRESHING:
            case MANUAL_REFRESHING:
                getCurrentLayout().refreshing();
                // The header needs a negative scroll. Example: with loadingLayoutSize 180, the
                // container scrolls to -180 and the header is fully in view; the footer goes to
                // +180.
                smoothScrollTo(currentMode == Mode.PULL_FROM_START ? -loadingLayoutSize : loadingLayoutSize);
                callRefreshListener();
                break;
        }
    }

    public final LoadingLayout getCurrentLayout() {
        return currentMode == Mode.PULL_FROM_END ? footerLayout : headerLayout;
    }

    public final void callRefreshListener() {
        // g wins when both are set. With neither set, o() still shows the refreshing state, and
        // only onRefreshComplete leaves it.
        if (onRefreshListener != null) {
            onRefreshListener.a(this);
        } else if (onRefreshListener2 != null) {
            if (currentMode == Mode.PULL_FROM_END) {
                onRefreshListener2.onPullUpToRefresh(this);
            } else {
                onRefreshListener2.onPullDownToRefresh(this);
            }
        }
    }

    public final void smoothScrollTo(int y) {
        // Cancelling first keeps two animations from writing scrollY at the same time.
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        // Already at the target: nothing is animated, but any earlier animation has still been
        // cancelled.
        if (getScrollY() == y) {
            return;
        }
        scrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
        scrollAnimator.setDuration(SCROLL_DURATION);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        scrollAnimator.start();
    }

    public final boolean isReadyForPull() {
        // Used only by onTouchEvent on ACTION_DOWN to decide whether to claim a touch that no
        // child took.
        return (mode.showHeaderLoadingLayout() && isReadyForPullStart())
                || (mode.showFooterLoadingLayout() && isReadyForPullEnd());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mode.permitsPullToRefresh()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // The gesture has ended; the flag is cleared so the next one starts fresh.
            beingDragged = false;
            return false;
        }
        // Once dragging, every later event is taken, so it goes to onTouchEvent and the child
        // receives ACTION_CANCEL.
        if (action != MotionEvent.ACTION_DOWN && beingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The down point is recorded but not taken, so a child still receives a plain tap.
                lastMotionY = initialMotionY = event.getY();
                lastMotionX = event.getX();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // While refreshing the list underneath keeps still.
                if (h()) {
                    return true;
                }
                checkStartDrag(event);
                break;
        }
        return beingDragged;
    }

    /** Starts a drag once the finger has moved past the slop, mostly vertically, at a free end. */
    public final void checkStartDrag(MotionEvent event) {
        float y = event.getY();
        // Until a drag starts, lastMotionY is the down point; a positive diff means the finger
        // moved down.
        float diff = y - lastMotionY;
        float oppositeDiff = Math.abs(event.getX() - lastMotionX);
        // Needs both more than the slop and more vertical than horizontal movement. Example: with
        // a slop of 24px, 30px down and 10px sideways can start a drag, while 30px down and 40px
        // sideways cannot.
        if (Math.abs(diff) > touchSlop && Math.abs(diff) > oppositeDiff) {
            if (mode.showHeaderLoadingLayout() && diff >= 1f && isReadyForPullStart()) {
                // Only lastMotionY moves; initialMotionY stays at the down point for pullEvent.
                lastMotionY = y;
                beingDragged = true;
                // Fixes which end this gesture pulls; getCurrentLayout and pullEvent follow it
                // until the next drag.
                currentMode = Mode.PULL_FROM_START;
            } else if (mode.showFooterLoadingLayout() && diff <= -1f && isReadyForPullEnd()) {
                lastMotionY = y;
                beingDragged = true;
                currentMode = Mode.PULL_FROM_END;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mode.permitsPullToRefresh()) {
            return false;
        }
        // While refreshing, every touch is consumed, so the container neither scrolls nor starts
        // another pull.
        if (h()) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claims the down only when an end is free, so the following moves reach this
                // method even if no child took the touch.
                if (isReadyForPull()) {
                    lastMotionY = initialMotionY = event.getY();
                    lastMotionX = event.getX();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged) {
                    // Reached when no child took the touch, e.g. an empty view.
                    checkStartDrag(event);
                }
                if (beingDragged) {
                    lastMotionY = event.getY();
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (beingDragged) {
                    beingDragged = false;
                    // A refresh starts only if the pull passed the threshold and a listener is
                    // set; otherwise the layout scrolls back out.
                    if (state == State.RELEASE_TO_REFRESH
                            && (onRefreshListener != null || onRefreshListener2 != null)) {
                        setState(State.REFRESHING);
                    } else {
                        setState(State.RESET);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /** Follows the finger and switches between the pull and release labels. */
    public final void pullEvent() {
        int newScroll;
        if (currentMode == Mode.PULL_FROM_END) {
            // Moving the finger up gives a positive scroll that reveals the footer, and moving
            // back past the down point clamps it at 0. Example: down at 500 and now at 300 gives
            // 200/2 = 100, so 100px of the footer shows.
            newScroll = Math.round(Math.max(initialMotionY - lastMotionY, 0) / FRICTION);
        } else {
            // Moving the finger down gives a negative scroll that reveals the header, clamped at 0
            // from above. Example: down at 200 and now at 500 gives -300/2 = -150.
            newScroll = Math.round(Math.min(initialMotionY - lastMotionY, 0) / FRICTION);
        }
        scrollTo(0, newScroll);
        if (newScroll != 0) {
            // Example with loadingLayoutSize 180: |scroll| 150 shows the pull label, 200 switches
            // to the release label, and coming back to 150 switches to the pull label again.
            // setState runs only when the label should change.
            if (state != State.PULL_TO_REFRESH && loadingLayoutSize >= Math.abs(newScroll)) {
                setState(State.PULL_TO_REFRESH);
            } else if (state == State.PULL_TO_REFRESH && loadingLayoutSize < Math.abs(newScroll)) {
                setState(State.RELEASE_TO_REFRESH);
            }
        }
    }

    /**
     * Header or footer: arrow, spinner and the pull / release / refreshing label.
     */
    public static class LoadingLayout extends FrameLayout {

        /**
         * Which end this layout serves; it chooses the labels and the arrow direction.
         */
        public Mode end;
        public ImageView arrowView;
        public ProgressBar progressBar;
        public TextView textView;
        public String pullLabel;
        public String releaseLabel;
        public String refreshingLabel;

        public LoadingLayout(Context context, Mode end) {
            super(context);
            this.end = end;
            // The layout is inflated as a child of this FrameLayout, so the three views are found
            // inside it.
            inflate(context, R.layout.pull_to_refresh_header, this);
            arrowView = (ImageView) findViewById(R.id.pull_to_refresh_image);
            progressBar = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
            textView = (TextView) findViewById(R.id.pull_to_refresh_text);
            if (end == Mode.PULL_FROM_END) {
                pullLabel = context.getString(R.string.pull_to_refresh_from_bottom_pull_label);
                releaseLabel = context.getString(R.string.pull_to_refresh_from_bottom_release_label);
                refreshingLabel = context.getString(R.string.pull_to_refresh_from_bottom_refreshing_label);
                // The footer's arrow points up.
                arrowView.setRotation(180f);
            } else {
                pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
                releaseLabel = context.getString(R.string.pull_to_refresh_release_label);
                refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
            }
            reset();
        }

        public void pullToRefresh() {
            textView.setText(pullLabel);
            // The two ends rotate the arrow in opposite directions, and releaseToRefresh swaps the
            // two angles to flip it.
            arrowView.setRotation(end == Mode.PULL_FROM_END ? 180f : 0f);
        }

        public void releaseToRefresh() {
            textView.setText(releaseLabel);
            arrowView.setRotation(end == Mode.PULL_FROM_END ? 0f : 180f);
        }

        public void refreshing() {
            textView.setText(refreshingLabel);
            // INVISIBLE rather than GONE keeps the arrow's space, so the label does not shift when
            // the spinner appears.
            arrowView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Called from the constructor and from setState(RESET), so each pull starts with the pull
         * label and the arrow shown.
         */
        public void reset() {
            pullToRefresh();
            arrowView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        /** Shows text as the result: no spinner, no arrow. */
        public void showResult(String text) {
            textView.setText(text);
            // The result stays until setState(RESET) calls reset, which brings back the pull label
            // and the arrow.
            arrowView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Lets a caller put its own text on the refreshing header: setHeaderText gives the text, a()
     * shows it in place of the spinner until onRefreshComplete.
     */
    public class LoadingLayoutProxy {

        /**
         * Null makes a() do nothing; nothing here clears the text once set, so later calls show it
         * again.
         */
        public String headerText = null;

        public void setHeaderText(String text) {
            headerText = text;
        }

        public void a() {
            if (headerText != null) {
                // Goes through getCurrentLayout, so while the footer end is active the text
                // appears on the footer, not the header.
                getCurrentLayout().showResult(headerText);
            }
        }
    }
}
