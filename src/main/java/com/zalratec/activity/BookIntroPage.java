/*
 * Shows one book's intro screen. It reads the book id, source info and an optional tag from the
 * launching intent, then loads the intro data asynchronously through CacheLoader. When the intro
 * arrives, the page binds the details and action buttons and then requests suggested books, which
 * fill a grid. Clicks all go through onClick, which adds the book to the shelf, starts caching,
 * opens the reader, shows the chapter list or searches by author. Caching registers a
 * DownloadReceiver filtered to this book and shows a progress dialog. onDestroy cancels both load
 * tasks, closes the popup and dialog, unregisters the receiver and destroys the ads.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.control.DownloadReceiver;
import com.zalratec.modal.Book;
import com.zalratec.modal.BookIntroData;
import com.zalratec.modal.CacheJob;
import com.zalratec.modal.DBBookMark;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.modal.SuggestBooks;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.ExpandableTextViewV2;
import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.zalratec.widget.NoScrollingGridView;
import com.zalratec.widget.SimpleActionBar;
import com.zalratec.widget.TagGroup;
import com.shuqi.contq4.R;

import app.common.DeviceInfo;
import app.download.BookshelfManager;
import app.download.CacheLoader;
import app.download.CacheManager;
import app.util.DisplayOptions;
import app.util.StatusBarUtil;
import app.util.StringUtils;
import app.reader.ui.DownloadProgressDialog;
import app.ad.feed.FeedAdLoader;
import app.common2.AppUtil;
import app.common2.ImageDisplayHelper;
import app.common2.TimeUtil;
import app.dialog.ChapterListPopupWindow;
import app.selmerex.BookSourceRouter;
import app.selmerex.CallbackTypes;
import app.log.LogHelper;

import java.util.ArrayList;
import java.util.List;

import proto.ReaderConfig;

/**
 * Also serves as the chapter-list popup's selection listener and as the inset listener of its root
 * layout, so chapter picks and window insets are reported back to this activity.
 */
public class BookIntroPage  extends BaseActivity implements View.OnClickListener, ChapterListPopupWindow.ChapterSelectListener, FitSystemWindowsLinearLayout.OnFitSystemWindowsListener {
    public static final String TAG = BookIntroPage.class.getName();
    private static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
    /**
     * Stays null until the intro load succeeds; bindIntroViews, the author click and the
     * download-finish handler each check it and its mBookMeta before reading it.
     */
    public BookIntroData bookData;

    /**
     * The panel is looked up lazily and shown only after a non-empty suggestion list has been
     * bound to the grid.
     */
    public View suggestPanel;

    /**
     * Cast to FitSystemWindowsLinearLayout in onCreate and used as the anchor of the chapter
     * popup, so the layout must declare this view with that type or onCreate throws.
     */
    @AutoFind(id = R.id.layout_contain)
    public ViewGroup layoutContainer;
    /**
     * Its height is set to the top window inset in onFitSystemWindows, so it fills the space under
     * the transparent status bar.
     */
    @AutoFind(id = R.id.view_status)
    public View statusView;
    @AutoFind(id = R.id.ad_container_1)
    public RelativeLayout adContainer1;
    @AutoFind(id = R.id.ad_container_2)
    public RelativeLayout adContainer2;

    /**
     * Created only when a book id is present, which is why onDestroy checks it for null.
     */
    public FeedAdLoader adManager;

    public ChapterListPopupWindow chapterListPopup;
    /**
     * Created on the first progress callback from CacheManager and reused for every later cache
     * request on this page.
     */
    public DownloadProgressDialog cacheDialog;
    /**
     * bookId comes from the "id" extra; while it is null, onClick and onChapterSelected return at
     * once and no load or ad request is made.
     */
    public String bookId, srcInfo, fromTag;

    public TextView readButton;
    public TextView addShelfButton;
    public TextView cacheButton;

    /*Running load tasks*/
    public AsyncTask bookInfoTask = null;
    public AsyncTask suggestTask = null;

    /**
     * Set from BookshelfManager.hasRecord when the intro arrives and after a successful add;
     * bindIntroViews reads it to pick the shelf button label.
     */
    public boolean addedToShelf = false;
    /**
     * One-shot guard for the suggestion request; it is set before the URL check, so an empty URL
     * or a failed request is not tried again by a reload on this page.
     */
    public boolean suggestRequested = false;

    public ErrorView errorView;
    public ViewGroup contentView;
    public ImageView coverView;

    public TextView chapterCountView, latestChapterView;

    public SuggestBooks suggestBooks;
    public NoScrollingGridView suggestGrid;
    public SimpleActionBar actionBar;
    /**
     * Registered the first time startCache runs and unregistered in onDestroy only if it was
     * created.
     */
    public DownloadReceiver cacheReceiver;

    @Override
    public void onClick(View v) {
        // if bookId is null, then do nothing
        if (bookId == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.chapter_list_layout:
                showChapterList();
                break;
            case R.id.btn_add_bookshelf:
                // addToBookshelf returning false is treated as a full shelf. On success, the
                // button shows the remove label but is disabled, so this handler never removes a
                // book.
                if (BookshelfManager.getInstance().addToBookshelf(bookId, srcInfo)) {

                    addShelfButton.setText(getString(R.string.intro_page_remove_bookshelf));
                    addShelfButton.setEnabled(false);
                    addedToShelf = true;
                } else {
                    AppUtil.showToast(this, R.string.err_bookshelf_is_full);
                }
                break;
            case R.id.btn_cache_book:
                startCache();
                break;
            case R.id.btn_read_book:
                ContentActivity.launchContent(this, bookId, srcInfo);
                break;
            case R.id.textview_book_author:
                if (bookData != null && bookData.mBookMeta != null) {
                    Intent intent = new Intent(this, SearchActivity.class);
                    // The author name from the loaded metadata becomes the search word for
                    // SearchActivity.
                    intent.putExtra("search_word", bookData.mBookMeta.getAuthor());
                    intent.putExtra("search_type", 2);
                    openActivity(intent);
                }

                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogHelper.debug("bookintro", "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        if (chapterListPopup != null) {
            // The height is reset to MATCH_PARENT, and a showing popup is hidden and reshown
            // without animation so it lays out again at the new screen size.
            chapterListPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            if (chapterListPopup.isShowing()) {
                chapterListPopup.hidePopup(false);
                chapterListPopup.showAnimated(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is made transparent; statusView then supplies the bar's height through
        // onFitSystemWindows.
        StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);
        setContentLayout(R.layout.activity_book_intro_page, false);
        ((FitSystemWindowsLinearLayout) layoutContainer).setFitsListener(this);
        // initViews puts up the loading indicator before any load starts, so every exit path must
        // hide it; the null-id branch below does this directly.
        initViews();
        errorView = new ErrorView(this);
        errorView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error view's refresh button retries the whole intro load, which also
                // replaces suggestBooks with an empty list.
                loadBookInfo();
            }
        });
        /*Get book ID and source from parameters*/
        if (getIntent().hasExtra("id")) {
            bookId = getIntent().getStringExtra("id");
        }
        if (getIntent().hasExtra("srcinfo")) {
            srcInfo = getIntent().getStringExtra("srcinfo");
        }
        if (getIntent().hasExtra("fromtag")) {
            fromTag = getIntent().getStringExtra("fromtag");
        }

        /*If the book ID is null, show an error and stop.*/
        if (bookId == null) {
            Toast.makeText(this, getString(R.string.err_invalid_path), Toast.LENGTH_LONG).show();
            hideLoading();
            return;
        }

        // Ads are requested only after a valid book id is known, and each goes into its own
        // container.
        loadBookInfo();
        adManager = new FeedAdLoader();
        adManager.loadAd(this, 8, adContainer1, null);
        adManager.loadAd(this, 9, adContainer2, null);
    }

    @Override
    public void onDestroy() {
        LogHelper.info("bookintro", "destroy");
        super.onDestroy();
        AppUtil.cancelTask(bookInfoTask);
        AppUtil.cancelTask(suggestTask);
        if (chapterListPopup != null) {
            chapterListPopup.hidePopup(false);
        }
        if (cacheDialog != null) {
            cacheDialog.dismiss();
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
        }
        if (adManager != null) {
            adManager.destroyAll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshButtons runs on every resume because shelf or cache state can change while
        // another screen is on top. Before the first bind the buttons are null and it does
        // nothing.
        refreshButtons();
    }

    /**
     * The views are found through AutoFind and bound by bindIntroViews once the intro arrives;
     * until then the loading dialog shows, and every end of the load hides it.
     */
    public void initViews() {
        showLoading();
    }

    public final void loadBookInfo() {
        // Each load starts with an empty suggestion list, so showSuggestGrid returns early until
        // suggestions are set.
        suggestBooks = new SuggestBooks();
        // The intro URL doubles as the cache key, and onError removes it.
        final String bookInfoUrl = BookSourceRouter.getBookIntroUrl(bookId, srcInfo);
        CallbackTypes.ResultCallback<BookIntroData> infoCallback = new CallbackTypes.ResultCallback<BookIntroData>() {
            @Override
            public void onSuccess(BookIntroData result) {
                // The callback can arrive after the activity has finished, so it returns before
                // touching any view.
                if (isFinishing() || BookIntroPage.this.destroyed) {
                    return;
                }
                bookData = result;
                // This must be read before bindIntroViews, which uses it to choose the shelf
                // button's label and state.
                BookIntroPage.this.addedToShelf = BookshelfManager.getInstance().hasRecord(bookId);
                bindIntroViews();
                // Suggestions are requested only after binding, so the panel and grid lookups have
                // already run when they arrive.
                loadSuggestBooks(bookId);
                bookInfoTask = null;
                hideLoading();
                errorView.hideError();
            }

            @Override
            public void onError(int errno) {
                // The cache entry is removed before the finishing check, so a failed URL is
                // dropped even when the page is already gone.
                CacheLoader.getInstance().removeCache(bookInfoUrl);
                if (isFinishing() || BookIntroPage.this.destroyed) {
                    return;
                }
                bookInfoTask = null;
                hideLoading();
                // Error code 1 shows the network-error text; any other code shows the server-error
                // text.
                if (errno == 1) {
                    errorView.setText(getString(R.string.network_error_and_refresh));
                } else {
                    errorView.setText(getString(R.string.server_error));
                }
                errorView.showError();
            }
        };
        // The returned task is kept so onDestroy can cancel it; the success and error callbacks
        // clear it when they finish.
        bookInfoTask = CacheLoader.getInstance().loadAsyncTyped(bookInfoUrl, infoCallback, BookSourceRouter.loadBookIntro(bookId, srcInfo), 3600);
    }

    public final void showSuggestGrid() {
        // When called from bindIntroViews this usually returns here, because the list is still
        // empty; the suggestion success callback calls it again once books exist.
        if (suggestBooks == null || suggestBooks.getSize() == 0) {
            return;
        }

        if (suggestGrid == null) {
            suggestGrid = (NoScrollingGridView) findViewById(R.id.suggest_list_grid_view);
        }

        // bindIntroViews assigns the panel before calling this method, so the lookup and hide here
        // run only when the panel is still unset.
        if (suggestPanel == null) {
            suggestPanel = findViewById(R.id.pannel_suggest);
            suggestPanel.setVisibility(View.GONE);
        }

        // A new adapter is built on each call and reads suggestBooks live rather than a copy.
        suggestGrid.setAdapter(new BaseAdapter() {
            public class SuggestViewHolder {
                public ImageView coverView;
                public TextView nameView;
            }

            @Override
            public int getCount() {
                return suggestBooks == null ? 0 : suggestBooks.getSize();
            }

            @Override
            public Object getItem(int position) {
                return suggestBooks == null ? null : suggestBooks.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Uses the view-holder pattern: a recycled convertView carries its holder in the
                // tag, so the child views are not looked up again.
                SuggestViewHolder svh = null;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.listview_item_suggest, parent, false);
                    svh = new SuggestViewHolder();
                    svh.coverView = (ImageView) convertView.findViewById(R.id.img_view_cover);
                    svh.nameView = (TextView) convertView.findViewById(R.id.text_view_name);
                    convertView.setTag(svh);
                } else {
                    svh = (SuggestViewHolder) convertView.getTag();
                }

                SuggestBooks.SuggestBook book = (SuggestBooks.SuggestBook) getItem(position);
                svh.nameView.setText(book.getName());
                ImageDisplayHelper.getInstance().displayImage2(book.getCover(), svh.coverView, DisplayOptions.coverOptions);
                return convertView;
            }
        });

        // Tapping a suggestion opens another intro page for that book on top of this one.
        suggestGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (suggestBooks == null && position >= suggestBooks.getSize()) {
                    return;
                }
                SuggestBooks.SuggestBook book = suggestBooks.get(position);
                launch(BookIntroPage.this, book.getId(), book.getSrcInfo());
            }
        });
        suggestPanel.setVisibility(View.VISIBLE);
    }

    public final void loadSuggestBooks(String bookId) {
        if (suggestRequested) {
            return;
        }
        suggestRequested = true;

        // The suggestion URL depends on the source info as well as the book id.
        final String suggestUrl = BookSourceRouter.getSuggestUrl(bookId, srcInfo);

        // With an empty URL, no request is made and the suggestion panel stays hidden.
        if (StringUtils.isEmpty(suggestUrl)) {
            return;
        }

        final CallbackTypes.ResultCallback<ArrayList<SuggestBooks.SuggestBook>> callback = new CallbackTypes.ResultCallback<ArrayList<SuggestBooks.SuggestBook>>() {
            @Override
            public void onSuccess(ArrayList<SuggestBooks.SuggestBook> books) {
                // A null or empty result leaves the list empty and the panel hidden.
                if (books != null && books.size() > 0) {
                    suggestBooks.setBookList(books);
                    showSuggestGrid();
                }
                suggestTask = null;
            }

            @Override
            public void onError(int errNo) {
                LogHelper.error(TAG, "callSuggest failure: errNo=" + errNo + ",bookId:" + bookId);
                // Like the intro load, a failure removes the cached entry for this URL.
                CacheLoader.getInstance().removeCache(suggestUrl);
                suggestTask = null;
            }
        };

        suggestTask = CacheLoader.getInstance().loadAsyncTyped(suggestUrl, callback, BookSourceRouter.loadSuggestBooks(srcInfo), 300);
    }

    public final void bindIntroViews() {
        // Nothing is bound without metadata, so the buttons and chapter views stay null and the
        // null checks in refreshButtons apply.
        if (bookData == null || bookData.mBookMeta == null) {
            return;
        }
        bindBookDetail();
        /*Bind suggest panel*/
        suggestPanel = findViewById(R.id.pannel_suggest);
        showSuggestGrid();

        /*Bind action buttons*/
        addShelfButton = (TextView) findViewById(R.id.btn_add_bookshelf);
        readButton = (TextView) findViewById(R.id.btn_read_book);
        cacheButton = (TextView) findViewById(R.id.btn_cache_book);
        // A book already on the shelf gets the remove label with the button disabled, the same
        // state onClick leaves after a successful add.
        if (addedToShelf) {
            addShelfButton.setText(getString(R.string.intro_page_remove_bookshelf));
            addShelfButton.setEnabled(false);
        } else {
            addShelfButton.setText(getString(R.string.intro_page_add_bookshelf));
        }

        // The cached state comes from BookshelfManager.isBookCached; when it is
        // true the cache button is disabled. refreshButtons uses the same check on every resume.
        if (BookshelfManager.getInstance().isBookCached(bookId)) {
            cacheButton.setText(R.string.book_has_cached);
            cacheButton.setEnabled(false);
        }
        addShelfButton.setOnClickListener(this);
        readButton.setOnClickListener(this);
        cacheButton.setOnClickListener(this);

        findViewById(R.id.chapter_list_layout).setOnClickListener(this);
        chapterCountView = (TextView) findViewById(R.id.chapter_list_count);
        // getSiteChn is formatted into the chapter-count label; the same value is later used as
        // chapterCnt in startCache.
        chapterCountView.setText(getString(R.string.chapter_list_count_label, bookData.mBookMeta.getSiteChn()));
        latestChapterView = (TextView) findViewById(R.id.lastest_chapter_name);
        latestChapterView.setText(bookData.mBookMeta.getSiteLastChapter());

        // The update time is filled in only when it is positive; otherwise the view keeps whatever
        // the layout gives it.
        if (bookData.mBookMeta.getSiteUpdatetime() > 0) {
            TextView updateTimeText = ((TextView) findViewById(R.id.text_view_updatetime));
            updateTimeText.setText(getString(R.string.book_update_at) + TimeUtil.formatDate(bookData.mBookMeta.getSiteUpdatetime()));
        }

        suggestGrid = (NoScrollingGridView) findViewById(R.id.suggest_list_grid_view);
    }

    public final void bindBookDetail() {
        contentView = (ViewGroup) findViewById(R.id.content);
        // The content view becomes visible only here, after intro data exists.
        contentView.setVisibility(View.VISIBLE);

        /** Show book basic info */
        TextView bookNameView = (TextView) findViewById(R.id.textview_book_name);
        bookNameView.setText(bookData.mBookMeta.getName());

        TextView bookStatus = (TextView) findViewById(R.id.textview_book_status);
        // A status of 0 shows the not-finished label; any other value shows finished.
        bookStatus.setText(getString(bookData.mBookMeta.getStatus() == 0 ? R.string.book_status_not_finished : R.string.book_status_finished));

        TextView bookAuthor = (TextView) findViewById(R.id.textview_book_author);
        // The author, category and source labels use literal prefixes rather than string
        // resources.
        bookAuthor.setText("作者：" + bookData.mBookMeta.getAuthor());
        // Author clicks go to onClick, which starts a search by this author.
        bookAuthor.setOnClickListener(this);
        TextView bookClassify = (TextView) findViewById(R.id.textview_book_classfy);
        bookClassify.setText("分类：" + bookData.mBookMeta.getClassify());
        TextView bookSrc = (TextView) findViewById(R.id.textview_book_src);
        bookSrc.setText("来源：" + bookData.mBookMeta.getSiteName());
        ExpandableTextViewV2 bookDescription = (ExpandableTextViewV2) findViewById(R.id.textview_book_description);
        // A missing or empty description falls back to the placeholder string.
        if (!StringUtils.isEmpty(bookData.mBookMeta.getDesc())) {
            bookDescription.setText(bookData.mBookMeta.getDesc() + "　");
        } else {
            bookDescription.setText(getString(R.string.intro_page_desc_none));
        }
        // The tag list is built with fromTag, which is null when the page was opened through
        // launch; the tag group is shown only for a non-empty list.
        List<String> tags = bookData.mBookMeta.getTags(fromTag);
        if (tags != null && tags.size() != 0) {
            TagGroup bookTags = (TagGroup) findViewById(R.id.tag_group);
            bookTags.setTagClickListener(new TagGroup.TagView.OnTagClickListener() {
                @Override
                public void onTagClick(String tag) {
                    // Empty tags are ignored. Any other tag opens the tag list screen with the tag
                    // text as its query.
                    if (tag == null || tag.length() == 0) {
                        return;
                    }

                    BookTagsListActivity.launch(BookIntroPage.this, ReaderConfig.Item.newBuilder().setQuery(tag).build());
                }
            });
            bookTags.addStyledTags(tags, getResources().getDimension(R.dimen.micro_text_size), Color.parseColor("#ff626262"), R.drawable.book_detail_tag_bg, AppUtil.dpToPx(13.0F), AppUtil.dpToPx(7.0F));
            bookTags.setVisibility(View.VISIBLE);
        }

        coverView = (ImageView) findViewById(R.id.img_view_cover);
        ImageDisplayHelper.getInstance().displayImage2(bookData.mBookMeta.getCover(), coverView, DisplayOptions.coverOptions);
        actionBar = (SimpleActionBar) findViewById(R.id.actionbar_head);
        actionBar.addLeftAction(R.drawable.ic_search_selector, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(SearchActivity.class);
            }
        });
        actionBar.addRightAction(R.drawable.ic_bookshelf_selector, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bookshelf action opens tab 0 of MainActivity and closes this page.
                MainActivity.openTab(BookIntroPage.this, 0);
                finish();
            }
        });
    }

    public final void refreshButtons() {
        // Runs the same shelf and cache checks as bindIntroViews. It only ever disables buttons
        // and never re-enables them.
        if (addShelfButton != null && BookshelfManager.getInstance().hasRecord(bookId)) {
            addShelfButton.setText(getString(R.string.intro_page_remove_bookshelf));
            addShelfButton.setEnabled(false);
        }
        if (cacheButton != null && BookshelfManager.getInstance().isBookCached(bookId)) {
            cacheButton.setText(R.string.book_has_cached);
            cacheButton.setEnabled(false);
        }
    }

    public final void showChapterList() {
        if (chapterListPopup == null) {
            // The popup is created once and anchored to layoutContainer. The book is set as
            // current in DeviceInfo.userInfo, the same object whose read record and chapter list
            // onChapterSelected reads.
            chapterListPopup = new ChapterListPopupWindow(this, layoutContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
            DeviceInfo.userInfo.setCurReadBook(bookId, srcInfo);
            chapterListPopup.setSelectListener(this);
        }
        chapterListPopup.showPopup();
    }

    public final void startCache() {
        // Both the receiver and the dialog exist only after the first progress callback, so until
        // then every tap takes this branch. The inner null check keeps the receiver registered
        // only once; later taps just reshow the dialog.
        if (cacheReceiver == null || cacheDialog == null) {
            if (cacheReceiver == null) {
                cacheReceiver = new DownloadReceiver() {
                    @Override
                    public boolean accepts(String bookId) {
                        // Broadcasts for other books, or with an empty id, are rejected, so the
                        // callbacks below see only this page's book.
                        return !StringUtils.isEmpty(bookId) && bookId.equals(BookIntroPage.this.bookId);
                    }

                    @Override
                    public void onDownloadProgress(String bookId, int progress) {
                        // update the download progress
                        if (cacheDialog != null) {
                            cacheDialog.setProgress(progress);
                            cacheDialog.setStatus(CacheJob.Status.RUNNING);
                        }

                        // startCache puts the book on the shelf before downloading, so progress
                        // updates also switch the shelf button to its disabled state.
                        if (BookshelfManager.getInstance().hasRecord(bookId) && addShelfButton != null) {
                            addShelfButton.setText(getString(R.string.intro_page_remove_bookshelf));
                            addShelfButton.setEnabled(false);
                        }
                    }

                    @Override
                    public void onDownloadFinish(String bookId, boolean isSuccess, CacheJob.Status status) {
                        LogHelper.info("bookintro", "onDownloadEnd:" + isSuccess + " . " + bookId);
                        if (cacheDialog != null) {
                            // The dialog is hidden before the finishing check, so it is closed
                            // even when the page is finishing.
                            cacheDialog.hide();
                        }

                        if (isFinishing() || BookIntroPage.this.destroyed) {
                            return;
                        }

                        if (isSuccess) {
                            if( cacheDialog != null) {
                                cacheDialog.setProgress(100);
                            }
                            Toast.makeText(BookIntroPage.this, getString(R.string.download_book_finished_then_in_local_mode), Toast.LENGTH_SHORT).show();
                            if (BookshelfManager.getInstance().hasRecord(bookId)) {
                                addShelfButton.setText(getString(R.string.intro_page_remove_bookshelf));
                                addShelfButton.setEnabled(false);
                            }

                            cacheButton.setText(R.string.book_has_cached);
                            cacheButton.setEnabled(false);
                            // The chapter count and latest chapter are rebound from the bookData
                            // already held; nothing is fetched again.
                            if (bookData != null && bookData.mBookMeta != null) {
                                chapterCountView.setText(getString(R.string.chapter_list_count_label, bookData.mBookMeta.getSiteChn()));
                                latestChapterView.setText(bookData.mBookMeta.getSiteLastChapter());
                            }
                        } else {
                            Toast.makeText(BookIntroPage.this, getString(R.string.download_book_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                DownloadReceiver.register(this, cacheReceiver);
            }

            // chapterCnt stays 0 when no intro has loaded and is passed to downloadWithNetCheck
            // after the literal 0.
            int chapterCnt = 0;
            if (bookData != null && bookData.mBookMeta != null) {
                chapterCnt = bookData.mBookMeta.getSiteChn();
            }

            // The book must be on the shelf before downloading. A full shelf ends here with a
            // toast and no download request, while the receiver stays registered.
            if (!BookshelfManager.getInstance().hasRecord(bookId)) {
                if (!BookshelfManager.getInstance().addToBookshelf(bookId, srcInfo)) {
                    AppUtil.showToast(this, R.string.err_bookshelf_is_full);
                    return;
                }
            }
            CacheManager.getInstance().downloadWithNetCheck(this, bookId, srcInfo, 0, chapterCnt, new CacheManager.ProgressListener() {
                @Override
                public void onProgress(int progress, CacheJob.Status status) {
                    if (cacheDialog == null) {
                        cacheDialog = new DownloadProgressDialog(BookIntroPage.this);
                        // The dialog can be dismissed with back or by touching outside it; the
                        // next tap on the cache button reshows it through the else branch.
                        cacheDialog.setCancelable(true);
                        cacheDialog.setCanceledOnTouchOutside(true);
                    }
                    cacheDialog.show();
                    cacheDialog.setProgress(progress);
                    cacheDialog.setStatus(status);
                }
            });
        } else {
            if (cacheDialog != null) {
                cacheDialog.show();
            }
        }
    }

    public static void launch(Activity activity, String bookId, String srcInfo) {
        // Opens an intro page with no tag, so the new page's fromTag stays null.
        launchWithTag(activity, bookId, srcInfo, null);
    }

    public static void launchWithTag(Activity activity, String bookId, String srcInfo, String fromTag) {
        Intent intent = new Intent(activity, BookIntroPage.class);
        intent.putExtra("id", bookId);
        intent.putExtra("srcinfo", srcInfo);
        // The tag extra is added only when non-null, which matches the hasExtra check in onCreate.
        if (fromTag != null) {
            intent.putExtra("fromtag", fromTag);
        }

        AppUtil.startActivityWithAnimation(activity, intent);
    }

    @Override
    public void onChapterSelected(int chapIdx) {
        if (bookId == null) {
            return;
        }

        // Before the reader opens, the read record is moved to the chosen chapter at page 0. If
        // the record, the chapter list or the chapter is missing, the reader opens without
        // updating it.
        DBReadRecord rr = DeviceInfo.userInfo.getReadRecord();
        Book.ChapterList chaps = DeviceInfo.userInfo.getChapterList();
        if (chaps != null) {
            Book.ChapterMeta chap = chaps.getChapter(chapIdx);
            if (rr != null && chap != null) {
                rr.updateChapter(chapIdx, chap.id, chap.title, chap.getHost());
                rr.updatePage(0);
            }
        }
        ContentActivity.launchContent(this, bookId, srcInfo);
    }

    @Override
    public void onBookmarkSelected(DBBookMark book) {

        // Only the bookmark's chapter index is used; onChapterSelected then resets the page to 0.
        int index = book.getCidx();

        onChapterSelected(index);
    }

    @Override
    public boolean onFitSystemWindows(Rect insets) {
        // Sizing the spacer to insets.top keeps the page content below the transparent status bar;
        // a missing view or missing layout params leaves it unchanged.
        if (statusView != null) {
            ViewGroup.LayoutParams lp = statusView.getLayoutParams();
            if (lp != null) {
                lp.height = insets.top;
                statusView.setLayoutParams(lp);
            }
        }
        return true;
    }
}
