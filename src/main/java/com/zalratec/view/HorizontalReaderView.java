/*
 * A custom view that shows one page of a laid-out chapter and turns pages with a slide or curl
 * animation. Touch events go to HorizontalTouchHandler. turnToNextPage and turnToPrevPage start
 * turns through goToPage, and onDraw advances the running animation one step per frame, calling
 * onAnimationFinished to commit the new page index and shift the cached page bitmaps. setChapter
 * shows the first chapter at once and holds later ones in pendingChapter until a turn crosses the
 * chapter boundary. Size changes reflow the chapter and rescale the page index in proportion. A
 * battery receiver registered in initView feeds the renderer and is unregistered in destory.
 */
package com.zalratec.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.animation.AnimationProvider;
import com.zalratec.setting.ReadSetting;
import com.zalratec.utils.ChapterPageFactory;

import app.log.LogHelper;
import app.anim.CurlAnimation;
import app.anim.BitmapProvider;
import app.reader.anim.SlideAnimation;
import app.reader.ui.HorizontalTouchHandler;
import app.util.PageRenderer;
import app.util.ScreenUtils;

public class HorizontalReaderView extends View implements ReaderView {
    /**
     * The three cached page slots, relative to the page on screen. getNext on next and getPrevious
     * on previous return null.
     */
    public enum PageIndex {
        previous, current, next;

        public PageIndex getNext() {
            switch (this) {
                case previous:
                    return current;
                case current:
                    return next;
            }
            return null;
        }

        public PageIndex getPrevious() {
            switch (this) {
                case current:
                    return previous;
                case next:
                    return current;
            }
            return null;
        }
    }

    public enum Direction {
        leftToRight(true), rightToLeft(true), up(false), down(false);

        public boolean IsHorizontal;

        Direction(boolean isHorizontal) {
            IsHorizontal = isHorizontal;
        }
    }

    public static final String LOG_TAG = HorizontalReaderView.class.getName();

    /**
     * Forwards each battery change to the renderer. The level extra reads -1 when it is absent.
     */
    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                if (drawHelper != null) {
                    int level = intent.getIntExtra("level", -1);
                    drawHelper.setBatteryLevel(level);
                }
            }
        }
    };

    /**
     * A null value means no chapter is loaded yet, and most methods then return early.
     */
    public ChapterPageFactory.ChapterLayout curChapter = null;

    /**
     * Zero-based index into curChapter's pages.
     */
    public int curPageIdx = 0;

    public PageRenderer drawHelper = null;

    public BaseReadViewActivity.OnMenuRequestListener menuRequestListener;

    public BaseReadViewActivity.PageChangeListener pageChangedListener;

    public AnimationProvider animationProvider;

    public BitmapProvider bitmapProvider;

    public ChapterPageFactory pageFactory;

    // 等待新章节载入, 此时章末仍可翻页
    public boolean waitingForChapter = false;

    // 翻过当前章节后要显示的章节
    public ChapterPageFactory.ChapterLayout pendingChapter = null;

    // 正在翻向的页码, -1 表示没有
    public int pendingPageTarget = -1;

    /**
     * Used only for the progress percentage. While it is 0, progress is drawn as 0.
     */
    public int totalChapters = 0;

    public HorizontalTouchHandler touchHelper;

    public PageController pageController;

    public HorizontalReaderView(Context context) {
        super(context);
        initView();
    }

    /**
     * Clamps into 0..pageCount-1 of the current chapter, which must be non-null; with 5 pages, 7
     * becomes 4 and -2 becomes 0.
     */
    public final int clampPageIndex(int target) {
        if (target < 0) {
            return 0;
        }
        int max = curChapter.getPageCount() - 1;
        if (target >= curChapter.getPageCount()) {
            return max;
        }
        return target;
    }

    @Override
    public void prevChapter() {
        if (curChapter == null) {
            return;
        }

        // Despite its name, this re-lays out the current chapter through the factory singleton and
        // rescales the page index to the new page count; it does not switch chapters.
        int oldPageCount = curChapter.getPageCount();
        curChapter = ChapterPageFactory.getInstance().reflowChapter(curChapter);

        curPageIdx = scalePageIndex(curPageIdx, oldPageCount, curChapter.getPageCount());

        // Cached page bitmaps are dropped because the page content may have moved.
        bitmapProvider.reset();
        postInvalidate();
    }

    @Override
    public void reset() {
        // Marks that a chapter is loading, so turnToNextPage at the last page reports true instead
        // of false until setChapter clears the flag.
        waitingForChapter = true;
    }

    @Override
    public void destory() {
        bitmapProvider.recycle();
        getContext().unregisterReceiver(batteryReceiver);
    }

    @Override
    public void relayout() {
        // Uses the device's real display size rather than this view's measured size.
        DisplayMetrics dm = ScreenUtils.getRealDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        drawHelper.onSizeChanged(width, height);
        bitmapProvider.setSize(width, height);
        if (curChapter == null) {
            return;
        }

        int oldPageCount = curChapter.getPageCount();
        curChapter = pageFactory.reflowChapterForSize(curChapter, width, height);

        curPageIdx = scalePageIndex(curPageIdx, oldPageCount, curChapter.getPageCount());

        postInvalidate();
    }

    @Override
    public void refreshView() {
        if (curChapter == null) {
            return;
        }

        bitmapProvider.reset();
        postInvalidate();
    }

    /**
     * Promotes the waiting chapter to current and clears it. This does nothing when no chapter is
     * pending. Callers must set curPageIdx themselves afterwards, because the index is not changed
     * here.
     */
    public final void applyPendingChapter() {
        if (pendingChapter == null) {
            return;
        }
        curChapter = pendingChapter;
        pendingChapter = null;
    }

    /**
     * Reads the setting on every call but replaces the provider only when its class no longer
     * matches, so the running animation survives across frames. For any other animation type the
     * existing provider is kept, or a slide animation is created when none exists yet.
     */
    public AnimationProvider getAnimationProvider() {
        ReadSetting setting = ReadSetting.getInstance();
        ReadSetting.AnimationType type = setting.getAnimationType();
        if (type == ReadSetting.AnimationType.Slide) {
            if (animationProvider == null || !(animationProvider instanceof SlideAnimation)) {
                animationProvider = new SlideAnimation(bitmapProvider);
            }
        } else if (type == ReadSetting.AnimationType.Fangzhen) {
            if (animationProvider == null || !(animationProvider instanceof CurlAnimation)) {
                animationProvider = new CurlAnimation(bitmapProvider);
            }
        }
        if (animationProvider == null) {
            animationProvider = new SlideAnimation(bitmapProvider);
        }

        return animationProvider;
    }

    public int getAnimationSpeed() {
        return 2;
    }

    @Override
    public ChapterPageFactory.ChapterLayout getCurChapter() {
        return curChapter;
    }

    @Override
    public int getCurPageIdx() {
        return curPageIdx;
    }

    @Override
    public PageRenderer getDrawHelper() {
        return drawHelper;
    }

    @Override
    public int getTotalChapterNum() {
        return totalChapters;
    }

    @Override
    public int getTotalPageNum() {
        // Needs a loaded chapter; it dereferences curChapter without a check.
        return curChapter.getPageCount();
    }

    public final void initView() {
        setFocusableInTouchMode(true);
        setDrawingCacheEnabled(false);

        drawHelper = new PageRenderer(getContext());
        pageFactory = ChapterPageFactory.getInstance();

        bitmapProvider = new BitmapProvider(this);

        touchHelper = new HorizontalTouchHandler(this);
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // The battery broadcast is sticky, so registerReceiver returns the last one and the level
        // can be shown at once instead of after the next change.
        Intent batteryStatus = getContext().registerReceiver(batteryReceiver, ifilter);

        if (batteryStatus != null) {
            int level = batteryStatus.getIntExtra("level", -1);
            drawHelper.setBatteryLevel(level);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no chapter, only the frame is drawn.
        if (curChapter == null) {
            drawHelper.drawFrame(canvas);
            return;
        }
        AnimationProvider animationProvider = getAnimationProvider();
        if (animationProvider == null) {
            return;
        }
        if (animationProvider.inProgress()) {
            // The mode is read before doStep because that step may end the animation;
            // onAnimationFinished decides from the mode the turn ran in.
            AnimationProvider.Mode oldMode = animationProvider.getMode();
            animationProvider.doStep();
            if (animationProvider.inProgress()) {
                animationProvider.draw(canvas);
                // Automatic modes request the next frame themselves, so the animation keeps moving
                // without further touch input.
                if (animationProvider.getMode().Auto) {
                    postInvalidate();
                }
            } else {
                // The step that ends the animation commits the turn and draws the resting page in
                // the same frame.
                onAnimationFinished(animationProvider, oldMode);
                drawCurrentPage(canvas);
            }

        } else {
            drawCurrentPage(canvas);
        }

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        LogHelper.debug(LOG_TAG, String.format("change size w:%d h:%d to oldw:%d oldh:%d", w, h,
                oldw, oldh));
        // Returns only if neither dimension changed, so a change in width or height is reflowed.
        if (w == oldw && h == oldh) {
            return;
        }

        // The renderer and bitmap cache are resized before the null check, so they already match
        // the view when the first chapter arrives.
        drawHelper.onSizeChanged(w, h);
        bitmapProvider.setSize(w, h);
        if (curChapter == null) {
            return;
        }

        int oldPageCount = curChapter.getPageCount();
        curChapter = pageFactory.reflowChapterForSize(curChapter, w, h);

        curPageIdx = scalePageIndex(curPageIdx, oldPageCount, curChapter.getPageCount());

        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchHelper.handleTouch(event);
    }

    /**
     * Copies the chapter, chapter total and page index from another ReaderView, then calls destory
     * on it. A pending chapter and the waiting flag are not copied.
     */
    public HorizontalReaderView(Context context, ReaderView readerView) {
        super(context);

        initView();

        curChapter = readerView.getCurChapter();
        totalChapters = readerView.getTotalChapterNum();
        curPageIdx = readerView.getCurPageIdx();

        readerView.destory();
    }

    @Override
    public void setMenuRequestListener(BaseReadViewActivity.OnMenuRequestListener menuRequestListener) {
        this.menuRequestListener = menuRequestListener;
    }

    @Override
    public void setOnPageChangedListener(BaseReadViewActivity.PageChangeListener listener) {
        pageChangedListener = listener;
    }

    @Override
    public void setPageController(PageController pageController) {
        this.pageController = pageController;
    }

    /**
     * Keeps the reading position proportional across a re-layout. Shrinking 4 of 7 pages to 5
     * gives 20/7≈2.86, which truncates to 2. Growing 3 of 7 pages to 10 gives 30/7≈4.29, which
     * rounds up to 5. An index already inside 0..old-1 always lands inside 0..new-1.
     */
    public final int scalePageIndex(int curPageIdx, int oldPageCount, int newPageCount) {
        if (oldPageCount == newPageCount) {
            return curPageIdx;
        }
        float t = (float) curPageIdx * newPageCount / oldPageCount;
        if (oldPageCount > newPageCount) {
            return (int) t;
        } else {
            return (int) Math.ceil(t);
        }
    }

    /**
     * Needs a loaded chapter. Valid pages are 0..pageCount-1.
     */
    public final boolean isValidPage(int idx) {

        if (idx < 0) {
            return false;
        }

        return idx < curChapter.getPageCount();
    }

    @Override
    public boolean turnToPrevPage() {

        if (curChapter == null) {
            return true;
        }

        // This starts a backward page turn when an earlier page exists in the
        // current chapter; it returns false at the first page.
        int prePage = curPageIdx - 1;
        if (!isValidPage(prePage)) {
            return false;
        }
        // When this page is already the pending target, a turn to it is under way, so repeated
        // taps do not restart the animation.
        if (prePage != pendingPageTarget) {
            goToPage(prePage, EventType.PRE_PAGE);
        }
        return true;
    }

    @Override
    public boolean turnToNextPage() {

        if (curChapter == null) {
            return true;
        }

        // This starts a forward page turn; at the last page it still reports
        // true while a next chapter is pending or being loaded.
        int nextPage = curPageIdx + 1;
        if (!isValidPage(nextPage)) {
            if (pendingChapter != null || waitingForChapter) {
                return true;
            }
            return false;
        }

        // Skipped for the same reason as in turnToPrevPage: a turn to this page is already
        // running.
        if (nextPage != pendingPageTarget) {
            goToPage(nextPage, EventType.NEXT_PAGE);
        }

        return true;
    }

    public final void drawPageToBitmap(Bitmap bitmap, ChapterPageFactory.Page page) {
        if (bitmap == null) {
            return;
        }
        // Each call wraps the bitmap in a new Canvas; a null bitmap is skipped.
        Canvas bitmapCanvas = new Canvas(bitmap);
        drawHelper.drawPageWithPaint(bitmapCanvas, page);
    }

    public final void drawCurrentPage(Canvas canvas) {
        if (curChapter == null) {
            return;
        }
        if (totalChapters == 0) {
            drawHelper.setProgress(0);
        } else {
            // Whole chapters plus the fraction of this chapter already read. At chapter index 2 of
            // 10, on page index 2 of 4, this gives 20 + 3*100/4/10 = 27.5.
            drawHelper.setProgress(curChapter.chapterIndex * 100f / totalChapters
                    + (curPageIdx + 1) * 100f / curChapter.getPageCount() / totalChapters);
        }

        // The current slot is redrawn on every resting draw, so settings changes show up without a
        // reset.
        Bitmap currentPageBitmap = bitmapProvider.getBitmap(PageIndex.current);
        renderPage(currentPageBitmap, PageIndex.current);
        canvas.drawBitmap(currentPageBitmap, 0, 0, pageFactory.getTextPaint());

        LogHelper.debug(LOG_TAG, "PAGE CHANGE:" + curPageIdx + " c:" + curChapter.chapterIndex);

        // Clearing the target once the page is at rest lets the same page be requested again.
        pendingPageTarget = -1;

        if (pageChangedListener != null) {
            pageChangedListener.onPageChanged(curChapter.chapterIndex, curPageIdx);
        }

    }

    /**
     * Fills one cached slot. A waiting chapter supplies the boundary page in either direction: its
     * last page for previous and its first page for next. Otherwise the neighbouring page of the
     * current chapter is used. When neither exists, only a log line is written and the bitmap
     * keeps its old content.
     */
    public void renderPage(Bitmap bitmap, PageIndex index) {
        switch (index) {
            case previous:
                if (pendingChapter != null) {
                    ChapterPageFactory.Page page = pendingChapter.getPage(pendingChapter.getPageCount() - 1);
                    drawPageToBitmap(bitmap, page);
                } else if (curPageIdx > 0) {
                    drawPageToBitmap(bitmap, curChapter.getPage(curPageIdx - 1));
                } else {
                    LogHelper.debug(LOG_TAG, "err!");
                }
                break;
            case current:
                drawPageToBitmap(bitmap, curChapter.getPage(curPageIdx));
                break;
            case next:
                if (pendingChapter != null) {
                    drawPageToBitmap(bitmap, pendingChapter.getPage(0));
                } else if (curPageIdx + 1 < curChapter.getPageCount()) {
                    drawPageToBitmap(bitmap, curChapter.getPage(curPageIdx + 1));
                } else {
                    LogHelper.debug(LOG_TAG, "err!");
                }
                break;
        }

    }

    /**
     * Commits a finished forward or backward turn; any other mode only ends. Crossing into the
     * waiting chapter lands on its first page going forward or its last page going back. Within a
     * chapter the index moves by one, and at either edge it returns without moving or shifting the
     * cache.
     */
    public void onAnimationFinished(AnimationProvider animationProvider, AnimationProvider.Mode oldMode) {
        // goToPage calls this while an animation is still running, so the animation is stopped
        // before the turn is committed.
        if (animationProvider.inProgress()) {
            animationProvider.terminate();
        }

        if (oldMode != AnimationProvider.Mode.AnimatedScrollingForward
                && oldMode != AnimationProvider.Mode.AnimatedScrollingBackward) {
            return;
        }

        PageIndex pageIndex = animationProvider.getPageToScrollTo();
        if (pageIndex == PageIndex.next) {

            if (pendingChapter != null) {
                applyPendingChapter();
                curPageIdx = 0;
            } else {
                if (curPageIdx + 1 >= curChapter.getPageCount()) {
                    return;
                }
                curPageIdx += 1;
            }
            bitmapProvider.shift(true);
        } else if (pageIndex == PageIndex.previous) {
            if (pendingChapter != null) {
                applyPendingChapter();
                curPageIdx = curChapter.getPageCount() - 1;
            } else {
                if (curPageIdx - 1 < 0) {
                    return;
                }
                curPageIdx -= 1;
            }
            bitmapProvider.shift(false);
        }
    }

    @Override
    public void setChapter(ChapterPageFactory.ChapterLayout chp, int total) {
        LogHelper.debug(LOG_TAG, "go new chapter:" + (chp == null ? -1 : chp.chapterIndex));
        // The first chapter is shown at once. Later ones wait in pendingChapter, so the visible
        // page stays until a turn crosses the boundary.
        if (curChapter == null) {
            curChapter = chp;
        } else {
            pendingChapter = chp;
        }
        totalChapters = total;
        waitingForChapter = false;
    }

    @Override
    public void goToPage(int target, EventType type) {
        if (curChapter == null) {
            return;
        }

        // Recorded before the animation starts, so turnToNextPage and turnToPrevPage can skip
        // duplicate requests for the same page.
        pendingPageTarget = target;

        AnimationProvider animationProvider = getAnimationProvider();

        // A turn still running is committed first, so quick successive requests each advance one
        // page.
        if (animationProvider.inProgress()) {
            onAnimationFinished(animationProvider, animationProvider.getMode());
        }

        MotionEvent lastEvent = touchHelper.getLastEvent();
        switch (type) {
            case PRE_PAGE:
                // The curl animation runs backward turns left to right, while the slide animation
                // sets up right to left in both directions.
                if (animationProvider instanceof CurlAnimation) {
                    animationProvider.setup(Direction.leftToRight, getWidth(), getHeight());
                } else {
                    animationProvider.setup(Direction.rightToLeft, getWidth(), getHeight());
                }
                // The animation starts from the last touch point. Without a touch, it starts a
                // quarter of the width from the left edge, near mid-height.
                if (lastEvent != null) {
                    animationProvider.startAnimatedScrolling(PageIndex.previous,
                            (int) lastEvent.getX(), (int) lastEvent.getY(), 2);
                } else {
                    animationProvider.startAnimatedScrolling(PageIndex.previous,
                            getWidth() / 4, getHeight() / 2 - 10, 2);
                }
                break;
            case NEXT_PAGE:
                animationProvider.setup(Direction.rightToLeft, getWidth(), getHeight());
                // Without a touch, a forward turn starts three quarters of the width across, near
                // mid-height.
                if (lastEvent != null) {
                    animationProvider.startAnimatedScrolling(PageIndex.next,
                            (int) lastEvent.getX(), (int) lastEvent.getY(), 2);
                } else {
                    animationProvider.startAnimatedScrolling(PageIndex.next,
                            getWidth() * 3 / 4, getHeight() / 2 + 10, 2);
                }
                break;
            // Any other event type jumps straight to the page without animation. It applies a
            // waiting chapter, clamps the target into that chapter, and drops the cached bitmaps
            // so they are redrawn.
            default:
                applyPendingChapter();

                curPageIdx = clampPageIndex(target);

                bitmapProvider.reset();
                break;
        }

        postInvalidate();
    }
}
