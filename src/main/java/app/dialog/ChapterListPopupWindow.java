/*
 * Shows a popup with two swipeable pages, a chapter list and a bookmark list, for the book held in
 * DeviceInfo.userInfo. showAnimated builds the views once through initViews, sizes and shows the
 * window, and then either reloads chapters through syncChapters or refreshes the lists from the
 * stored book info. syncChapters keeps at most one load in loadTask and passes successful results
 * that carry a chapter list to updateBookInfo, which refills the shared chapters list and reloads
 * bookmarks. Both chapter adapters read that one list, and sortDescending decides which one is
 * attached. Choosing a chapter or bookmark is reported through ChapterSelectListener and closes
 * the popup, while the bookmark page also has an edit mode whose selection feeds a delete through
 * BookshelfManager.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.ReaderApplication;
import com.zalratec.modal.Book;
import com.zalratec.modal.DBBookMark;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.setting.ReadSetting;
import com.zalratec.view.ChapterListTabIndicator;
import com.zalratec.widget.pull.PullToRefreshBase;
import com.zalratec.widget.pull.PullToRefreshListView;
import com.shuqi.contq4.R;

import app.common.DeviceInfo;
import app.anim.AlphaAnimator;
import app.download.BookCacheManager;
import app.download.BookshelfManager;
import app.util.ScreenUtils;
import app.util.StatusBarUtil;
import app.util.StringUtils;
import app.common2.AppUtil;
import app.selmerex.BookPageParser;
import app.log.LogHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The back, sort, refresh, edit, cancel, delete and loading-close views all send their clicks to
 * onClick, which switches on the view id.
 */
public class ChapterListPopupWindow extends PopupWindow implements View.OnClickListener {
    public static final String TAG = ChapterListPopupWindow.class.getName();
    /**
     * Compared with 1 in two places: initViews allows the night theme only then, and syncChapters
     * takes the local load path only then.
     */
    public int mode = 0;
    public Context context;
    public ChapterListTabIndicator tabIndicator;
    /**
     * Set after the first initViews call in showAnimated so the pages are built once; most view
     * fields below stay null until that call.
     */
    public boolean initialized = false;
    public ViewGroup parent;
    public PullToRefreshListView chapterListView;
    public TextView sortLabel;
    /**
     * True attaches chapterAdapter, which keeps the stored chapter order, and false attaches
     * reversedChapterAdapter; the sort button flips it.
     */
    public boolean sortDescending = true;
    public View refreshButton;
    public ImageView refreshImage;
    public View divider2;
    public ChapterAdapter chapterAdapter;
    public ChapterAdapter reversedChapterAdapter;
    public Animation rotateAnimation;
    /**
     * Holds the running load. syncChapters returns early while this is non-null, and both load
     * callbacks set it back to null.
     */
    public AsyncTask<Object, Object, Boolean> loadTask;
    public LoadingDialog loadingOverlay;
    public JumpListener jumpListener;
    public PopupStateListener showListener;
    /**
     * The fade animators built in the constructor are started or cancelled only when this is true,
     * in both showAnimated and hidePopup.
     */
    public boolean fadeEnabled = false;
    public AlphaAnimator fadeIn;
    public AlphaAnimator fadeOut;
    public ListView bookmarkList;
    /**
     * One list object read by both chapter adapters. updateBookInfo creates it on first use and
     * refills it in place, so the adapters never need a new reference.
     */
    public ArrayList<Book.ChapterMeta> chapters;
    public View emptyView;
    public SimpleDateFormat dateFormat;
    public BookmarkAdapter bookmarkAdapter;
    public List<DBBookMark> bookmarks;
    public TextView deleteButton;
    public LinearLayout bottomToolbar;
    public boolean editMode = false;
    /**
     * Keyed by row position in the bookmark list, not by bookmark identity, so it is cleared when
     * edit mode starts and when it ends, and the delete path leaves edit mode right after
     * reloading.
     */
    public HashMap<Integer,DBBookMark> selectedBookmarks;
    /**
     * True between onShow and onHide of the sync started by a pull, and read right after that sync
     * is started.
     */
    public boolean refreshing = false;
    public boolean nightMode = false;
    public List<View> tabViews;
    public ViewPager viewPager;
    public ChapterSelectListener selectListener;


    public View contentView;

    public ChapterListPopupWindow(Context context, ViewGroup parent, int width, int height, int mode) {
        // Inflating against parent with attachToRoot false gives the root layout params from
        // parent without adding it there; the popup owns the view.
        super(LayoutInflater.from(context).inflate(R.layout.popupwindow_chapter_bookmark, parent, false), width, height);
        this.context = context;
        this.parent = parent;
        contentView = getContentView();
        initialized = false;
        this.mode = mode;
        // Formats each bookmark's add time for its row.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        bookmarks = new ArrayList<>();
        selectedBookmarks = new HashMap<>();
        setAnimationStyle(R.style.PopupAnimation);
        chapterAdapter = new ChapterAdapter();
        // Shows the same chapters list back to front. With 10 chapters, row 0 returns chapter 9
        // and row 9 returns chapter 0.
        reversedChapterAdapter = new ChapterAdapter() {
            @Override
            public Object getItem(int position) {
                int count = getCount();
                if (position < 0 || position >= count) {
                    return null;
                }
                return chapters.get(count - 1 - position);
            }

            @Override
            public long getItemId(int position) {
                // Returns the chapter's index in the stored list, not the row, so item clicks and
                // the read-chapter highlight work with chapter indexes in both orders; row 2 of 10
                // gives id 7.
                return getCount() - 1 - position;
            }
        };
        rotateAnimation = AnimationUtils.loadAnimation(this.context, R.anim.rotate);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        loadingOverlay = new LoadingDialog(this.context);
        // The overlay's close control reports to onClick, where the loading_close case cancels
        // loadTask.
        loadingOverlay.setOnCloseClickListener(this);
        // Default listener for loadChapters: the loading overlay covers the popup from the start
        // of a load until a callback calls onHide.
        showListener = new PopupStateListener() {
            @Override
            public void onShow() {
                loadingOverlay.show();
            }

            @Override
            public void onHide() {
                loadingOverlay.hide();
            }
        };
        // Lets the popup extend past the screen edges, which showAnimated relies on when it sizes
        // the window to the full screen height.
        setClippingEnabled(false);
        float alpha = parent.getAlpha();
        // Animators are built only when parent is more opaque than 0.3 and the context is an
        // Activity; fadeIn goes from the current alpha down to 0.3 and fadeOut back, over 300 ms
        // each.
        if (alpha > 0.3f && this.context instanceof Activity) {
            fadeEnabled = false;
            fadeIn = new AlphaAnimator(this, alpha, 0.3f);
            fadeIn.setDuration(300L);
            fadeOut = new AlphaAnimator(this, 0.3f, alpha);
            fadeOut.setDuration(300L);
        }
    }

    @Override
    public void dismiss() {
        hidePopup(true);
    }

    @Override
    public void onClick(View view) {
        // Each case acts on this window's own views; unknown ids fall to default and do nothing.
        switch (view.getId()) {
            case R.id.novel_dirs_back_image:
                dismiss();
                break;
            case R.id.layout_button_sort:
                sortDescending = !sortDescending;
                updateSortOrder(sortDescending);
                break;
            case R.id.loading_close:
                // Cancels only a task that AppUtil reports as not finished.
                if (!AppUtil.isTaskFinished(loadTask)) {
                    loadTask.cancel(true);
                }
                break;
            case R.id.img_button_refresh:
                // A non-forced sync whose listener spins the refresh icon for as long as the load
                // is running.
                syncChapters(false, new PopupStateListener() {
                    @Override
                    public void onShow() {
                        refreshImage.startAnimation(rotateAnimation);
                    }

                    @Override
                    public void onHide() {
                        refreshImage.clearAnimation();
                    }
                });
                break;
            case R.id.novel_dirs_actionbar_edit:
                enterEditMode();
                break;
            case R.id.button_cancel:
                exitEditMode();
                break;
            case R.id.button_delete:
                // Needs at least one selected row and a non-empty list, because the book id for
                // the reload is read from the first bookmark.
                if (selectedBookmarks.size()>0 && bookmarks != null && bookmarks.size() > 0) {
                    BookshelfManager.getInstance().removeBookMarks(selectedBookmarks.values());
                    // The argument is evaluated before bookmarks is reassigned, so the book id
                    // comes from the list as it was before the delete.
                    bookmarks = BookshelfManager.getInstance().getBookMarks(bookmarks.get(0).getBid());
                    bookmarkAdapter.notifyDataSetChanged();
                    // When the last bookmarks were removed, the empty view replaces the list,
                    // matching what updateBookInfo does.
                    if (bookmarks.size() == 0) {
                        bookmarkList.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    tabIndicator.setBookmarkTitle(context.getString(R.string.bookmark_indicator, bookmarks.size()));
                    exitEditMode();
                }
                break;
            default:
                break;
        }
    }
    /**
     * Clears the selection and hides the toolbar, then resets the list's bottom margin to 0 and
     * redraws the rows so they drop their checkboxes.
     */
    public  void  exitEditMode() {
        editMode = false;
        selectedBookmarks.clear();
        bottomToolbar.setVisibility(View.GONE);
        if (bookmarkList != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bookmarkList.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            params.bottomMargin = 0;
            bookmarkList.setLayoutParams(params);
            // The list may report its adapter wrapped in a HeaderViewListAdapter, so the wrapped
            // BaseAdapter is unwrapped before being notified.
            ListAdapter adapter = bookmarkList.getAdapter();
            if(adapter instanceof BaseAdapter) {
                ((BaseAdapter)adapter).notifyDataSetChanged();
            } else if (adapter instanceof HeaderViewListAdapter) {
                BaseAdapter wrappedAdapter = (BaseAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                wrappedAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Refreshes the chapter data, applies local-mode and orientation layout, sizes the window and
     * shows it at the top-left of parent.
     */
    public void showAnimated(boolean doAnimate) {
        if (!initialized) {
            initViews();
            initialized = true;
        }
        final DBReadRecord readRecord = DeviceInfo.userInfo.getReadRecord();
        // For a local read record the refresh button, its divider and pulling are all turned off.
        if (readRecord != null && readRecord.isLocalMode()) {
            refreshButton.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
            chapterListView.setMode(PullToRefreshBase.Mode.DISABLED);
        } else {
            refreshButton.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);
            // Pulling is turned back on only if it had been disabled, with the direction chosen
            // the same way as in updateSortOrder.
            if(chapterListView.getMode() == PullToRefreshBase.Mode.DISABLED) {
                chapterListView.setMode(sortDescending?PullToRefreshBase.Mode.PULL_FROM_END: PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }
        // On the first show with an invalid list, initViews has already started a load, so this
        // second call returns early while that load is still stored in loadTask.
        if (!DeviceInfo.userInfo.isChapterListValid()) {
            loadChapters(true);
        } else {
            updateBookInfo(DeviceInfo.userInfo.getBookInfo());
        }
        ScreenUtils.Size size = ScreenUtils.getScreenSize();
        int width = size.width;
        int height = size.height;
        // Landscape pads the left edge by StatusBarUtil.notchHeight and the top by 5dp; portrait
        // pads only the top, by 12dp.
        if (width > height) {
            contentView.setPadding(StatusBarUtil.notchHeight, AppUtil.dpToPx(5.0f), 0, 0);
        } else {
            contentView.setPadding(0, AppUtil.dpToPx(12.0f), 0, 0);
        }
        // Leaves 50dp of the screen width uncovered; at 3 px per dp on a 1080 px wide screen the
        // popup is 1080 - 150 = 930 px wide.
        setWidth(width - AppUtil.dpToPx(50.0f));
        setHeight(height);
        // Any exception from showing, fading or scrolling is dropped, in which case the popup may
        // not appear and nothing is reported.
        try{
            showAtLocation(parent, Gravity.TOP|Gravity.START, 0, 0);
            if(fadeEnabled && doAnimate){
                fadeOut.cancel();
                fadeIn.start();
            }
            // Runs after showing so the list already has its adapter and current data when the
            // selection is set.
            scrollToReadChapter();
        }catch(Exception ignored){
        }
    }

    /**
     * Builds page 0 of the pager and stores its views in fields that onClick, updateSortOrder and
     * showAnimated use later.
     */
    public final View createChapterListView() {
        View layout = LayoutInflater.from(context).inflate(R.layout.popupwindow_chapter_list, null);
        sortLabel = (TextView) layout.findViewById(R.id.img_button_sort);
        layout.findViewById(R.id.layout_button_sort).setOnClickListener(this);
        refreshButton = layout.findViewById(R.id.img_button_refresh);
        refreshButton.setOnClickListener(this);
        refreshImage = (ImageView) layout.findViewById(R.id.img_refresh);
        chapterListView = (PullToRefreshListView) layout.findViewById(R.id.listView_chapter);
        divider2 = layout.findViewById(R.id.divider_2);
        // Must come after the list and sort label are looked up, since it sets the label and
        // attaches an adapter.
        updateSortOrder(sortDescending);
        // The id is the chapter index from the attached adapter, so the listener gets the same
        // index in either sort order; the popup closes even without a listener.
        chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectListener != null) {
                    selectListener.onChapterSelected((int)id);

                }
                dismiss();
            }
        });
        // Starts a non-forced sync whose listener marks the pull as running and completes it in
        // onHide.
        chapterListView.setOnRefreshListener(new PullToRefreshBase.g<ListView>() {

            @Override
            public void a(final PullToRefreshBase<ListView> refreshView) {
                syncChapters(false, new PopupStateListener() {
                    @Override
                    public void onShow() {
                        refreshing = true;
                    }
                    @Override
                    public void onHide() {
                        refreshing = false;
                        chapterListView.onRefreshComplete();
                    }
                });
                // 防止刷新动作没有调用。
                if (!refreshing) {
                    // refreshing stays false when syncChapters returned early because a load was
                    // still stored in loadTask; without this delayed call onRefreshComplete would
                    // not run for that pull.
                    chapterListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            chapterListView.onRefreshComplete();
                        }
                    }, 300L);
                }
            }

        });
        if (nightMode) {
            layout.findViewById(R.id.divider_1).setBackgroundResource(R.color.ui_black);
            divider2.setBackgroundResource(R.color.ui_black);
        }
        return layout;
    }


    /**
     * Builds both pages, chapters first and bookmarks second, wires the tab indicator to the
     * pager, and starts a forced chapter load.
     */
    public void initViews() {
        // Night colours are used only when mode is 1 and the reader setting selects the night
        // theme.
        nightMode = mode == 1 && ReadSetting.getInstance().isNightTheme();
        tabViews = new ArrayList<>();
        tabViews.add(createChapterListView());
        tabViews.add(createBookmarkListView());
        viewPager = (ViewPager) contentView.findViewById(R.id.content_vPager);
        viewPager.setAdapter(new ChapterPagerAdapter(tabViews));
        tabIndicator = (ChapterListTabIndicator) contentView.findViewById(R.id.tabindicator);
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setBackListener(this);
        tabIndicator.setEditListener(this);

        if (nightMode) {
            contentView.findViewById(R.id.layout_base).setBackgroundResource(R.color.ui_black);
        }

        // Runs once, since showAnimated calls initViews only while initialized is false.
        loadChapters(true);
        setFocusable(true);
        setBackgroundDrawable(new PaintDrawable());
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * 当章节列表显示时，把当前的章节索引显示在第5个条目的位置
     */
    public final void scrollToReadChapter() {
        // A read index of 0 leaves the list where it is.
        final DBReadRecord readRecord = DeviceInfo.userInfo.getReadRecord();
        if (readRecord == null || readRecord.getCidx() == 0) {
            return;
        }
        int position = readRecord.getCidx();
        // In reversed order the chapter sits at count - 1 - index; with 100 rows and index 20 that
        // is row 79.
        if (!sortDescending) {
            position = chapterListView.getRefreshableView().getCount() - 1 - position;
        }
        // Moves up four rows so the read chapter appears as the fifth row, clamped at 0; index 20
        // selects row 16, and index 3 selects row 0.
        if (position >= 4) {
            position -= 4;
        } else {
            position = 0;
        }
        chapterListView.setSelection(position);
    }

    public void showPopup() {
        showAnimated(true);
    }

    public void setJumpListener(JumpListener jumpListener) {
        this.jumpListener = jumpListener;
    }


    public void setSelectListener(ChapterSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Closes the window if it is open, then hides the loading overlay in every case, so the
     * overlay does not stay up after the popup is gone.
     */
    public void hidePopup(boolean doAnimate) {
        if (isShowing()) {
            // Calls PopupWindow's own dismiss because this class's dismiss calls hidePopup, which
            // would loop.
            super.dismiss();
            if(fadeEnabled && doAnimate){
                fadeIn.cancel();
                fadeOut.start();
            }
        }
        loadingOverlay.hide();
    }

    public interface Placeholder {
    }

    /**
     * Pages are the fixed views built in initViews; isViewFromObject compares by identity because
     * instantiateItem returns the page view itself.
     */
    public class ChapterPagerAdapter extends PagerAdapter {
        public List<View> pages;

        public ChapterPagerAdapter(List<View> list) {
            pages = list;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        /**
         * Adds the prebuilt page at index 0 of the pager and returns that same view as the page
         * key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pages.get(position), 0);
            return pages.get(position);
        }
    }

    /**
     * Shows chapters in stored order; the reversed adapter overrides only getItem and getItemId,
     * so this getView serves both.
     */
    public class ChapterAdapter extends BaseAdapter {
        public LayoutInflater inflater = null;

        public ChapterAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Null chapters, before the first successful load, yields an empty list.
            return chapters == null ? 0 : chapters.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < 0 || position >= getCount()) {
                return null;
            }
            return chapters.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row and chapter index are the same in stored order.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChapterViewHolder holder;
            // Rows are reused through a view holder kept in the row's tag, so the text colour and
            // tag visibility are set on every bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_item_chapter, parent, false);
                holder = new ChapterViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.textview_chapter_name);
                holder.dividerView = convertView.findViewById(R.id.divider);
                holder.tagView = (TextView) convertView.findViewById(R.id.textview_chapter_tag);
                convertView.setTag(holder);
            } else {
                holder = (ChapterViewHolder) convertView.getTag();
            }
            Book.ChapterMeta item = (Book.ChapterMeta) getItem(position);
            if (item != null) {
                holder.nameView.setText(item.title);
                // The cache tag shows only for statuses other than -1 that are below 300.
                int status = BookCacheManager.getInstance().getChapterCacheStatus(DeviceInfo.userInfo.mCurBookId, item.id);
                if (status != -1 && status < 300) {
                    holder.tagView.setVisibility(View.VISIBLE);
                } else {
                    holder.tagView.setVisibility(View.GONE);
                }
                // Compares the chapter index from getItemId with the read record, so the read
                // chapter is highlighted in both orders using the theme's
                // chapterlist_highlight_textColor.
                if (DeviceInfo.userInfo.getReadRecord() != null && getItemId(position) == DeviceInfo.userInfo.getReadRecord().getCidx()) {
                    TypedValue out = new TypedValue();
                    context.getTheme().resolveAttribute(R.attr.chapterlist_highlight_textColor, out, true);
                    holder.nameView.setTextColor(ContextCompat.getColor(context, out.resourceId));
                } else if (status >= 0) {
                    if (nightMode) {
                        holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.text_brown));
                    } else {
                        holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.black));
                    }
                } else {
                    if (nightMode) {
                        holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.night_white));
                    } else {
                        holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.gray));
                    }
                }
                if (nightMode) {
                    holder.dividerView.setBackgroundResource(R.color.black);
                } else {
                    holder.dividerView.setBackgroundResource(R.color.divider8_color);
                }
            }
            return convertView;
        }

        public class ChapterViewHolder {
            public TextView nameView;
            public TextView tagView;
            public View dividerView;
        }
    }

    /**
     * Builds page 1 of the pager: the bookmark list, its edit toolbar and the empty view, with
     * clicks sent to handleBookmarkClick.
     */
    public final View createBookmarkListView() {
        View layout = LayoutInflater.from(context).inflate(R.layout.popupwindow_bookmark_list, null);
        bookmarkList = (ListView) layout.findViewById(R.id.listview);
        bottomToolbar = (LinearLayout) layout.findViewById(R.id.bottom_tool);
        layout.findViewById(R.id.button_cancel).setOnClickListener(this);
        deleteButton = (TextView) layout.findViewById(R.id.button_delete);
        deleteButton.setOnClickListener(this);
        emptyView = layout.findViewById(R.id.empty_view);
        bookmarkAdapter = new BookmarkAdapter();
        bookmarkList.setAdapter(bookmarkAdapter);
        bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                handleBookmarkClick(view, i);
            }
        });
        // A long press opens edit mode and selects the pressed row; returning true keeps the
        // normal click from also firing.
        bookmarkList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                enterEditMode();
                handleBookmarkClick(view, i);
                return true;
            }
        });
        if (nightMode) {
            layout.findViewById(R.id.divider_1).setBackgroundResource(R.color.ui_black);
            layout.findViewById(R.id.divider_2).setBackgroundResource(R.color.ui_black);
        }
        return layout;
    }
    /**
     * Does nothing when already editing or when there are no bookmarks, so a long press while
     * editing only toggles the row.
     */
    public void enterEditMode() {
        if (isEditMode() || bookmarks == null || bookmarks.size() == 0) {
            return;
        }
        selectedBookmarks.clear();
        editMode = true;
        bottomToolbar.setVisibility(View.VISIBLE);
        // The delete label carries the selected count, 0 here, and handleBookmarkClick updates it
        // on each toggle.
        deleteButton.setText(context.getString(R.string.delete, selectedBookmarks.size()));
        if (bookmarkList != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bookmarkList.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // The list's bottom margin becomes the actionbar_height dimension while the toolbar
            // shows, and exitEditMode sets it back to 0.
            params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.actionbar_height);
            bookmarkList.setLayoutParams(params);
            ListAdapter adapter = bookmarkList.getAdapter();
            if(adapter instanceof BaseAdapter) {
                ((BaseAdapter)adapter).notifyDataSetChanged();
            } else if (adapter instanceof HeaderViewListAdapter) {
                BaseAdapter wrappedAdapter = (BaseAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                wrappedAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the bookmarks field on each call, so it follows the list that updateBookInfo or the
     * delete path last assigned.
     */
    public class BookmarkAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public Object getItem(int position) {
            return bookmarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0; bookmark rows are handled by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BookmarkViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_bookmark, parent, false);
                holder = new BookmarkViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.chapter_title);
                holder.contentView = (TextView)convertView.findViewById(R.id.content);
                holder.timeView = (TextView) convertView.findViewById(R.id.timestamp);
                holder.progressView = (TextView) convertView.findViewById(R.id.progress);
                holder.dividerView = convertView.findViewById(R.id.divider);
                holder.itemContainer = (RelativeLayout)convertView.findViewById(R.id.item_container);
                holder.checkView = (ImageView)convertView.findViewById(R.id.img_view_select);
                convertView.setTag(holder);
            } else {
                holder = (BookmarkViewHolder) convertView.getTag();
            }

            DBBookMark bookmark = bookmarks.get(position);
            holder.titleView.setText(bookmark.getTitle());
            // Newlines in the excerpt become tabs and an ellipsis is appended before
            // StringUtils.trimSequence shapes the text.
            holder.contentView.setText(StringUtils.trimSequence((CharSequence) (bookmark.getContent().replace('\n','\t') + "……")));
            holder.timeView.setText(dateFormat.format(bookmark.getAddtimestamp()));
            holder.progressView.setText(AppUtil.formatPercent(bookmark.getProgress()));

            if (nightMode) {
                holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.text_brown));
                holder.contentView.setTextColor(ContextCompat.getColor(context, R.color.text_brown));
                holder.timeView.setTextColor(ContextCompat.getColor(context, R.color.text_brown));
                holder.progressView.setTextColor(ContextCompat.getColor(context, R.color.text_brown));
                holder.dividerView.setBackgroundResource(R.color.black);
            } else {
                holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.text_dark_gray_color));
                holder.contentView.setTextColor(ContextCompat.getColor(context, R.color.color_444444));
                holder.timeView.setTextColor(ContextCompat.getColor(context, R.color.color_b35f5d56));
                holder.progressView.setTextColor(ContextCompat.getColor(context, R.color.color_b35f5d56));
                holder.dividerView.setBackgroundResource(R.color.color_dfdfde);
            }
            ViewGroup.MarginLayoutParams params =  (ViewGroup.MarginLayoutParams)holder.itemContainer.getLayoutParams();
            if(params == null) {
                params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // In edit mode the container moves right by 32dp with a -33dp right margin, and the
            // checkbox shows the row's state from selectedBookmarks; outside edit mode the margins
            // are 0 and the checkbox is hidden.
            if(editMode) {
                params.leftMargin = AppUtil.dpToPx(32.0f);
                params.rightMargin = AppUtil.dpToPx(-33.0f);
                holder.checkView.setVisibility(View.VISIBLE);
                if(selectedBookmarks.containsKey(position)) {
                    holder.checkView.setImageResource(R.drawable.ic_checkbox_checked_brown);
                } else {
                    holder.checkView.setImageResource(R.drawable.ic_checkbox_uncheck_brown);
                }
            }
            else {
                params.leftMargin = 0;
                params.rightMargin = 0;
                holder.checkView.setVisibility(View.GONE);
            }
            holder.itemContainer.setLayoutParams(params);
            return convertView;
        }

        public class BookmarkViewHolder {
            public TextView titleView;
            public TextView contentView;
            public TextView timeView;
            public TextView progressView;
            public RelativeLayout itemContainer;
            public ImageView checkView;
            public View dividerView;
        }
    }

    /**
     * Out-of-range positions are ignored; in edit mode a click toggles selection, otherwise it
     * opens the bookmark and closes the popup.
     */
    public final void handleBookmarkClick(View view, int position) {
        if(position < 0 || position >= bookmarks.size()) {
            return;
        }
        if(isEditMode()) {
            // The checkbox is updated through the row's holder, so a view without one is ignored.
            if (view == null || !(view.getTag() instanceof BookmarkAdapter.BookmarkViewHolder)) {
                return;
            }
            BookmarkAdapter.BookmarkViewHolder holder = (BookmarkAdapter.BookmarkViewHolder) view.getTag();
            // Toggles by position and changes this row's icon directly instead of redrawing the
            // whole list.
            if (selectedBookmarks.containsKey(position)) {
                selectedBookmarks.remove(position);
                holder.checkView.setImageResource(R.drawable.ic_checkbox_uncheck_brown);
            } else {
                selectedBookmarks.put(position,bookmarks.get(position));
                holder.checkView.setImageResource(R.drawable.ic_checkbox_checked_brown);
            }
            deleteButton.setText(context.getString(R.string.delete, selectedBookmarks.size()));
        }
        else {
            // Without a listener nothing is reported, but the popup still closes below.
            if (selectListener != null) {
                if (chapters != null && chapters.size() != 0) {
                    DBBookMark dbBookMark = bookmarks.get(position);
                    int cIdx = dbBookMark.getCidx();
                    // The stored index is trusted only when it is in range and the chapter at that
                    // index has the same title as the bookmark.
                    if ( cIdx >= 0 && cIdx < chapters.size() && dbBookMark.getTitle().equals(chapters.get(cIdx).title)) {
                        selectListener.onBookmarkSelected(dbBookMark);
                    } else {
                        // Otherwise the chapter is looked up by title starting from the stored
                        // index; -1 means no chapter matched.
                        int newCIdx = BookPageParser.findChapterIndex(chapters, cIdx, dbBookMark.getTitle());
                        if (newCIdx == -1) {
                            //当acid获取失败，title获取失败时，说明换源，该用户书签不匹配此数据源，提示书签匹配失败
                            Toast.makeText(ReaderApplication.getAppContext(), "本书已更换来源,该书签匹配失败", Toast.LENGTH_SHORT).show();
                        } else {
                            //需要对书签的章节进行更新
                            dbBookMark.setCidx(newCIdx);
                            dbBookMark.setTitle(chapters.get(newCIdx).title);
                            // The bookmark is saved with the found index and that chapter's title,
                            // so the next click matches directly.
                            dbBookMark.save();
                            selectListener.onBookmarkSelected(dbBookMark);
                        }
                    }
                } else {
                    Toast.makeText(ReaderApplication.getAppContext(), "获取目录信息失败,请稍后再试", Toast.LENGTH_SHORT).show();
                }
            }
            // Closes for every click outside edit mode, whether the bookmark was opened, failed to
            // match, or the chapter list was missing.
            dismiss();
        }
    }

    /**
     * Swaps adapters instead of reordering data. Stored order pulls from the end and reversed
     * order from the start, but a disabled pull mode, as in local mode, is left unchanged.
     */
    public final void updateSortOrder(boolean desc) {
        if (desc) {
            sortLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_desc, 0, 0, 0);
            sortLabel.setText(context.getString(R.string.com_action_sort_dec));
            chapterListView.setAdapter(chapterAdapter);
            if(chapterListView.getMode() != PullToRefreshBase.Mode.DISABLED) {
                chapterListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            }
        } else {
            sortLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_asc, 0, 0, 0);
            sortLabel.setText(context.getString(R.string.com_action_sort_asc));
            chapterListView.setAdapter(reversedChapterAdapter);
            if(chapterListView.getMode() != PullToRefreshBase.Mode.DISABLED) {
                chapterListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }
    }

    /**
     * Loads with the overlay as the state listener.
     */
    public final void loadChapters(boolean mustLoad) {
        syncChapters(mustLoad, showListener);
    }

    /**
     * Picks one of three loads or answers at once from stored info, and reports start and end
     * through listener; every outcome ends in onSuccess or onFailure, which both call onHide.
     */
    public final void syncChapters(boolean mustLoad, final PopupStateListener listener) {

        // Only one load at a time: a second call while loadTask is set is logged and dropped, and
        // its listener gets neither onShow nor onHide.
        if (loadTask != null) {
            LogHelper.debug(TAG, "last sync still running.");
            return;
        }
        // A forced load is downgraded to a normal sync when the stored chapter list does not match
        // the newest one.
        if(mustLoad && !DeviceInfo.userInfo.isChapterListMatchNewest()) {
            mustLoad = false;
        }
        final DBReadRecord readRecord = DeviceInfo.userInfo.getReadRecord();
        // The local path needs both a local read record and mode 1.
        boolean isLocalMode = readRecord != null && readRecord.isLocalMode() && mode == 1;
        // Forced and local loads are silent and show no success toast; a refresh-button sync
        // outside local mode is not.
        final boolean isSilent = mustLoad || isLocalMode;
        BookCacheManager.LoadCallback<Book.BookInfo> callback = new BookCacheManager.LoadCallback<Book.BookInfo>() {

            @Override
            public void onSuccess(Book.BookInfo bookInfo, boolean isFromCache, int errCode) {
                // The new info is stored first, so updateBookInfo below reads it back from
                // DeviceInfo.userInfo.
                DeviceInfo.userInfo.updateBookInfo(bookInfo);
                listener.onHide();
                loadTask = null;

                // A null chapter list is reported with the err_net message and leaves the lists as
                // they were.
                if (bookInfo.mChapterList != null) {
                    if(chapterListView == null) {
                        LogHelper.error(TAG, "ChapterListPopupWindow list is null!");
                        return;
                    }
                    updateBookInfo(DeviceInfo.userInfo.getBookInfo());
                    scrollToReadChapter();
                    // A reading index other than -1 from a fresh, non-cache load is sent to
                    // jumpListener once and then reset to -1.
                    if (bookInfo.mChapterList != null && bookInfo.mChapterList.getReadingChn() != -1) {
                        if (!isFromCache) { //如果是从缓存读取的目录，则不修改阅读中状态
                            jumpListener.onScrollTo(bookInfo.mChapterList.getReadingChn());
                            bookInfo.mChapterList.setReadingChn(-1);
                        }
                    }
                    // The success toast needs a non-empty list, a non-silent sync and errCode 0.
                    if(bookInfo.mChapterList.mChapters.size() != 0 && !isSilent && errCode == 0) {
                        Toast.makeText(ReaderApplication.getAppContext(),"目录更新成功",Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ReaderApplication.getAppContext(), context.getString(R.string.err_net), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int errCode) {

                // Code 1 shows err_net, code 7 shows nothing, and any other code shows
                // server_error.
                if (errCode == 1) {
                    Toast.makeText(ReaderApplication.getAppContext(), context.getString(R.string.err_net), Toast.LENGTH_SHORT).show();
                } else if (errCode != 7) {
                    Toast.makeText(ReaderApplication.getAppContext(), context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
                loadTask = null;
                listener.onHide();

            }
        };
        // Only a forced load with a valid stored list skips loading; every other case calls onShow
        // and starts a task.
        if (!(DeviceInfo.userInfo.isChapterListValid() && mustLoad)) {
            listener.onShow();
            if (isLocalMode) {
                loadTask = BookCacheManager.getInstance().loadLocalBookInfoAsync(DeviceInfo.userInfo.mCurBookId, callback);
            } else if (mustLoad) {
                loadTask = BookCacheManager.getInstance().loadBookInfoAsync(DeviceInfo.userInfo.mCurBookId, DeviceInfo.userInfo.mCurSrcInfo, callback);
            } else {
                loadTask = BookCacheManager.getInstance().loadRecordBookInfoAsync(DeviceInfo.userInfo.mCurSrcInfo,
                        readRecord, DeviceInfo.userInfo.getBookInfo(), callback);
            }
        } else {
            // Answers synchronously with the stored info as a fresh result with code 0; onHide
            // runs here although onShow was not called.
            callback.onSuccess(DeviceInfo.userInfo.getBookInfo(), false, 0);
        }
    }

    /**
     * Needs initViews to have run, since it writes to tabIndicator, bookmarkList and emptyView;
     * null info or an empty chapter list leaves everything unchanged.
     */
    public final void updateBookInfo(Book.BookInfo bookInfo) {
        if (bookInfo == null || bookInfo.isChapterListEmpty()) {
            return;
        }
        if (chapters == null) {
            chapters = new ArrayList<>();
        }
        // Gives the info a DBBookMeta before its id is read for the bookmark query.
        if(bookInfo.mBookMeta == null) {
            bookInfo.mBookMeta = new DBBookMeta();
        }
        // Refills the shared list in place, so both chapter adapters see the new chapters after
        // notifyDataSetChanged.
        chapters.clear();
        chapters.addAll(bookInfo.mChapterList.mChapters);
        tabIndicator.setCatalogueTitle(context.getString(R.string.catalogue_indicator, chapters.size()));
        // Bookmarks are reloaded for this book, and the list or the empty view is shown depending
        // on whether any were found.
        bookmarks = BookshelfManager.getInstance().getBookMarks(bookInfo.mBookMeta.getId());
        bookmarkList.setVisibility(bookmarks.size()==0?View.GONE:View.VISIBLE);
        emptyView.setVisibility(bookmarks.size()==0?View.VISIBLE:View.GONE);

        tabIndicator.setBookmarkTitle(context.getString(R.string.bookmark_indicator, bookmarks.size()));
        if (chapterAdapter != null) {
            chapterAdapter.notifyDataSetChanged();
        }
        if (reversedChapterAdapter != null) {
            reversedChapterAdapter.notifyDataSetChanged();
        }
        if (bookmarkAdapter != null) {
            bookmarkAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives the reading chapter index that a fresh load reports.
     */
    public interface JumpListener {
        void onScrollTo(int cidx);
    }
    /**
     * onChapterSelected gets the chapter index from the clicked row's id; onBookmarkSelected gets
     * a bookmark whose index was checked or corrected against the current chapters.
     */
    public interface ChapterSelectListener {
        void onChapterSelected(int cidx);

        void onBookmarkSelected(DBBookMark dbBookMark);
    }

    /**
     * Paired around one sync: onShow when a task starts, and onHide from whichever callback ends
     * it.
     */
    public interface PopupStateListener {
        void onShow();

        void onHide();
    }



}
