/*
 * Shows a chapter as a vertically scrolling pull-to-refresh list with one row per text line of the
 * ChapterLayout, and works out the current page from the scroll position. Page decoration such as
 * progress and battery level is drawn by PageRenderer into an offscreen bitmap, which onDraw
 * copies under the list rows. Pulls past either end are handed to the PageController, which loads
 * the adjacent page. A change in size reflows the chapter through ChapterPageFactory and maps the
 * page index proportionally. init registers a battery receiver that destory must unregister.
 */
package com.zalratec.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.setting.ReadSetting;
import com.zalratec.utils.ChapterPageFactory;
import com.zalratec.widget.JustifyLineTextView;
import com.zalratec.widget.pull.PullToRefreshBase;
import com.zalratec.widget.pull.PullToRefreshListView;
import com.shuqi.contq4.R;

import app.log.LogHelper;
import app.util.FontManager;
import app.util.PageRenderer;
import app.util.ScreenUtils;

public class VerticalReaderView extends FrameLayout implements ReaderView,
        AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener {
    public static final String TAG = VerticalReaderView.class.getName();
    public PullToRefreshListView listView;
    public ContentAdapter adapter;

    public ChapterPageFactory pageFactory;

    /**
     * Page within curChapter; setCurPage clamps it into 0..pageCount-1, while the reflow paths
     * assign it from remapPageIndex.
     */
    public int curPageIdx;
    public ChapterPageFactory.ChapterLayout curChapter;
    public PageRenderer drawHelper;
    public int totalChapterNum;

    public BaseReadViewActivity.OnMenuRequestListener menuListener;
    public BaseReadViewActivity.PageChangeListener pageChangedListener;

    public PageController pageController;

    /**
     * Offscreen buffer sized by ensureBitmap; onDraw renders the page into it and then copies it
     * to the screen.
     */
    public Canvas pageCanvas;
    public Bitmap pageBitmap;

    /**
     * Registered in init and unregistered in destory; a missing level extra is passed on as -1.
     */
    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent != null)
                    && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                if (drawHelper != null) {
                    drawHelper.setBatteryLevel(intent
                            .getIntExtra("level", -1));
                }
            }
        }
    };

    /**
     * Posted after a pull-up; it closes the refresh indicator before asking the controller for the
     * next page.
     */
    public Runnable prevRunnable = new Runnable() {

        @Override
        public void run() {
            listView.onRefreshComplete();
            // The field is read once, so the null check and the call use the same reference.
            PageController controller = pageController;
            if (controller != null) {
                controller.nextPage();
            }
        }
    };

    /**
     * Posted after a pull-down; it closes the refresh indicator and asks the controller for the
     * previous page.
     */
    public Runnable nextRunnable = new Runnable() {

        @Override
        public void run() {
            listView.onRefreshComplete();
            PageController controller = pageController;
            if (controller != null) {
                controller.prevPage();
            }
        }
    };

    public VerticalReaderView(Context context) {
        super(context);
        this.init();
    }

    /**
     * Order matters: init creates the adapter that setChapter's refresh uses, goToPage does
     * nothing until a chapter is set, and the old view is destroyed only after its state has been
     * read.
     */
    public VerticalReaderView(Context context, ReaderView oldReaderView) {
        super(context);
        this.init();
        this.setChapter(oldReaderView.getCurChapter(),
                oldReaderView.getTotalChapterNum());
        this.goToPage(oldReaderView.getCurPageIdx(), EventType.JUMP_PAGE);
        oldReaderView.destory();
    }

    @Override
    public void destory() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this must run once for each init.
        this.getContext().unregisterReceiver(batteryReceiver);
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
        // Requires a chapter; with curChapter null this throws.
        return curChapter.getPageCount();
    }

    @Override
    public void onClick(View v) {
        // The menu opens only when a listener exists and does not report the menu as
        // interceptable; list-item clicks below follow the same rule.
        if (menuListener != null && !menuListener.isMenuInterceptable()) {
            menuListener.onMenuRequest(
                    BaseReadViewActivity.OnMenuRequestListener.MenuPannelType.Menu);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (curChapter == null) {
            drawHelper.drawFrame(canvas);
        } else {
            if (totalChapterNum == 0) {
                drawHelper.setProgress(0f);
            } else {
                // Whole chapters before this one plus the fraction of this chapter read:
                // chapterIndex 2 of 10 at page index 3 of 5 gives 20 + 100 * 4 / 5 / 10 = 28.
                float percent = 100f * curChapter.chapterIndex / totalChapterNum;
                percent += 100f * (curPageIdx + 1) / curChapter.getPageCount()
                        / totalChapterNum;
                drawHelper.setProgress(percent);
            }

            // Relies on ensureBitmap having created the buffer, which init does through
            // applyScreenSize.
            drawHelper.drawPage(pageCanvas, curChapter.getPage(curPageIdx));
            canvas.drawBitmap(pageBitmap, 0, 0, pageFactory.getTextPaint());
        }
        // FrameLayout draws its children after onDraw, so the list rows appear on top of the page
        // bitmap.
        super.onDraw(canvas);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (menuListener != null && !menuListener.isMenuInterceptable()) {
            menuListener.onMenuRequest(
                    BaseReadViewActivity.OnMenuRequestListener.MenuPannelType.Menu);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Acts only when scrolling stops: at the top the page is 0; otherwise it is the page
        // owning the last visible line, and getItem clamps that position to the final line.
        if (scrollState == SCROLL_STATE_IDLE) {
            if (view.getFirstVisiblePosition() == 0) {
                setCurPage(0);
            } else {
                int lastVisiblePosition = view.getLastVisiblePosition();
                ChapterPageFactory.TextLine lastLine = adapter.getItem(lastVisiblePosition);
                setCurPage(lastLine.page.pageIndex);
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        LogHelper.debug(TAG,
                String.format("change size w:%d h:%d to oldw:%d oldh:%d", w, h,
                        oldw, oldh));
        // The chapter is reflowed when the width or the height changes.
        if (w != oldw || h != oldh) {
            LayoutParams params = (LayoutParams) this.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(w, h);
            }
            params.width = w;
            params.height = h;
            this.setLayoutParams(params);
            this.drawHelper.onSizeChanged(w, h);
            // Padding comes from the renderer's content margins, so the list text sits inside the
            // page frame that onDraw draws.
            this.setPadding(this.drawHelper.getContentLeft(),
                    this.drawHelper.getTopOffset(),
                    this.drawHelper.getPaddingRight(),
                    this.drawHelper.getHeaderY());
            // The bitmap is resized even with no chapter, so the next chapter can draw at the new
            // size.
            this.ensureBitmap(w, h);
            if (this.curChapter == null) {
                return;
            }
            int oldPageCount = this.curChapter.getPageCount();
            this.curChapter = this.pageFactory.reflowChapterForSize(
                    this.curChapter, w, h);
            // The old page count is read before reflowing so the page index can be scaled to the
            // new layout.
            this.curPageIdx = this.remapPageIndex(this.curPageIdx, oldPageCount,
                    this.curChapter.getPageCount());
            this.refreshView();
        }
    }

    @Override
    public void setMenuRequestListener(BaseReadViewActivity.OnMenuRequestListener listener) {
        menuListener = listener;
    }

    @Override
    public void setOnPageChangedListener(BaseReadViewActivity.PageChangeListener listener) {
        pageChangedListener = listener;
    }

    @Override
    public void setPageController(PageController controller) {
        this.pageController = controller;
    }

    @Override
    public boolean turnToNextPage() {
        // Paging here comes from list scrolling and pull gestures, so both turn methods report
        // that no page was turned.
        return false;
    }

    @Override
    public boolean turnToPrevPage() {
        return false;
    }

    /**
     * 页数变化后按比例换算页码
     */
    public final int remapPageIndex(int oldIndex, int oldPageCount, int newPageCount) {
        // Scales the index by the page-count ratio: index 3 of 10 pages becomes 2 of 7 (2.1
        // rounded down), and index 3 of 7 becomes 5 of 10 (4.29 rounded up).
        if (oldPageCount == newPageCount) {
            return oldIndex;
        }
        float remain = (float) oldIndex * newPageCount / oldPageCount;

        // Rounds down when the chapter has fewer pages and up when it has more.
        return oldPageCount > newPageCount ? (int) remain
                : (int) Math.ceil(remain);
    }

    @Override
    public void prevChapter() {
        if (this.curChapter == null) {
            return;
        }
        int oldPageCount = this.curChapter.getPageCount();
        // Uses reflowChapter on the shared factory instead of the size-specific reflow used on
        // resize, then jumps to the remapped page.
        this.curChapter = ChapterPageFactory.getInstance().reflowChapter(
                this.curChapter);
        this.curPageIdx = this.remapPageIndex(this.curPageIdx, oldPageCount,
                this.curChapter.getPageCount());
        this.goToPage(this.curPageIdx, EventType.PRE_PAGE);
        this.refreshView();
    }

    @Override
    public void reset() {
    }

    @Override
    public void relayout() {
        // Without layout params the method returns before anything is resized or reflowed.
        LayoutParams params = (LayoutParams) getLayoutParams();
        if (params == null) {
            return;
        }

        // Sizes the view to the full real display rather than to its measured size.
        DisplayMetrics dm = ScreenUtils.getRealDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        params.width = w;
        params.height = h;
        setLayoutParams(params);
        this.drawHelper.onSizeChanged(w, h);
        this.setPadding(this.drawHelper.getContentLeft(),
                this.drawHelper.getTopOffset(),
                this.drawHelper.getPaddingRight(),
                this.drawHelper.getHeaderY());
        ensureBitmap(w, h);
        if (this.curChapter == null) {
            return;
        }
        int oldPageCount = this.curChapter.getPageCount();

        this.curChapter = this.pageFactory.reflowChapterForSize(
                this.curChapter, w, h);
        this.curPageIdx = this.remapPageIndex(this.curPageIdx, oldPageCount,
                this.curChapter.getPageCount());
        // The event type is NEXT_PAGE only when the reflow produced more pages.
        this.goToPage(this.curPageIdx,
                this.curChapter.getPageCount() > oldPageCount ? EventType.NEXT_PAGE
                        : EventType.PRE_PAGE);
        this.refreshView();
    }

    @Override
    public void refreshView() {
        if (this.curChapter == null) {
            return;
        }
        // postInvalidate repaints the page decoration through onDraw, and the adapter call rebinds
        // the rows to the current chapter's lines.
        this.postInvalidate();
        this.adapter.notifyDataSetChanged();
    }

    public final void init() {
        this.setFocusableInTouchMode(true);
        this.setDrawingCacheEnabled(false);
        this.setOnClickListener(this);
        this.setBackgroundResource(R.color.transparent);
        // The renderer must exist before padding is set, because the padding values come from it.
        this.drawHelper = new PageRenderer(getContext());
        this.setPadding(this.drawHelper.getContentLeft(),
                this.drawHelper.getTopOffset(),
                this.drawHelper.getPaddingRight(),
                this.drawHelper.getHeaderY());
        pageFactory = ChapterPageFactory.getInstance();

        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        inflater.inflate(R.layout.view_vertical_reader_view, this, true);
        this.listView = (PullToRefreshListView) this
                .findViewById(R.id.lv_vertical_novel);
        this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling down at the top asks for the previous page and pulling up at the end
                // for the next one (prevPage turns back, nextPage forward); the 100 ms delay lets
                // the pull gesture finish first.
                VerticalReaderView.this.postDelayed(nextRunnable, 100L);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                VerticalReaderView.this.postDelayed(prevRunnable, 100L);
            }
        });
        // BOTH enables pulling at the top and at the bottom, which the refresh listener turns into
        // page requests.
        this.listView.setMode(PullToRefreshBase.Mode.BOTH);
        this.adapter = new ContentAdapter();
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnScrollListener(this);
        this.listView.setOnTouchInvalidPositionListener(this);
        IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        // ACTION_BATTERY_CHANGED is sticky, so registering returns the latest battery intent and
        // the level is known before the first broadcast.
        Intent batteryIntent = this.getContext().registerReceiver(
                this.batteryReceiver, filter);
        if (batteryIntent != null) {
            drawHelper.setBatteryLevel(batteryIntent.getIntExtra("level", -1));
        }
        // Creates a display-sized buffer so onDraw can run before the first onSizeChanged.
        applyScreenSize();
    }

    public final void applyScreenSize() {
        DisplayMetrics m = ScreenUtils.getRealDisplayMetrics();
        ensureBitmap(m.widthPixels, m.heightPixels);
    }

    public final void ensureBitmap(int w, int h) {
        // A new bitmap is created only when the size differs; the old one is recycled first.
        // RGB_565 uses 2 bytes per pixel and has no alpha channel.
        if (this.pageBitmap != null) {
            if (this.pageBitmap.getWidth() != w
                    || this.pageBitmap.getHeight() != h) {
                this.pageBitmap.recycle();
                this.pageBitmap = Bitmap.createBitmap(w, h,
                        Bitmap.Config.RGB_565);
                this.pageCanvas = new Canvas(this.pageBitmap);
            }
        } else {
            this.pageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            this.pageCanvas = new Canvas(this.pageBitmap);
        }

    }

    public final void setCurPage(int pageIndex) {
        if (curChapter == null) {
            return;
        }
        // Out-of-range indices are clamped: with 5 pages, 7 becomes 4 and -1 becomes 0.
        if (pageIndex < 0) {
            pageIndex = 0;
        } else if (pageIndex >= curChapter.getPageCount()) {
            pageIndex = curChapter.getPageCount() - 1;
        }
        // The listener and the redraw fire only when the page actually changes.
        if (pageIndex != curPageIdx) {
            LogHelper.debug(TAG, "go to page:" + curPageIdx);
            curPageIdx = pageIndex;
            if (pageChangedListener != null) {
                pageChangedListener.onPageChanged(curChapter.chapterIndex,
                        curPageIdx);
            }
            postInvalidate();
        }
    }

    @Override
    public void setChapter(ChapterPageFactory.ChapterLayout chapterLayout, int totalChapterNum) {
        this.curChapter = chapterLayout;
        this.totalChapterNum = totalChapterNum;
        refreshView();
    }

    @Override
    public void goToPage(int pageIndex, EventType eventType) {
        if (curChapter == null) {
            return;
        }

        setCurPage(pageIndex);

        // Reads curPageIdx after clamping, so an out-of-range request scrolls to the first line of
        // the nearest valid page.
        int firstLine = curChapter.getPage(curPageIdx).startLine;
        listView.setSelection(firstLine);
    }

    /**
     * Reads curChapter each time it is asked, so it must be notified after the chapter object is
     * replaced.
     */
    public class ContentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (curChapter == null) {
                return 0;
            }
            return curChapter.lines.length;
        }

        @Override
        public ChapterPageFactory.TextLine getItem(int position) {
            // Positions past the end map to the last line.
            int pos = position >= getCount() ? getCount() - 1 : position;
            return curChapter.lines[pos];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= getCount() || position < 0) {
                // Out-of-range positions get no row.
                return null;
            }

            ChapterPageFactory.TextLine line = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listview_item_vertical_reader_view,
                                parent, false);
            }
            // Rows are reused, so every property a line type may change (background, justify,
            // margins) is reset before the switch; otherwise a recycled underline row would keep
            // its colored bar.
            convertView.setBackgroundResource(R.color.transparent);
            JustifyLineTextView textView = (JustifyLineTextView) convertView
                    .findViewById(R.id.text_view_line);
            textView.setTypeface(FontManager.getInstance().getTypeface());
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            params.topMargin = 0;
            params.bottomMargin = 0;

            textView.setJustify(false);
            textView.setBackgroundResource(R.color.transparent);
            textView.setTextColor(getCurColorMode().TextColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ReadSetting
                    .getInstance().getFontSizePx());
            switch (line.type) {
                case TITLE_LINE:
                    // Each row's height is the line's descent - ascent, so rows keep the line
                    // heights computed by the page factory.
                    params.height = line.descent - line.ascent;
                    textView.setText(curChapter.text.subSequence(
                            line.startOffset, line.endOffset));
                    if (position == 0) {
                        // Only the title line at position 0 gets the extra 160 px top margin.
                        params.topMargin = 160;
                    }
                    break;
                case TITLE_UNDER_LINE:
                    textView.setText("");
                    textView.setBackgroundColor(getCurColorMode().TextColor);
                    // A 4 px bar in the text color; the bottom margin fills the rest of the line
                    // height, so a 40 px line gives 4 + 36.
                    params.height = 4;
                    params.bottomMargin = line.descent - line.ascent- params.height;
                    break;
                case PARAGRAPH_END:
                    params.height = line.descent - line.ascent;
                    // Gap after a paragraph, skipped on the chapter's final line: a 60 px row with
                    // factory line height 40 gives (60 - 40) * 0.71 = 14 px.
                    if (line.endOffset != curChapter.text.length()) {
                        params.bottomMargin = (int) ((params.height
                                - pageFactory.getLineHeight()) * 0.71f);
                    }
                    textView.setText(curChapter.text.subSequence(
                            line.startOffset, line.endOffset));
                    break;
                default:
                    // Only ordinary body lines are justified; title and paragraph-end lines keep
                    // justify off.
                    textView.setJustify(true);
                    params.height = line.descent - line.ascent;
                    textView.setText(curChapter.text.subSequence(
                            line.startOffset, line.endOffset));
                    break;
            }
            textView.setLayoutParams(params);
            return convertView;
        }
    }

    private ReadSetting.ColorMode getCurColorMode() {
        // The night theme overrides whichever color mode is selected.
        if (ReadSetting.getInstance().isNightTheme()) {
            return ReadSetting.ColorMode.NIGHT;
        }
        return ReadSetting.getInstance().getColorMode();
    }
}
