/*
 * Shows a chapter in auto-scroll mode using two screen-sized bitmaps: the active one holds the
 * page on screen, and the back one holds the incoming page. onDraw paints the back bitmap over the
 * active one only down to visibleRect.bottom, with a shadow at that edge. ScrollHandler moves the
 * edge down on a timer whose speed comes from the refresh-speed setting. When the edge reaches
 * screenHeight minus bottomInset, notifyPageChanged pauses scrolling and advances the page;
 * goToPage then swaps the buffers, draws the following page into the back bitmap, resets the edge
 * to restBottom and resumes. Dragging moves the edge by hand while paused, and a tap requests the
 * menu.
 */
package com.zalratec.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.setting.ReadSetting;
import com.zalratec.utils.ChapterPageFactory;
import com.shuqi.contq4.R;

import app.common.DeviceInfo;
import app.util.PageRenderer;
import app.util.ScreenUtils;
import app.common2.AppUtil;
import app.log.LogHelper;

public class AutoRefreshReaderView extends View implements ReaderView {
  public static final String TAG = AutoRefreshReaderView.class.getName();

  private static final int SCROLL_MESSAGE_EVENT = 10;

  public Drawable shadowDrawable;

  /**
   * Keeps the battery level in the page renderer current; the level is -1 when the broadcast
   * carries no level extra.
   */
  public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null && "android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
        if (AutoRefreshReaderView.this.drawHelper != null) {
          int Curlevel = intent.getIntExtra("level", -1);
          AutoRefreshReaderView.this.drawHelper.setBatteryLevel(Curlevel);
        }
      }
    }
  };
  public int screenWidth;
  public int screenHeight;
  public BaseReadViewActivity.OnMenuRequestListener menuRequestListener;
  /** 当页面发生切换时通知监听者 */
  public BaseReadViewActivity.PageChangeListener pageChangedListener;
  public ChapterPageFactory.ChapterLayout currentChapter = null;  //当前章节对象
  public int currentPageIdx = 0;
  public int totalChapterNum;
  public PageController pageController;
  public PageRenderer drawHelper = null;  //绘处辅助对象
  public int shadowHeight;

  public boolean scrollPaused = false;
  /**
   * Only bottom changes: it is the reveal edge, with the incoming page shown above it and the
   * current page below.
   */
  public Rect visibleRect;
  public Handler scrollHandler;

  //双缓冲
  public class DoubleBuffer {
    /**
     * Both bitmaps take screenWidth and screenHeight at construction, so those must be set first.
     */
    public Bitmap buffers[] = new Bitmap[2];
    public int activeIndex = 0;

    public DoubleBuffer() {
      for (int i = 0; i < buffers.length; i++) {
        buffers[i] = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
      }
    }

    /**
     * Recycles and clears both slots, so neither bitmap can be drawn afterwards.
     */
    public void recycle2() {
      if (buffers == null){
        return;
      }

      for (int i = 0; i < buffers.length; i++) {
        buffers[i].recycle();
        buffers[i] = null;
      }
    }

    public Bitmap getActiveBitmap() { return buffers[activeIndex]; }

    public Bitmap getBackBitmap() { return buffers[(activeIndex + 1) % buffers.length]; }

    /**
     * Toggles between slots 0 and 1, so a fully revealed back page becomes the active one.
     */
    public void swap() { activeIndex = (activeIndex + 1) % buffers.length; }
  }

  public DoubleBuffer bitmapBuffer;

  /**
   * The edge's smallest y, taken from drawHelper.getTopOffset; bottomInset is subtracted from
   * screenHeight to give its largest y.
   */
  public int restBottom;
  public int bottomInset;

  public ChapterPageFactory pageFactory;
  public TouchTracker touchTracker;

  public static int getScreenWidth(AutoRefreshReaderView mThis) {
    return mThis.screenWidth;
  }

  public static int getScreenHeight(AutoRefreshReaderView mThis) {
    return mThis.screenHeight;
  }

  public static Rect getVisibleRect(AutoRefreshReaderView mThis) {
    return mThis.visibleRect;
  }

  public static int getRestBottom(AutoRefreshReaderView mThis) {
    return mThis.restBottom;
  }

  public static int getBottomInset(AutoRefreshReaderView mThis) {
    return mThis.bottomInset;
  }

  public static void notifyPageChangedFor(AutoRefreshReaderView mThis) {
    mThis.notifyPageChanged();
  }

  public static boolean isScrollPaused(AutoRefreshReaderView mThis) {
    return mThis.scrollPaused;
  }

  /**
   * Takes over another reader view's chapter, chapter count and page, then destroys it; initView
   * must run first because goToPage draws into the bitmaps and moves visibleRect.
   */
  public AutoRefreshReaderView(Context context, ReaderView from) {
    super(context);
    this.initView();
    this.setChapter(from.getCurChapter(), from.getTotalChapterNum());
    this.goToPage(from.getCurPageIdx(), EventType.JUMP_PAGE);
    from.destory();
  }

  @Override
  public void destory() {
    this.scrollPaused = true;
    if (this.scrollHandler != null) {
      this.scrollHandler.removeMessages(SCROLL_MESSAGE_EVENT);
    }

    this.bitmapBuffer.recycle2();
    this.getContext().unregisterReceiver(this.batteryReceiver);
  }

  @Override
  public void prevChapter() {

  }

  @Override
  public void reset() {

  }

  @Override
  public void relayout() {

  }

  @Override
  public int getCurPageIdx() {
    return this.currentPageIdx;
  }

  @Override
  public ChapterPageFactory.ChapterLayout getCurChapter() {
    return this.currentChapter;
  }

  @Override
  public PageRenderer getDrawHelper() {
    return this.drawHelper;
  }

  @Override
  public int getTotalPageNum() {
    return this.currentChapter.getPageCount();
  }

  @Override
  public int getTotalChapterNum() {
    return this.totalChapterNum;
  }

  /**
   * Reports the current page, pauses, then advances through the page controller if one is set,
   * otherwise by itself. If no next page exists, turnToNextPage returns false and scrolling stays
   * paused, because the handler reschedules only while not paused.
   */
  public final void notifyPageChanged() {
    if (this.pageChangedListener != null) {
      this.pageChangedListener.onPageChanged(this.currentChapter.chapterIndex, this.currentPageIdx);
    }

    this.pauseScroll();
    if (this.pageController != null) {
      this.pageController.nextPage();
    } else {
      this.turnToNextPage();
    }
  }

  public void pauseScroll() {
    this.scrollPaused = true;
    this.scrollHandler.removeMessages(SCROLL_MESSAGE_EVENT);
  }

  public void resumeScroll() {
    this.scrollPaused = false;
    this.scrollHandler.sendEmptyMessage(SCROLL_MESSAGE_EVENT);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (this.currentChapter == null) {
      return;
    }
    // The active bitmap fills the screen, and the back bitmap is copied over it only within
    // visibleRect, so the incoming page appears from the top down.
    canvas.drawBitmap(this.bitmapBuffer.getActiveBitmap(), 0.0F, 0.0F, this.pageFactory.getTextPaint());
    Bitmap drawBmp = this.bitmapBuffer.getBackBitmap();
    canvas.drawBitmap(drawBmp, this.visibleRect, this.visibleRect, this.pageFactory.getTextPaint());
    int top = this.visibleRect.bottom;
    if (top > 0) {
      this.shadowDrawable.setBounds(0, top, this.screenWidth, top + this.shadowHeight);
      this.shadowDrawable.draw(canvas);
    }

  }

  @Override
  public boolean turnToNextPage() {
    if (this.currentChapter == null) {
      return true;
    }

    int nextPageToGo = this.currentPageIdx + 1;
    // At the chapter's last page nothing moves and false is returned.
    if (!isPageIndexValid(nextPageToGo)) {
      return false;
    }
    this.goToPage(nextPageToGo, EventType.NEXT_PAGE);
    return true;
  }

  @Override
  public boolean turnToPrevPage() {
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Every touch event is consumed once a chapter is set, even those TouchTracker ignores.
    if (this.currentChapter == null) {
      return false;
    }

    if (this.touchTracker != null) {
      this.touchTracker.onTouch(event);
    }

    return true;
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
  }

  @Override
  public void setMenuRequestListener(BaseReadViewActivity.OnMenuRequestListener listener) {
    this.menuRequestListener = listener;
  }

  @Override
  public void setOnPageChangedListener(BaseReadViewActivity.PageChangeListener listener) {
    this.pageChangedListener = listener;
  }

  /** 设置翻页控制器 */
  @Override
  public void setPageController(PageController controller) {
    this.pageController = controller;
  }

  public final boolean isPageIndexValid(int pageIdxToGo) {
    if (pageIdxToGo < 0) {
      return false;
    }
    return pageIdxToGo < this.currentChapter.getPageCount();
  }

  /**
   * Example: with 5 pages, -1 becomes 0 and 7 becomes 4; this relies on every chapter having at
   * least one page, which ChapterPageFactory.paginate always produces.
   */
  public final int clampPageIndex(int pageIndex) {
    if (pageIndex < 0) {
      pageIndex = 0;
    } else if (pageIndex >= this.currentChapter.getPageCount()) {
      pageIndex = this.currentChapter.getPageCount() - 1;
    }

    return pageIndex;
  }

  @Override
  public void refreshView() {
    this.postInvalidate();
  }

  public class TouchTracker {
    public int downX;
    public int downY;
    public int lastY;
    /**
     * Squared once here, so the tap test in onTouch can compare squared distances without a square
     * root.
     */
    public int touchSlopSquared;
    public boolean isDragging;

    public TouchTracker() {
      ViewConfiguration config = ViewConfiguration.get(AutoRefreshReaderView.this.getContext());
      this.touchSlopSquared = config.getScaledTouchSlop();
      this.touchSlopSquared *= this.touchSlopSquared;
    }

    /**
     * Moves the edge by the finger's vertical travel since the last move, clamped to restBottom
     * through screenHeight minus bottomInset. Reaching the lower limit does not turn the page
     * here; the first scroll tick after the drag ends does.
     */
    public final void scrollByDrag(int currentX, int currentY) {
      int dy = currentY - this.lastY;
      if (dy != 0) {
        int newOffset = AutoRefreshReaderView.getVisibleRect(AutoRefreshReaderView.this).bottom + dy;
        if (newOffset < AutoRefreshReaderView.getRestBottom(AutoRefreshReaderView.this)) {
          newOffset = AutoRefreshReaderView.getRestBottom(AutoRefreshReaderView.this);
        } else if (newOffset > AutoRefreshReaderView.getScreenHeight(AutoRefreshReaderView.this) - AutoRefreshReaderView.getBottomInset(AutoRefreshReaderView.this)) {
          newOffset = AutoRefreshReaderView.getScreenHeight(AutoRefreshReaderView.this) - AutoRefreshReaderView.getBottomInset(AutoRefreshReaderView.this);
        }
        AutoRefreshReaderView.getVisibleRect(AutoRefreshReaderView.this).bottom = newOffset;
        this.lastY = currentY;
        AutoRefreshReaderView.this.postInvalidate();
      }
    }

    public final void onDragEnd(int currentX, int currentY) {
      AutoRefreshReaderView.this.resumeScroll();
    }

    public final void onDragBegin(int inX, int inY) {
      this.lastY = inY;
      AutoRefreshReaderView.this.pauseScroll();
    }

    public boolean onTouch(MotionEvent event) {
      int action = event.getActionMasked();
      int x = (int) event.getX();
      int y = (int) event.getY();
      // Actions 0, 1 and 2 are MotionEvent ACTION_DOWN, ACTION_UP and ACTION_MOVE.
      switch (action) {
        case 0:
          this.downX = x;
          this.downY = y;
          break;
        case 1:
          // A release after a drag restarts scrolling; a release within the touch slop of the down
          // point counts as a tap and requests the menu.
          if (this.isDragging) {
            this.onDragEnd(x, y);
            this.isDragging = false;
          } else if ((x - this.downX) * (x - this.downX) + (y - this.downY) * (y - this.downY) < this.touchSlopSquared) {
            // 没有明显移动时视为点击，弹出菜单
            this.showMenu(event);
          }
          break;
        case 2:
          ViewConfiguration config = ViewConfiguration.get(AutoRefreshReaderView.this.getContext());
          int slop = config.getScaledTouchSlop();
          boolean overSlopH = Math.abs(this.downX - x) > slop;
          boolean overSlopV = Math.abs(this.downY - y) > slop;
          // Dragging begins on the first move beyond the slop on either axis, with lastY set to
          // the down point so later moves are measured from where the finger landed; that first
          // move does not shift the edge itself.
          if (!(this.isDragging || !overSlopH & !overSlopV)) {
            this.onDragBegin(this.downX, this.downY);
            this.isDragging = true;
          } else if (this.isDragging) {
            this.scrollByDrag(x, y);
          }
      }

      return true;
    }

    public final void showMenu(MotionEvent event) {
      if (AutoRefreshReaderView.this.menuRequestListener != null) {
        AutoRefreshReaderView.this.menuRequestListener.onMenuRequest(BaseReadViewActivity.OnMenuRequestListener.MenuPannelType.AUTO_REFRESH);
      }

    }
  }

  public class ScrollHandler extends Handler {
    public ScrollHandler() {

    }

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == SCROLL_MESSAGE_EVENT
          && AutoRefreshReaderView.this.currentChapter != null) {
        // p[0] is the delay in ms before the next tick, and p[1] is the number of pixels to move.
        int[] p = this.computeScrollStep(ReadSetting.getInstance().getRefreshSpeed());
        int newBottom = AutoRefreshReaderView.getVisibleRect(AutoRefreshReaderView.this).bottom
            + p[1];
        // At or past the lower limit, the edge is clamped there and the page change starts; when a
        // next page exists, goToPage resets the edge and resumes.
        if (newBottom >= AutoRefreshReaderView.getScreenHeight(AutoRefreshReaderView.this)
            - AutoRefreshReaderView.getBottomInset(AutoRefreshReaderView.this)) {
          AutoRefreshReaderView.getVisibleRect(AutoRefreshReaderView.this).bottom = AutoRefreshReaderView.getScreenHeight(AutoRefreshReaderView.this)
              - AutoRefreshReaderView.getBottomInset(AutoRefreshReaderView.this);
          AutoRefreshReaderView.notifyPageChangedFor(AutoRefreshReaderView.this);
        } else {
          AutoRefreshReaderView.getVisibleRect(AutoRefreshReaderView.this).bottom = newBottom;
        }

        AutoRefreshReaderView.this.postInvalidate();
        // Any pending tick is removed before the next is queued, so ticks from this path do not
        // pile up.
        if (!AutoRefreshReaderView.isScrollPaused(AutoRefreshReaderView.this)) {
          this.removeMessages(SCROLL_MESSAGE_EVENT);
          this.sendEmptyMessageDelayed(SCROLL_MESSAGE_EVENT, (long) p[0]);
        }
      }

    }

    /**
     * Maps the speed setting to pixels per ms (slope 0.007 up to 10, 0.028 above), then takes a
     * step of (int)(24 * rate) + 1 px and the time that step needs as the delay. Speed 1: rate
     * 0.015, step 1, delay 66 ms. Speed 10: rate 0.078, step 2, delay 25 ms. Speed 20: rate 0.336,
     * step 9, delay 26 ms.
     */
    public final int[] computeScrollStep(int Velocity) {
      float rip = 0.0F;
      if (Velocity <= 10) {
        rip = (float) (Velocity - 1) * 0.007F + 0.015F;
      } else {
        rip = (float) (Velocity - 10) * 0.028F + 0.056F;
      }
      rip = 1.0F / rip;
      byte SCROLL_SEP = 24;
      int scrollStep = (int) ((float) SCROLL_SEP / rip) + 1;
      int delay = (int) ((float) scrollStep * rip);
      return new int[]{delay, scrollStep};
    }
  }

  public final void initView() {
    this.setFocusableInTouchMode(true);
    this.setDrawingCacheEnabled(false);
    this.shadowDrawable = ContextCompat.getDrawable(this.getContext(),R.drawable.line_with_shadow);
    DisplayMetrics dm = ScreenUtils.getRealDisplayMetrics();
    this.screenWidth = dm.widthPixels;
    this.screenHeight = dm.heightPixels;
    this.drawHelper = new PageRenderer(this.getContext());
    this.pageFactory = ChapterPageFactory.getInstance();
    this.bitmapBuffer = new DoubleBuffer();
    this.shadowHeight = AppUtil.dpToPx(3.0F);
    IntentFilter batteryFilter = new IntentFilter(
        "android.intent.action.BATTERY_CHANGED");
    // For this sticky broadcast, registerReceiver returns the last battery intent, so the level is
    // known before the first change arrives.
    Intent batteryInfoIntent = this.getContext().registerReceiver(
        this.batteryReceiver, batteryFilter);

    if (batteryInfoIntent != null) {
      int Curlevel = batteryInfoIntent.getIntExtra("level", -1);
      this.drawHelper.setBatteryLevel(Curlevel);
    }

    /**软硬件切换*/
    if ( DeviceInfo.sdkVersion() < 18) {
      setLayerType(View.LAYER_TYPE_SOFTWARE,null);  //软件渲染
    }

    // Bottom starts at 0, so nothing of the back bitmap shows until a page is drawn.
    this.visibleRect = new Rect(0, 0, this.screenWidth, 0);
    this.restBottom = this.drawHelper.getTopOffset();
    this.bottomInset = this.drawHelper.getHeaderY();
    this.scrollHandler = new AutoRefreshReaderView.ScrollHandler();
    this.touchTracker = new AutoRefreshReaderView.TouchTracker();
  }

  /**
   * Sets book-wide progress before drawing: chapterIndex * 100 / totalChapterNum plus this page's
   * share of one chapter. Example: chapter 2 of 10, page 0 of 4 gives 20 + 25 / 10 = 22.5; with no
   * chapter count the progress is 0.
   */
  public final void drawPage(Bitmap bitmap, ChapterPageFactory.Page p) {
    if (bitmap == null) {
      return;
    }

    Canvas c = new Canvas(bitmap);
    if (this.totalChapterNum == 0) {
      this.drawHelper.setProgress(0.0F);
    } else {
      this.drawHelper.setProgress((float)this.currentChapter.chapterIndex * 100.0F / (float)this.totalChapterNum + (float)(p.pageIndex + 1) * 100.0F / (float)this.currentChapter.getPageCount() / (float)this.totalChapterNum);
    }

    this.drawHelper.drawPageWithPaint(c, p);
  }

  @Override
  public void setChapter(ChapterPageFactory.ChapterLayout chapter, int totalChapterNum) {
    if (chapter == null) {
      return;
    }

    LogHelper.debug(TAG, "go new chapter:" + chapter.chapterIndex);
    this.currentChapter = chapter;
    this.totalChapterNum = totalChapterNum;
  }

  @Override
  public void goToPage(int pageIdx, EventType eventType) {
    if (this.currentChapter == null) {
      return;
    }

    this.currentPageIdx = this.clampPageIndex(pageIdx);

    // A jump draws the target page into the back bitmap and shows it fully; notifyPageChanged then
    // advances, which swaps the target into the active bitmap and draws the page after it behind.
    if (eventType == ReaderView.EventType.JUMP_PAGE) {
      this.visibleRect.bottom = this.screenHeight;
      this.drawPage(this.bitmapBuffer.getBackBitmap(), this.currentChapter.getPage(this.currentPageIdx));
      this.notifyPageChanged();
    } else {
      // For a step forward, the fully revealed back bitmap becomes active and the new page is
      // drawn into the back, to be revealed from restBottom; currentPageIdx then names the page
      // being revealed.
      this.visibleRect.bottom = this.restBottom;
      this.bitmapBuffer.swap();
      this.drawPage(this.bitmapBuffer.getBackBitmap(), this.currentChapter.getPage(this.currentPageIdx));
    }
    this.resumeScroll();
    this.postInvalidate();
  }

}
