/*
 * Shows a paged list of books for one category item passed in the launch intent, filtered by tag,
 * chapter count, status and sort order. HeaderHolder builds rows of radio buttons into the list's
 * header; a second copy is inflated from a ViewStub on first use and kept in step by
 * syncExpandView, so filters can still be changed after scrolling. Each filter listener updates
 * both copies, stores its query value, sets refreshing and calls loadBooks. loadBooks builds a URL
 * through BookSourceRouter and passes it to BookMetaCache, whose callback replaces or appends
 * items, asks the ad tracker for ads and moves the offset on by 20. The expanding flag stops
 * reloads while syncExpandView checks buttons in code.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.modal.Book;
import com.zalratec.view.BookListViewAdapter;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.zalratec.widget.SimpleActionBar;
import com.zalratec.widget.UpdateListView;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.selmerex.BookSourceRouter;
import app.ad.feed.NativeAdLoader;
import app.download.BookMetaCache;
import app.util.StatusBarUtil;
import app.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import proto.ReaderConfig;

/**
 * 标签页，列表形式
 */

public class BookTagsListActivity extends BaseActivity implements UpdateListView.OnRefreshListener,
        AdapterView.OnItemClickListener, FitSystemWindowsLinearLayout.OnFitSystemWindowsListener {

    /**
     * Labels and values are parallel by index, and each chapter button's tag is that index. Index
     * 0 pairs with an empty value, so "all" sends an empty chapter filter.
     */
    public final static String[] chapterCountLabels = {"全部", "100章↓", "300章↕", "500章↑"};
    public final static String[] chapterCountValues = {
            "",
            "1",
            "2",
            "3"
    };
    /**
     * Status labels and values line up by button index the same way; index 0 sends an empty
     * filter.
     */
    public final static String[] statusLabels = {"全部", "连载", "完结"};
    public final static String[] statusValues = {
            "",
            "0",
            "1"
    };

    /**
     * buildSummary always shows the sort label, including index 0, while the other rows are shown
     * only when a non-zero index is chosen.
     */
    public final static String[] sortLabels = {"按人气", "按上升", "按收藏", "按最新"};
    /**
     * The value at the checked index becomes sortQuery; index 0 sends an empty string.
     */
    public final static String[] sortValues = {"", "potential", "collection", "time"};

    @AutoFind(id = R.id.book_list_list_view)
    public UpdateListView listView;
    @AutoFind(id = R.id.tags_review)
    public TextView reviewText;
    @AutoFind(id = R.id.tags_review_layout)
    public View reviewLayout;
    @AutoFind(id = R.id.stub_float_layout)
    public ViewStub floatStub;

    /**
     * The category read from the intent; its query is the unfiltered query and the target of tag
     * index 0.
     */
    public ReaderConfig.Item item;
    /**
     * Tag button i maps to tags.get(i - 1), because button 0 is a synthetic "all" entry added in
     * addTagGroup.
     */
    public List<ReaderConfig.Tag> tags;

    /**
     * The current load, cancelled on a refresh and in onDestroy; loadBooks runs only after it
     * finishes.
     */
    public AsyncTask task;
    public BookListViewAdapter adapter;
    /**
     * The same list is given to the adapter, so onSuccess changes it in place and then calls
     * notifyDataSetChanged.
     */
    public List<Object> items;
    @AutoFind(id = R.id.view_status)
    public View statusView;

    /**
     * The active tag query. While it is null, loadBooks returns without loading.
     */
    public String query;
    /**
     * Last end flag from the server; onRefresh uses it to choose between loading more and hiding
     * the footer.
     */
    public boolean isEnd = false;
    /**
     * Set by the filter listeners and cleared only in onSuccess, so after a failed load the next
     * loadBooks call still runs as a refresh.
     */
    public boolean refreshing = false;

    public ErrorView errorView;
    /**
     * Shared with the adapter; ads are cleared when results are replaced and destroyed with the
     * activity.
     */
    public NativeAdLoader tracker = new NativeAdLoader();

    /**
     * An item offset, not a page number: 0 on refresh, then 20, 40, and so on after each
     * successful load.
     */
    public int page = 0;
    public View expandView;

    public HeaderHolder headerHolder;
    public HeaderHolder expandHolder;

    /**
     * Cached text for the review bar, built lazily in onScroll and rebuilt after each filter
     * change.
     */
    public String summary;
    /**
     * True only while syncExpandView runs, so buttons it checks do not change the query or start
     * loads.
     */
    public boolean expanding = false;
    /**
     * True after a tap on the review bar shows the floating header; onScroll uses it to hide the
     * header again.
     */
    public boolean headerVisible = false;

    /**
     * The arrow's tag holds its current expanded state, and a click flips it on both copies.
     * Example: tag false means collapsed; after a click the tag is true, the image is expand_off
     * and the extra tag rows are visible.
     */
    public View.OnClickListener expandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view may be either arrow; both carry the same state, so its tag is the
            // one read.
            boolean expand = (boolean) v.getTag();
            headerHolder.expandArrow.setTag(!expand);
            headerHolder.expandArrow.setImageResource(!expand ? R.drawable.expand_off : R.drawable.expand_on);
            headerHolder.tagGroupExpand.setVisibility(expand ? View.GONE : View.VISIBLE);
            // The floating copy exists only after syncExpandView has run once.
            if (expandHolder != null) {
                expandHolder.expandArrow.setTag(!expand);
                expandHolder.expandArrow.setImageResource(expand ? R.drawable.expand_on : R.drawable.expand_off);
                expandHolder.tagGroupExpand.setVisibility(!expand ? View.VISIBLE : View.GONE);
            }
        }

    };

    public int scrollOffset = 0;
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // When scrolling stops at the top, the inline header is on screen, so the floating
            // copy is hidden. syncExpandView inflates the copy if it is not yet there.
            if (scrollState == SCROLL_STATE_IDLE && scrollOffset == 0) {
                syncExpandView().setVisibility(View.GONE);
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // Scrolling further down than the last position hides a floating header that a tap on
            // the review bar opened.
            if (scrollOffset < firstVisibleItem && headerVisible) {
                syncExpandView().setVisibility(View.GONE);
                headerVisible = false;
            }

            if (summary == null) {
                summary = buildSummary();
            }
            // Position 0 is the header row added in initViews. While it is visible the review bar
            // is hidden; otherwise the bar shows the filter summary.
            if (firstVisibleItem == 0) {
                reviewLayout.setVisibility(View.GONE);
            } else {
                reviewText.setText(summary);
                reviewLayout.setVisibility(View.VISIBLE);
            }
            scrollOffset = firstVisibleItem;
        }

    };

    /**
     * Only the newly checked button is handled. Previous choices are unchecked by hand, so a
     * single selection is kept across all rows of tags in both copies.
     */
    public CompoundButton.OnCheckedChangeListener tagListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // The tag is the button's index from addTagGroup, and the same index picks the
                // matching button in the other copy.
                int pos = (int) buttonView.getTag();
                if (headerHolder != null) {
                    if (headerHolder.tagDefault != null) {
                        headerHolder.tagDefault.setChecked(false);
                    }
                    headerHolder.tagDefault = headerHolder.tagButtons.get(pos);
                    headerHolder.tagDefault.setChecked(isChecked);
                }
                if (expandHolder != null) {
                    if (expandHolder.tagDefault != null) {
                        expandHolder.tagDefault.setChecked(false);
                    }
                    expandHolder.tagDefault = expandHolder.tagButtons.get(pos);
                    expandHolder.tagDefault.setChecked(isChecked);
                }
                // While syncExpandView mirrors the choice the query is already right, so it is
                // left alone.
                if (!expanding) {
                    // Index 0 is the synthetic "all" tag, which uses the item's own query.
                    if (pos == 0) {
                        query = item.getQuery();
                    } else {
                        query = tags.get(pos - 1).getQuery();
                    }
                }
                if (!expanding) {
                    refreshing = true;
                    loadBooks();
                }
                summary = buildSummary();
            }
        }
    };

    /**
     * Value from chapterCountValues for the checked index; empty until a non-zero chapter button
     * is chosen.
     */
    public String chapterQuery = "";
    public CompoundButton.OnCheckedChangeListener chapterCountListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                int pos = (int) buttonView.getTag();
                if (headerHolder != null) {
                    if (headerHolder.chapterDefault != null) {
                        headerHolder.chapterDefault.setChecked(false);
                    }
                    headerHolder.chapterDefault = headerHolder.chapterButtons.get(pos);
                    headerHolder.chapterDefault.setChecked(isChecked);
                }
                if (expandHolder != null) {
                    if (expandHolder.chapterDefault != null) {
                        expandHolder.chapterDefault.setChecked(false);
                    }
                    expandHolder.chapterDefault = expandHolder.chapterButtons.get(pos);
                    expandHolder.chapterDefault.setChecked(isChecked);
                }

                // Set even while expanding, because the mirrored index gives the same value.
                chapterQuery = chapterCountValues[pos];
                if (!expanding) {
                    refreshing = true;
                    loadBooks();
                }
                summary = buildSummary();
            }
        }
    };

    /**
     * Value from sortValues for the checked index; empty for the first sort button.
     */
    public String sortQuery = "";
    public CompoundButton.OnCheckedChangeListener sortListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                int pos = (int) buttonView.getTag();
                if (headerHolder != null) {
                    if (headerHolder.sortDefault != null) {
                        headerHolder.sortDefault.setChecked(false);
                    }
                    headerHolder.sortDefault = headerHolder.sortButtons.get(pos);
                    headerHolder.sortDefault.setChecked(isChecked);
                }
                if (expandHolder != null) {
                    if (expandHolder.sortDefault != null) {
                        expandHolder.sortDefault.setChecked(false);
                    }
                    expandHolder.sortDefault = expandHolder.sortButtons.get(pos);
                    expandHolder.sortDefault.setChecked(isChecked);
                }
                sortQuery = sortValues[pos];
                if (!expanding) {
                    refreshing = true;
                    loadBooks();
                }
                summary = buildSummary();
            }
        }
    };

    /**
     * Value from statusValues for the checked index; empty for "all".
     */
    public String statusQuery = "";
    public CompoundButton.OnCheckedChangeListener statusListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                int pos = (int) buttonView.getTag();
                if (headerHolder != null) {
                    if (headerHolder.statusDefault != null) {
                        headerHolder.statusDefault.setChecked(false);
                    }
                    headerHolder.statusDefault = headerHolder.statusButtons.get(pos);
                    headerHolder.statusDefault.setChecked(isChecked);
                }
                if (expandHolder != null) {
                    if (expandHolder.statusDefault != null) {
                        expandHolder.statusDefault.setChecked(false);
                    }
                    expandHolder.statusDefault = expandHolder.statusButtons.get(pos);
                    expandHolder.statusDefault.setChecked(isChecked);
                }
                statusQuery = statusValues[pos];
                if (!expanding) {
                    refreshing = true;
                    loadBooks();
                }
                summary = buildSummary();
            }
        }
    };

    /**
     * Tapping the review bar swaps it for the floating header with the current selections copied
     * in.
     */
    public View.OnClickListener reviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reviewLayout.setVisibility(View.GONE);
            syncExpandView().setVisibility(View.VISIBLE);
            headerVisible = true;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 改变状态栏颜色
        StatusBarUtil.applyStatusBarBackground(BookTagsListActivity.this, R.color.transparent);
        // The layout must be set before findViewById and before the fields bound with AutoFind are
        // used.
        setContentLayout(R.layout.activity_book_tags_list, false);
        FitSystemWindowsLinearLayout layout = (FitSystemWindowsLinearLayout) findViewById(R.id.main_layout);
        // The activity receives window insets so it can size the status bar spacer in
        // onFitSystemWindows.
        layout.setFitsListener(this);
        item = (ReaderConfig.Item) getIntent().getSerializableExtra("item");
        // Without an item the activity stays open but never builds its views or loads books.
        if (item == null) {
            return;
        }
        query = item.getQuery();
        tags = item.getTagsList();
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the outstanding load and releases the ads held by the tracker.
        AppUtil.cancelTask(task);
        tracker.destroyAds();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In a ListView with header views, the header and footer rows report an id of -1, so only
        // list rows pass this check.
        if (id >= 0) {
            Object o = parent.getItemAtPosition(position);
            // The list can also hold ads, so only BookMeta rows open a book page. The active query
            // is passed along with the book.
            if (o != null && o instanceof Book.BookMeta) {
                Book.BookMeta meta = (Book.BookMeta) o;
                BookIntroPage.launchWithTag(this, meta.getId(), meta.getSrcInfo(), query);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // A load is started only until the server reports the end. Otherwise the "more" footer is
        // just hidden.
        if (!isEnd) {
            // refreshing is not set here, so loadBooks appends the next page at the current
            // offset.
            loadBooks();
        } else {
            listView.hideMoreView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Copies each row's checked index and the arrow state from the inline header to the floating
     * copy, inflating the copy from the stub on first use. expanding is set during this, so the
     * checks made here do not start loads. headerHolder must already exist, which initViews
     * ensures. The returned view lets callers show or hide it.
     */
    public final View syncExpandView() {
        expanding = true;
        if (expandView == null) {
            expandView = floatStub.inflate();
            expandHolder = new HeaderHolder(this, expandView);
        }

        // 同步tag
        if (headerHolder.tagDefault != null) {
            // Button tags are indexes, so the same index picks the matching button in the floating
            // copy.
            int pos = (int) headerHolder.tagDefault.getTag();
            if (expandHolder.tagDefault != null) {
                expandHolder.tagDefault.setChecked(false);
            }
            // tagButtons is null when the item has no tags, because addTagGroup is then skipped.
            if (expandHolder.tagButtons != null) {
                RadioButton tagButton = expandHolder.tagButtons.get(pos);
                tagButton.setChecked(true);
            }
        }
        // 同步chapter
        if (headerHolder.chapterDefault != null) {
            int pos = (int) headerHolder.chapterDefault.getTag();
            if (expandHolder.chapterDefault != null) {
                expandHolder.chapterDefault.setChecked(false);
            }
            if (expandHolder.chapterButtons != null) {
                RadioButton chapterButton = expandHolder.chapterButtons.get(pos);
                chapterButton.setChecked(true);
            }
        }
        // 同步状态
        if (headerHolder.statusDefault != null) {
            int pos = (int) headerHolder.statusDefault.getTag();
            if (expandHolder.statusDefault != null) {
                expandHolder.statusDefault.setChecked(false);
            }
            if (expandHolder.statusButtons != null) {
                RadioButton statusButton = expandHolder.statusButtons.get(pos);
                statusButton.setChecked(true);
            }
        }
        // 同步排序
        if (headerHolder.sortDefault != null) {
            int pos = (int) headerHolder.sortDefault.getTag();
            if (expandHolder.sortDefault != null) {
                expandHolder.sortDefault.setChecked(false);
            }
            if (expandHolder.sortButtons != null) {
                RadioButton sortButton = expandHolder.sortButtons.get(pos);
                sortButton.setChecked(true);
            }
        }
        // 同步展开图标
        if (headerHolder.expandArrow != null) {
            boolean expand = (boolean) headerHolder.expandArrow.getTag();
            // Only an expanded inline state is copied; when the inline rows are collapsed, the
            // floating copy keeps whatever state it had.
            if (expand && expandHolder.expandArrow != null) {
                expandHolder.expandArrow.setTag(expand);
                // expand_off is the image for the expanded state here, the same pairing
                // expandClickListener uses.
                expandHolder.expandArrow.setImageResource(expand ? R.drawable.expand_off : R.drawable.expand_on);
                expandHolder.tagGroupExpand.setVisibility(!expand ? View.GONE : View.VISIBLE);
            }
        }

        // Cleared before returning, so later user taps on either copy start loads again.
        expanding = false;
        return expandView;
    }

    /**
     * Reads only the inline header. It joins the non-default tag, chapter and status choices with
     * " - " and always ends with the sort label. Example: tag index 2, chapter 0, status 2, sort 0
     * gives "<name of tags.get(1)> - statusLabels[2] - sortLabels[0]".
     */
    public final String buildSummary() {
        StringBuilder builder = new StringBuilder();
        // tag
        if (headerHolder.tagDefault != null) {
            int pos = (int) headerHolder.tagDefault.getTag();
            if (pos > 0) {
                // pos - 1 skips the synthetic "all" button at index 0; an empty tag name falls
                // back to its query.
                ReaderConfig.Tag tag = tags.get(pos - 1);
                builder.append((StringUtils.isEmpty(tag.getName()) ? tag.getQuery() : tag.getName()) + " - ");
            }
        }
        // chapter
        if (headerHolder.chapterDefault != null) {
            int pos = (int) headerHolder.chapterDefault.getTag();
            if (pos > 0) {
                builder.append(chapterCountLabels[pos] + " - ");
            }
        }
        // status
        if (headerHolder.statusDefault != null) {
            int pos = (int) headerHolder.statusDefault.getTag();
            if (pos > 0) {
                builder.append(statusLabels[pos] + " - ");
            }
        }
        // sort
        if (headerHolder.sortDefault != null) {
            int pos = (int) headerHolder.sortDefault.getTag();
            builder.append(sortLabels[pos]);
        }
        return builder.toString();
    }

    /**
     * Sets the title to the item's name, or its query when the name is empty, then builds the
     * header, adapter, error view and review tap, and starts the first load.
     */
    public final void initViews() {
        SimpleActionBar bar = (SimpleActionBar) findViewById(R.id.actionbar_head);
        bar.setText(StringUtils.isEmpty(item.getName()) ? item.getQuery() : item.getName());
        bar.addRightAction(R.drawable.ic_search_selector, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(SearchActivity.class);
            }
        });

        // 初始化header
        View header = LayoutInflater.from(this).inflate(R.layout.layout_header_tags, listView, false);
        // The header is inflated against listView but not attached, so it gets list layout params.
        // It is added before setAdapter, which older ListView versions require.
        headerHolder = new HeaderHolder(this, header);
        listView.addHeaderView(header);

        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(scrollListener);

        items = new ArrayList<>();
        adapter = new BookListViewAdapter(this, items, tracker);
        listView.setAdapter(adapter);

        // The retry button calls loadBooks with whatever refreshing and offset are current.
        errorView = new ErrorView(this);
        errorView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBooks();
            }
        });

        reviewLayout.setOnClickListener(reviewClickListener);

        // The first load runs with refreshing false and offset 0, so it fills the empty list.
        loadBooks();
    }

    /**
     * Loads one page of books for the current filters. Only one request runs at a time: a refresh
     * cancels any unfinished task, and any other call made while the previous task is unfinished,
     * or before a query exists, is dropped rather than queued.
     */
    public final void loadBooks() {
        // A refresh supersedes any running load. Clearing task lets the finished check below pass.
        if (refreshing && query != null) {
            AppUtil.cancelTask(task);
            task = null;
        }
        if (!AppUtil.isTaskFinished(task) || query == null) {
            return;
        }
        // A refresh starts again from offset 0; other calls continue from the stored offset.
        if (refreshing) {
            page = 0;
        }
        // Requests 20 items starting at the page offset, with the current tag, chapter, status and
        // sort values.
        String url = BookSourceRouter.getCategoryUrl(query, chapterQuery, statusQuery, sortQuery, page, 20);
        // With no URL, nothing is loaded and the loading state is never shown.
        if (StringUtils.isEmpty(url)) {
            return;
        }
        showLoading();
        BookMetaCache.BookMetaListener bookMetaListener = new BookMetaCache.BookMetaListener() {
            @Override
            public void onSuccess(List<Book.BookMeta> books, boolean isEnd) {

                hideLoading();

                BookTagsListActivity.this.isEnd = isEnd;
                // On a refresh the old results and their ads are dropped, and the adapter is
                // attached again.
                if (refreshing) {
                    items.clear();
                    listView.setAdapter(adapter);
                    tracker.clearAds();
                }
                items.addAll(books);
                // 广告添加
                tracker.loadAdByType(BookTagsListActivity.this, page / 20 + 1, adapter);
                adapter.notifyDataSetChanged();
                if (errorView.isShown()) {
                    errorView.hideError();
                }
                listView.getMoreView().setVisibility(View.GONE);
                // Later calls from the more footer append instead of replacing.
                refreshing = false;

                // Advances the offset by the page size, for example 0 to 20 after the first page.
                page += 20;
            }

            @Override
            public void onFailure(int error) {

                hideLoading();

                listView.getMoreView().setVisibility(View.GONE);
                // With nothing on screen the full error view is shown; otherwise error codes 1 and
                // 2 show a toast and other codes show nothing. refreshing is left as it was.
                if (items.size() == 0) { // 从网络刷新，显示网络刷新失败界面
                    errorView.showError();
                } else {
                    if (error == 1) {
                        Toast.makeText(BookTagsListActivity.this, getString(R.string.err_net), Toast.LENGTH_SHORT).show();
                    } else if (error == 2) {
                        Toast.makeText(BookTagsListActivity.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        // Kept so a later refresh or onDestroy can cancel it, and so loadBooks can tell whether it
        // has finished.
        task = BookMetaCache.getInstance().loadBookMetasAsync(url, bookMetaListener, BookSourceRouter.loadCacheNodes(), 0);
    }

    /**
     * An Activity context uses the helper that starts the screen with animation. Any other context
     * needs FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from outside
     * an activity.
     */
    public static void launch(Context context, Serializable item) {
        Intent intent = new Intent(context, BookTagsListActivity.class);
        intent.putExtra("item", item);
        if (context instanceof Activity) {
            AppUtil.startActivityWithAnimation((Activity) context, intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public boolean onFitSystemWindows(Rect insets) {
        // Sizes the status bar spacer to the top inset. Returning true reports the insets as
        // handled.
        if (statusView != null) {
            ViewGroup.LayoutParams params = statusView.getLayoutParams();
            if (params != null) {
                params.height = insets.top;
                statusView.setLayoutParams(params);
            }
        }
        return true;
    }

    /**
     * Builds one copy of the filter rows. It is an inner class, so it uses the activity's tags,
     * item and listeners. Each ...Buttons list is indexed by button tag, and each ...Default field
     * holds the button currently checked in that row.
     */
    public class HeaderHolder {
        public LinearLayout rootLayout;
        public LinearLayout tagGroup;
        public LinearLayout tagGroupExpand;
        public RadioButton tagDefault;
        public ArrayList<RadioButton> tagButtons;

        public RadioButton chapterDefault;
        public ArrayList<RadioButton> chapterButtons;

        public RadioButton sortDefault;
        public ArrayList<RadioButton> sortButtons;

        public RadioButton statusDefault;
        public ArrayList<RadioButton> statusButtons;

        public ImageView expandArrow;

        /**
         * Shared by every row of this copy; the constructor sets its bottom margin before any row
         * is added.
         */
        public LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        /**
         * Adds the tag rows only when tags exist, then appends chapter, status and sort rows to
         * rootLayout in that order.
         */
        public HeaderHolder(BookTagsListActivity context, View root) {
            Resources res = context.getResources();
            rowParams.bottomMargin = res.getDimensionPixelSize(R.dimen.tag_line_margin);

            rootLayout = (LinearLayout) root.findViewById(R.id.book_list_all_tag);

            // add tags
            if (!tags.isEmpty()) {
                addTagGroup(root);
            }

            // add chapter
            addChapterGroup(rootLayout);

            // add status
            addStatusGroup(rootLayout);

            // add sort
            addSortGroup(rootLayout);

        }

        /**
         * Each row layout has four slots, and i % 4 picks one. Sort has four labels, so every slot
         * is used. Each button is checked before its listener is set, so the initial checked state
         * starts no load.
         */
        public final void addSortGroup(LinearLayout rootLayout) {

            sortButtons = new ArrayList<>();
            LinearLayout group = (LinearLayout) LayoutInflater.from(BookTagsListActivity.this).inflate(R.layout.radio_group_line, null);
            for (int i = 0; i < sortLabels.length; i++) {
                RadioButton button = null;
                switch (i % 4) {
                    case 0:
                        button = (RadioButton) group.findViewById(R.id.radio_button_1);
                        break;
                    case 1:
                        button = (RadioButton) group.findViewById(R.id.radio_button_2);
                        break;
                    case 2:
                        button = (RadioButton) group.findViewById(R.id.radio_button_3);
                        break;
                    case 3:
                        button = (RadioButton) group.findViewById(R.id.radio_button_4);
                        break;
                    default:
                        break;

                }
                if (button != null) {
                    button.setText(sortLabels[i]);
                    button.setChecked(i == 0);
                    if (i == 0) {
                        sortDefault = button;
                    }
                    button.setOnCheckedChangeListener(sortListener);
                    button.setVisibility(View.VISIBLE);
                    // The index tag is what the listeners and syncExpandView read back to find the
                    // matching value and button.
                    button.setTag(Integer.valueOf(i));
                    sortButtons.add(button);
                }
            }

            rootLayout.addView(group, rowParams);
        }

        /**
         * Status has three labels, so the fourth slot keeps the visibility set in its layout.
         */
        public final void addStatusGroup(LinearLayout rootLayout) {
            statusButtons = new ArrayList<>();
            LinearLayout group = (LinearLayout) LayoutInflater.from(BookTagsListActivity.this).inflate(R.layout.radio_group_line, null);
            for (int i = 0; i < statusLabels.length; i++) {
                RadioButton button = null;
                switch (i % 4) {
                    case 0:
                        button = (RadioButton) group.findViewById(R.id.radio_button_1);
                        break;
                    case 1:
                        button = (RadioButton) group.findViewById(R.id.radio_button_2);
                        break;
                    case 2:
                        button = (RadioButton) group.findViewById(R.id.radio_button_3);
                        break;
                    case 3:
                        button = (RadioButton) group.findViewById(R.id.radio_button_4);
                        break;
                    default:
                        break;

                }
                if (button != null) {
                    button.setText(statusLabels[i]);
                    button.setChecked(i == 0);
                    if (i == 0) {
                        statusDefault = button;
                    }
                    button.setOnCheckedChangeListener(statusListener);
                    button.setVisibility(View.VISIBLE);
                    button.setTag(Integer.valueOf(i));
                    statusButtons.add(button);
                }
            }

            rootLayout.addView(group, rowParams);
        }

        /**
         * Fills all four slots, one per chapter label; button 0 starts checked and is the row's
         * default.
         */
        public final void addChapterGroup(LinearLayout rootLayout) {
            chapterButtons = new ArrayList<>();
            LinearLayout group = (LinearLayout) LayoutInflater.from(BookTagsListActivity.this).inflate(R.layout.radio_group_line, null);
            for (int i = 0; i < chapterCountLabels.length; i++) {
                RadioButton button = null;
                switch (i % 4) {
                    case 0:
                        button = (RadioButton) group.findViewById(R.id.radio_button_1);
                        break;
                    case 1:
                        button = (RadioButton) group.findViewById(R.id.radio_button_2);
                        break;
                    case 2:
                        button = (RadioButton) group.findViewById(R.id.radio_button_3);
                        break;
                    case 3:
                        button = (RadioButton) group.findViewById(R.id.radio_button_4);
                        break;
                    default:
                        break;

                }
                if (button != null) {
                    button.setText(chapterCountLabels[i]);
                    button.setChecked(i == 0);
                    if (i == 0) {
                        chapterDefault = button;
                    }
                    button.setOnCheckedChangeListener(chapterCountListener);
                    button.setVisibility(View.VISIBLE);
                    button.setTag(Integer.valueOf(i));
                    chapterButtons.add(button);
                }
            }

            rootLayout.addView(group, rowParams);
        }

        /**
         * Puts a synthetic "all" tag using the item's query first, so button i maps to tags.get(i
         * - 1). Buttons fill rows of four: the first row goes into tagGroup, and later rows go
         * into tagGroupExpand, which the arrow shows or hides. Example: 6 tags give 7 buttons, so
         * one row of 4 and one of 3, and lines becomes 2.
         */
        public final void addTagGroup(View root) {
            tagButtons = new ArrayList<>();
            tagGroup = (LinearLayout) root.findViewById(R.id.book_list_tag_radio_group);
            tagGroupExpand = (LinearLayout) root.findViewById(R.id.book_list_tag_radio_group_expand);
            ReaderConfig.Tag.Builder builder = ReaderConfig.Tag.newBuilder();
            builder.setName(getResources().getString(R.string.book_list_status_all));
            builder.setQuery(item.getQuery());
            List<ReaderConfig.Tag> copy = new ArrayList<>();
            copy.add(builder.build());
            copy.addAll(tags);
            int lines = 0;
            LinearLayout group = null;
            for (int i = 0, j = 0; i < copy.size(); i++) {
                if (group == null) {
                    group = (LinearLayout) LayoutInflater.from(BookTagsListActivity.this)
                            .inflate(R.layout.radio_group_line, null);
                    if (lines == 0) {
                        tagGroup.addView(group, 0, rowParams);
                    } else {
                        tagGroupExpand.addView(group, rowParams);
                    }
                    lines++;
                }
                RadioButton button = null;
                switch (i % 4) {
                    case 0:
                        button = (RadioButton) group.findViewById(R.id.radio_button_1);
                        break;
                    case 1:
                        button = (RadioButton) group.findViewById(R.id.radio_button_2);
                        break;
                    case 2:
                        button = (RadioButton) group.findViewById(R.id.radio_button_3);
                        break;
                    case 3:
                        button = (RadioButton) group.findViewById(R.id.radio_button_4);
                        break;
                    default:
                        break;

                }
                if (button != null) {
                    ReaderConfig.Tag tag = copy.get(i);
                    button.setText(StringUtils.isEmpty(tag.getName()) ? tag.getQuery() : tag.getName());
                    button.setChecked(i == 0);
                    if (i == 0) {
                        tagDefault = button;
                    }
                    button.setOnCheckedChangeListener(tagListener);
                    button.setVisibility(View.VISIBLE);
                    button.setTag(Integer.valueOf(i));
                    tagButtons.add(button);
                }
                // j counts the slots used in the current row. After the fourth, the next pass
                // inflates a new row; j and i % 4 stay aligned because both start at 0.
                if (j++ == 3) {
                    group = null;
                    j = 0;
                }

            }

            expandArrow = (ImageView) root.findViewById(R.id.arrow_expand);
            // The arrow starts in the collapsed state, which expandClickListener and
            // syncExpandView read from its tag.
            expandArrow.setTag(false);
            expandArrow.setOnClickListener(expandClickListener);

            // With one row, meaning up to three real tags, the arrow keeps the visibility set in
            // its layout.
            if (lines > 1) {
                expandArrow.setVisibility(View.VISIBLE);
            }
        }
    }
}
