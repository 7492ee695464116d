/*
 * Shows one page of a laid-out chapter at a time: PageRenderer draws the page into an offscreen
 * RGB_565 bitmap, which onDraw copies to the screen. Navigation goes from turnToNextPage or
 * turnToPrevPage through hasPage, goToPage and clampPageIdx and ends in postInvalidate, so each
 * change of curPageIdx is drawn and then reported to pageChangedListener by onDraw. A size change
 * or relayout reflows curChapter through ChapterPageFactory and maps the old page index
 * proportionally with scalePageIdx. A battery receiver registered in initView feeds the renderer's
 * battery level until destory unregisters it.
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
import com.zalratec.utils.ChapterPageFactory;

import app.log.LogHelper;
import app.reader.ui.NoneTouchHandler;
import app.util.PageRenderer;
import app.util.ScreenUtils;

public class NoneReaderView extends View implements ReaderView {
    /***
     * 翻页作业类
     */
    public NoneTouchHandler touchHandler;
    /**
     * Called from onDraw on every draw that has a chapter, so it also fires on redraws that keep
     * the same page.
     */
    public BaseReadViewActivity.PageChangeListener pageChangedListener;
    public static final String TAG = NoneReaderView.class.getName();

    public NoneReaderView(Context context) {
        super(context);
        initView();
    }

    public BaseReadViewActivity.OnMenuRequestListener menuRequestListener;
    public Bitmap pageBitmap;
    public Canvas pageCanvas;
    public ReaderView.PageController pageController;
    public ChapterPageFactory pageFactory;

    public PageRenderer drawHelper = null;

    /**
     * Zero-based page within curChapter.
     */
    public int curPageIdx = 0;

    public ChapterPageFactory.ChapterLayout curChapter;
    public int totalChapterNum = 0;
    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                return;
            }

            if (drawHelper != null) {
                // Level is -1 when the intent carries no level extra.
                drawHelper.setBatteryLevel(intent.getIntExtra("level", -1));
            }
        }
    };

    /**
     * Returns 0 with no chapter or a negative page, otherwise caps at the last page; e.g. with 10
     * pages, 12 becomes 9. A chapter with zero pages yields -1.
     */
    public final int clampPageIdx(int page) {
        if (curChapter == null) return 0;
        if (page < 0) return 0;
        if (page < curChapter.getPageCount()) return page;
        return curChapter.getPageCount() - 1;
    }

    /**
     * Replaces curChapter with the result of the factory's reflowChapter and rescales curPageIdx
     * so the reading position stays proportional.
     */
    @Override
    public void prevChapter() {
        if (curChapter == null) return;
        final int oldPageCount = curChapter.getPageCount();
        curChapter = ChapterPageFactory.getInstance().reflowChapter(curChapter);
        curPageIdx = scalePageIdx(curPageIdx, oldPageCount, curChapter.getPageCount());
        postInvalidate();
    }

    @Override
    public void reset() {
        curChapter = null;
    }

    @Override
    public void destory() {
        // Unregistering the same receiver twice throws, so this must run once per view; the
        // switching constructor calls it on the view it replaces.
        this.getContext().unregisterReceiver(batteryReceiver);
    }

    @Override
    public void relayout() {
        // Uses the real display size rather than the view's size, then reflows the same way
        // onSizeChanged does.
        DisplayMetrics dm = ScreenUtils.getRealDisplayMetrics();
        final int w = dm.widthPixels;
        final int h = dm.heightPixels;
        drawHelper.onSizeChanged(w, h);
        ensureBitmap(w, h);
        if (curChapter == null) {
            return;
        }
        // 将当前页码换算为重新排版后的章节中的页码
        final int oldPageCount = curChapter.getPageCount();
        curChapter = pageFactory.reflowChapterForSize(curChapter, w, h);
        curPageIdx = scalePageIdx(curPageIdx, oldPageCount, curChapter.getPageCount());
        postInvalidate();
    }

    @Override
    public void refreshView() {
        if (curChapter == null) return;
        postInvalidate();
    }

    public final void initView() {
        // 开启键盘事件监听
        setFocusableInTouchMode(true);
        setDrawingCacheEnabled(false);

        drawHelper = new PageRenderer(getContext());
        pageFactory = ChapterPageFactory.getInstance();
        touchHandler = new NoneTouchHandler(this);

        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the latest battery intent
        // and a level is known before the first broadcast.
        final Intent batteryLevel = this.getContext().registerReceiver(batteryReceiver, filter);
        if (batteryLevel != null) {
            drawHelper.setBatteryLevel(batteryLevel.getIntExtra("level", -1));
        }

        initSize();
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
        return totalChapterNum;
    }

    @Override
    public int getTotalPageNum() {
        // Requires a chapter; with curChapter null this throws NullPointerException.
        return curChapter.getPageCount();
    }

    public final void initSize() {
        final DisplayMetrics dm = ScreenUtils.getRealDisplayMetrics();
        ensureBitmap(dm.widthPixels, dm.heightPixels);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no chapter only the frame is drawn and no page-change event is sent.
        if (curChapter == null) {
            drawHelper.drawFrame(canvas);
            return;
        }
        // Progress in percent is the finished chapters plus the read share of the current one;
        // e.g. 10 chapters, chapterIndex 2, page index 4 of 5: 2*100/10 + 5*100/5/10 = 20 + 10 =
        // 30. A totalChapterNum of 0 gives 0 instead of dividing by it.
        if (totalChapterNum == 0) {
            drawHelper.setProgress(0.0F);
        } else {
            drawHelper.setProgress(curChapter.chapterIndex * 100.0F / totalChapterNum + (curPageIdx + 1) * 100.0F / curChapter.getPageCount() / totalChapterNum);
        }
        // The page goes into the offscreen bitmap first, then the bitmap is copied with the
        // factory's text paint.
        drawHelper.drawPageWithPaint(pageCanvas, curChapter.getPage(curPageIdx));
        canvas.drawBitmap(pageBitmap, 0, 0, pageFactory.getTextPaint());


        LogHelper.debug(TAG, "PAGE CHANGE:" + curPageIdx + " c:" + curChapter.chapterIndex);
        if (pageChangedListener != null) {
            pageChangedListener.onPageChanged(curChapter.chapterIndex, curPageIdx);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        LogHelper.debug(TAG,
                String.format("change size w:%d h:%d to oldw:%d oldh:%d", w, h, oldw, oldh)
        );
        // Acts when the width or the height changes.
        if (w != oldw || h != oldh) {
            //重新画分页显示的 drawhelper
            drawHelper.onSizeChanged(w, h);
            ensureBitmap(w, h);
            if (curChapter == null) {
                return;
            }
            //适配屏幕,从原来的分页算到现在字体算出来的分页的时候，重新算页位置
            final int oldPageCount = curChapter.getPageCount();
            // Uses the new view size, unlike relayout, which reads display metrics.
            this.curChapter = pageFactory.reflowChapterForSize(this.curChapter, w, h);
            curPageIdx = scalePageIdx(curPageIdx, oldPageCount, this.curChapter.getPageCount());
            this.postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // All touch handling, page turns included, is delegated to NoneTouchHandler.
        return touchHandler.handleTouch(ev);
    }

    @Override
    public void setMenuRequestListener(BaseReadViewActivity.OnMenuRequestListener listener) {
        menuRequestListener = listener;
    }

    @Override
    public void setOnPageChangedListener(BaseReadViewActivity.PageChangeListener listener) {
        this.pageChangedListener = listener;
    }

    @Override
    public void setPageController(ReaderView.PageController controller) {
        this.pageController = controller;
    }

    /**
     * Maps an index by the ratio of page counts, flooring when the chapter shrank and taking the
     * ceiling when it grew; e.g. 7 of 10 to 5 pages: 35/10 = 3.5 gives 3; 3 of 5 to 10 pages: 30/5
     * = 6. An index inside the old range stays inside the new one, because f is below newTotalPage
     * minus newTotalPage/oldTotalPage.
     */
    public final int scalePageIdx(int oldPageIdx, int oldTotalPage, int newTotalPage) {
        //相同的话pageindex就不发生变化
        if (oldTotalPage == newTotalPage) return oldPageIdx;
        //原来的页码算出新的页码,可能有向上取整可能有，向下取整
        final float f = oldPageIdx * newTotalPage / ((float) oldTotalPage);
        if (oldTotalPage > newTotalPage) {//向下取整
            return (int) f;
        } else {
            return (int) Math.ceil(f);//向上取整
        }
    }

    public final boolean hasPage(int page) {
        if (curChapter == null) return false;
        if (page < 0) return false;
        if (page >= curChapter.getPageCount()) return false;
        return true;
    }

    @Override
    public boolean turnToPrevPage() {
        // Returns true when there is no chapter, and false without moving when the previous page
        // lies outside the chapter.
        if (curChapter == null) return true;
        int page = curPageIdx - 1;
        if (!hasPage(page)) return false;
        goToPage(page, EventType.PRE_PAGE);
        return true;
    }

    public final void ensureBitmap(int w, int h) {
        // RGB_565 has no alpha channel and uses two bytes per pixel; Bitmap.createBitmap rejects a
        // zero width or height.
        if (pageBitmap == null) {
            pageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            pageCanvas = new Canvas(pageBitmap);
        } else {
            // On a size change the old bitmap is recycled and the canvas is rebuilt so drawing
            // targets the new bitmap.
            if (pageBitmap.getWidth() != w || pageBitmap.getHeight() != h) {
                // 尺寸有变化时重建位图
                pageBitmap.recycle();
                pageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                pageCanvas = new Canvas(pageBitmap);
            }
        }
    }

    /**
     * 切换不同版本的ReadView
     */
    public NoneReaderView(Context context, ReaderView view) {
        super(context);
        initView();

        // initView has already registered this view's receiver; the chapter, chapter count and
        // page index are then taken over from the old view before it is destroyed.
        this.curChapter = view.getCurChapter();
        this.totalChapterNum = view.getTotalChapterNum();
        this.curPageIdx = view.getCurPageIdx();
        // 清除原来初始化好的view
        view.destory();
    }

    @Override
    public void setChapter(ChapterPageFactory.ChapterLayout chapter, int totalChapterNum) {
        LogHelper.debug(TAG, "go new chapter:" + (null == chapter ? -1 : chapter.chapterIndex));
        // Neither curPageIdx nor the screen is updated here; a later goToPage or refreshView shows
        // the new chapter.
        this.curChapter = chapter;
        this.totalChapterNum = totalChapterNum;
    }


    @Override
    public void goToPage(int page, EventType type) {
        LogHelper.debug(TAG, "go page:" + page);
        // type is not used; the page is clamped to the chapter's range.
        curPageIdx = clampPageIdx(page);
        postInvalidate();
    }


    @Override
    public boolean turnToNextPage() {
        // Same contract as turnToPrevPage, one page forward.
        if (curChapter == null) return true;
        int page = curPageIdx + 1;
        if (!hasPage(page)) return false;
        goToPage(page, EventType.NEXT_PAGE);
        return true;
    }

}
