/*
 * Turns raw touch events on the sliding-page reader view into drags, flings and taps. DOWN records
 * the start point and prepares a velocity tracker. MOVE starts a manual scroll on the view's
 * AnimationProvider once the finger passes the touch slop, then follows it. UP either flings the
 * scroll to completion using the measured horizontal speed or, for a short touch, picks a page
 * turn or the menu by tap zone. canTurnPage stops the scroll at chapter edges and asks the page
 * controller to change page instead. It sets pageTurnRequested, which blocks further scrolling
 * until the gesture ends.
 */
package app.reader.ui;

import android.graphics.Rect;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.animation.AnimationProvider;
import com.zalratec.view.HorizontalReaderView;

import app.util.ScreenUtils;

/**
 * 水平阅读触摸按键处理
 */
public class HorizontalTouchHandler {

    public HorizontalReaderView readerView;
    public VelocityTracker velocityTracker = null;
    /**
     * The squared slop is compared with the squared tap distance on UP, so no square root is
     * needed.
     */
    public int touchSlopSquared;

    public int downX;
    public int downY;
    public float xVelocity;
    public boolean dragging;
    /**
     * pageTurnRequested becomes true once canTurnPage has asked the controller to cross a chapter
     * edge during this gesture. It is cleared on UP, CANCEL and startDrag.
     */
    public boolean pageTurnRequested = false;

    public MotionEvent lastEvent;



    public HorizontalTouchHandler(HorizontalReaderView readerView) {
        this.readerView = readerView;
        int touchSlop = ViewConfiguration.get(readerView.getContext()).getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
    }

    public boolean handleTouch(MotionEvent event) {
        lastEvent = event;

        // The id of the pointer that caused this event is used to read that pointer's velocity
        // from the tracker.
        int pointerId = event.getPointerId(event.getActionIndex());
        int action = event.getActionMasked();
        int x = (int)event.getX();
        int y = (int)event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A tracker left from an earlier gesture is cleared and reused instead of
                // obtaining a new one.
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }
                velocityTracker.addMovement(event);

                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // MOVE relies on DOWN having created the tracker for this gesture.
                velocityTracker.addMovement(event);

                final int unit = 1000;
                // A unit of 1000 ms gives velocities in pixels per second; xVelocity is kept for
                // flingTo on release.
                velocityTracker.computeCurrentVelocity(unit);
                xVelocity = VelocityTrackerCompat.getXVelocity(velocityTracker, pointerId);
                float yVelocity = VelocityTrackerCompat.getYVelocity(velocityTracker, pointerId);

                ViewConfiguration config = ViewConfiguration.get(readerView.getContext());
                int touchSlop = config.getScaledTouchSlop();
                // The slop is checked per axis. For example, with a slop of 24, moving 30 px
                // sideways starts a drag, which begins at the DOWN point rather than the current
                // point.
                boolean sloppyDrag = (Math.abs(downX - x) > touchSlop) | (Math.abs(downY - y) > touchSlop);
                if (!dragging && sloppyDrag) {
                    beginDrag(downX, downY);
                } else if (dragging) {
                    updateDrag(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                // A drag that already triggered a chapter-edge page turn is not flung. A touch
                // that never became a drag counts as a tap only if it ended within the slop radius
                // of where it started.
                if (!dragging || pageTurnRequested) {
                    if (!dragging && (x - downX) * (x - downX) + (y - downY) * (y - downY) < touchSlopSquared) {
                        handleTap(event);
                    }
                } else {
                    completeSwipe(x, y);
                }
                // Both flags are cleared after every UP so the next DOWN starts a new gesture.
                pageTurnRequested = false;
                dragging = false;
                break;
            // Cancel releases the tracker and resets dragging and pageTurnRequested so the next
            // gesture starts fresh.
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                pageTurnRequested = false;
                dragging = false;
                break;
        }
        return true;
    }

    public final void beginDrag(int x, int y) {
        startDrag(x, y);
    }
    public final void updateDrag(int x, int y) {
        dragTo(x, y);
    }
    public void dragTo(int x, int y) {
        AnimationProvider provider = readerView.getAnimationProvider();
        // The provider reports which page a scroll to (x, y) would reveal, and the scroll is
        // applied only if that page may be shown.
        HorizontalReaderView.PageIndex index = provider.getPageToScrollTo(x, y);
        if (canTurnPage(index)) {
            provider.scrollTo(x, y);
            readerView.postInvalidate();
        }
    }
    public final void completeSwipe(int x, int y) {
        flingTo(x, y, readerView.getAnimationSpeed());
    }
    public void flingTo(int x, int y, int velocity) {
        AnimationProvider provider = readerView.getAnimationProvider();
        // The provider is asked for the target page again without coordinates. The release point,
        // the view's animation speed and the horizontal speed from the last MOVE are passed on to
        // finish the scroll.
        HorizontalReaderView.PageIndex index = provider.getPageToScrollTo();
        if (canTurnPage(index)) {
            provider.finishManualScrolling(x, y, velocity, xVelocity);
            readerView.postInvalidate();
        }
    }
    public final void startDrag(int x, int y) {
        // 上一次翻页动画仍在进行时，先结束它
        AnimationProvider provider = readerView.getAnimationProvider();
        // A page animation still running from an earlier gesture is finished at once through the
        // view's callback, so the new drag starts from a settled page.
        if (provider.inProgress()) {
            AnimationProvider.Mode mode = provider.getMode();
            readerView.onAnimationFinished(provider, mode);
            readerView.postInvalidate();
        }

        // The provider is set up for the view's current size before each drag, so size changes
        // between gestures are picked up.
        provider.setup(HorizontalReaderView.Direction.rightToLeft, readerView.getWidth(), readerView.getHeight());
        provider.startManualScrolling(x, y);
        dragging = true;
        // Resetting the flag here lets a new drag scroll again after an earlier chapter-edge
        // request.
        pageTurnRequested = false;
    }

    public final void handleTap(MotionEvent event) {
        if (readerView.menuRequestListener != null && readerView.menuRequestListener.isMenuInterceptable()) {
            return;
        }
        DisplayMetrics metrics = ScreenUtils.getRealDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int left = 0;
        int top = 0;
        int top_width = 2 * (width / 3);
        int top_height = height / 6;

        int left_left = 0;
        int left_top = (height / 6) + 1;
        int left_width = width / 3;
        int left_height = height;

        int bottom_left = width / 3 + 1;
        int bottom_top = height - height / 6;
        int bottom_width = width;
        int bottom_height = height;

        int right_left = 2 * (width / 3) + 1;
        int right_top = 0;
        int right_width = width;
        int right_height = height - height / 6 + 1;

        // Rect.contains excludes the right and bottom edges. For a 1080x1920 display the rects are
        // top (0,0,720,320), left (0,321,360,1920), bottom (361,1600,1080,1920) and right
        // (721,0,1080,1601). So a tap at (100,100) goes to prevPage, (900,100) to nextPage, and
        // (540,960) matches no rect and opens the menu.
        Rect rect_top = new Rect(left,top,top_width,top_height);
        Rect rect_left = new Rect(left_left,left_top,left_width,left_height);
        Rect rect_bottom = new Rect(bottom_left, bottom_top, bottom_width, bottom_height);
        Rect rect_right = new Rect(right_left, right_top, right_width, right_height);

        // The rects are checked in order top, left, bottom, right, and the first match wins;
        // anything outside all four counts as the centre.
        float x = event.getX();
        float y = event.getY();
        //根据点击区域，执行对应的翻页或者呼出菜单事件
        if (rect_top.contains((int)x, (int)y)) {
            //上边
            if (readerView.pageController != null)
                readerView.pageController.prevPage();

        } else if (rect_left.contains((int)x, (int)y)) {
            //左边
            if (readerView.pageController != null)
                readerView.pageController.prevPage();

        } else if (rect_bottom.contains((int)x, (int)y)) {
            //下边
            if (readerView.pageController != null)
                readerView.pageController.nextPage();
        } else if (rect_right.contains((int)x, (int)y)) {
            //右边
            if (readerView.pageController != null)
                readerView.pageController.nextPage();
        } else {
            //中间
            if (readerView.menuRequestListener != null) {
                readerView.menuRequestListener.onMenuRequest(BaseReadViewActivity.OnMenuRequestListener.MenuPannelType.Menu);
            }
        }
    }

    public final boolean canTurnPage(HorizontalReaderView.PageIndex index) {
        // Returns false when there is no current chapter or a page turn was already requested.
        // Moving forward from the last page, or backward from page 0, stops the animation, asks
        // the controller to turn the page, sets the flag and returns false. Any other target
        // returns true.
        if (!pageTurnRequested && readerView.curChapter != null) {
            if (index == HorizontalReaderView.PageIndex.next && readerView.curPageIdx == readerView.curChapter.getPageCount() - 1) {
                readerView.getAnimationProvider().terminate();
                if (readerView.pageController != null)
                    readerView.pageController.nextPage();
                pageTurnRequested = true;
                return false;
            } else if (index == HorizontalReaderView.PageIndex.previous) {
                if (readerView.curPageIdx == 0) {
                    readerView.getAnimationProvider().terminate();
                    if (readerView.pageController != null)
                        readerView.pageController.prevPage();
                    pageTurnRequested = true;
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the event most recently passed to handleTouch, whatever its action.
     */
    public MotionEvent getLastEvent() {
        return lastEvent;
    }
}
