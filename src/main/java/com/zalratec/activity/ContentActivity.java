/*
 * Runs the book reading screen. It hands loading to a ContentManager, lays each delivered chapter
 * out into pages with ChapterPageFactory and shows them in the reader view. It also drives the
 * toolbar menu, chapter list popup, source list dialog, bookmarks and offline caching. Control
 * enters through onCreate or onNewIntent, which call reloadBook, and returns through manager
 * callbacks such as onContentLoaded, onChapterListLoaded and onAllChaptersLoaded. The shared
 * changePageEvent field must be set before a load starts, because onContentLoaded reads it to pick
 * the page to open and jumpToPage reads it to pick the turn type. Per-book state (read record,
 * meta, chapter list) lives in the userInfo snapshot taken from DeviceInfo.userInfo.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.activity.readview.EndPage;
import com.zalratec.control.ContentManager;
import com.zalratec.control.DownloadReceiver;
import com.zalratec.control.ThemeManager;
import com.zalratec.modal.Book;
import com.zalratec.modal.CacheJob;
import com.zalratec.modal.DBBookMark;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBCacheJob;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.modal.UserInfo;
import com.zalratec.setting.ReadSetting;
import com.zalratec.utils.ChapterPageFactory;
import com.zalratec.view.IRadioGroup;
import com.zalratec.view.ReaderView;
import com.zalratec.view.SourceListDialog;
import com.zalratec.widget.BannerFrameLayout;
import com.zalratec.widget.ErrorContentView;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.log.LogHelper;
import app.common.DeviceInfo;
import app.dialog.ChapterListPopupWindow;
import app.download.BookCacheManager;
import app.download.BookshelfManager;
import app.download.CacheManager;
import app.download.DisposableRes;
import app.photo.BottomMessageDialog;
import app.photo.MessageDialog;
import app.reader.ui.ContentToolbarDialog;
import app.reader.ui.ToastHelper;
import app.util.StringUtils;

import java.util.Date;
import java.util.List;

/**
 * The activity is its own listener for clicks, page turns, colour radio changes, seek bars,
 * manager callbacks, menu requests and the chapter list popup, so most UI events arrive at methods
 * of this class.
 */
public class ContentActivity extends BaseReadViewActivity implements View.OnClickListener, ReaderView.PageController,
        IRadioGroup.OnRadioCheckedListener, SeekBar.OnSeekBarChangeListener,
        ContentManager.BookmarkCallback, BaseReadViewActivity.OnMenuRequestListener, ChapterListPopupWindow.Placeholder {

    /**
     * Log tag used by every LogHelper call in this class; it is the fully qualified class name.
     */
    public static final String TAG2 = ContentActivity.class.getName();
    
    public static String getTag() {
        return TAG2;
    }

    /**
     * Toolbar dialog built in initViews; it also hosts the download progress view and the
     * brightness and chapter seek bars handled below.
     */
    public ContentToolbarDialog readMenu = null;
    /**
     * Built lazily by ensureMenuPopup and set back to null whenever the manager or theme changes,
     * so the next use rebuilds it against the current state.
     */
    public ChapterListPopupWindow menuPopup;

    public String bookId = null;
    public String srcInfo = null;
    /**
     * Replaced on every reloadBook; popups and dialogs hold it as their listener, so they must be
     * re-wired whenever it changes.
     */
    public ContentManager contentManager = null;
    /**
     * Created and registered only on the first showDownloadProgress call; onDestroy unregisters it
     * only when it is non-null.
     */
    public DownloadReceiver downloadReceiver = null;
    public EndPage endPage = null;
    public ErrorContentView errorView = null;
    public SourceListDialog sourceDialog = null;

    /**
     * Bookmark in another chapter waiting for that chapter to load; onContentLoaded reads it under
     * GO_TO_BOOKMARK and then clears it.
     */
    public DBBookMark pendingBookmark = null;

    /**
     * Set once the from-web check in onContentLoaded has run; nothing in this class clears it, so
     * the check runs at most once per activity instance.
     */
    public boolean hasHandledFromWeb = false;
    // 从网页打开时换源提示只出一次
    public boolean sourceNoticeShown = false;
    /**
     * Snapshot of the global user info; reloadBook and onRestoreInstanceState refresh it, so it
     * can lag behind DeviceInfo.userInfo between those calls.
     */
    public UserInfo userInfo = DeviceInfo.userInfo;
    public String fromUrl = null;
    public boolean fromWeb = false;

    /**
     * Starts loading bookId/srcInfo from scratch: it shows loading, marks the event as FIRST_LOAD
     * and records the current book on the user info. It then swaps in a fresh ContentManager and
     * drops the chapter popup.
     */
    public void reloadBook() {
        onLoadStart();

        // FIRST_LOAD makes onContentLoaded open the saved page from the read record and start the
        // banner, instead of page 0.
        changePageEvent = ChangePageEvent.FIRST_LOAD;
        userInfo = DeviceInfo.userInfo;
        userInfo.setCurReadBook(bookId, srcInfo);
        
        // Cancels the old manager's pending loads before it is replaced, so its results are not
        // delivered to this activity alongside the new manager's.
        if (contentManager != null) {
            contentManager.cancelAllLoads();
        }
        contentManager = new ContentManager(this);

        contentManager.setListener(this);
        // An existing source dialog still points at the previous manager; a source picked there
        // must now reach the new one.
        if (sourceDialog != null) {
            sourceDialog.setListener(contentManager);
        }
        contentManager.loadBook(bookId, srcInfo);
        // The popup's select and jump listeners are bound to the old manager, so it is dismissed
        // and nulled; ensureMenuPopup builds a new one on demand.
        if (menuPopup != null) {
            menuPopup.dismiss();
        }
        menuPopup = null;
    }

    public ContentManager getManager() {
        return contentManager;
    }

    /**
     * Lazily builds the full-screen chapter list popup over rootView. It wires chapter selection
     * and jumps to whichever manager is current at build time.
     */
    public final void ensureMenuPopup() {
        if (menuPopup != null) {
            return;
        }
        menuPopup = new ChapterListPopupWindow(this, rootView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        menuPopup.setSelectListener(contentManager);
        menuPopup.setJumpListener(contentManager);
    }

    /**
     * Builds the view shown when a chapter fails to load. Its refresh button retries through
     * reloadChapter, its change-source button reaches onClick as button_error_changesource, and
     * its back button finishes the activity.
     */
    public final void initErrorView() {
        errorView = new ErrorContentView(this);
        errorView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadChapter();
            }
        });
        errorView.setChangesourceButtonLisntener(this);
        errorView.setBackButtonLisntener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Any touch on the error view opens the reading menu and is consumed, so the reader
        // underneath gets no touch events while the error is shown.
        errorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showMenu();
                return true;
            }
        });
    }

    /**
     * Binds the layout's views. The right-hand drawer stays locked closed so it cannot be swiped
     * open; onAllChaptersLoaded opens it from code.
     */
    public final void initViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.layout_parent);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Unlocking while open lets the user swipe the drawer shut; once it closes it is locked
        // again, so the only way in remains openDrawer.
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        });
        
        rootView = (ViewGroup) findViewById(R.id.layout_content);
        container = (FrameLayout) findViewById(R.id.view_reader);

        bannerLayout = (BannerFrameLayout) findViewById(R.id.bannerContainer);
        bannerLayout.setBannerListenr(new BannerFrameLayout.BannerListener() {

            // Ads are allowed only after a chapter has been laid out in the reader view.
            @Override
            public boolean canShowAd() {
                return readerView != null && readerView.getCurChapter() != null;
            }

            @Override
            public void onAdStateChanged() {
                // The reader view re-lays itself out whenever the banner changes state.
                readerView.relayout();
            }

        });

        endPage = (EndPage) findViewById(R.id.end_page);

        readMenu = new ContentToolbarDialog(this);
        sourceDialog = null;

        // menuPopup is still null on first setup, so this returns at once; the same call is reused
        // from applyConfiguration.
        adjustMenuPopupHeight();
    }

    public DBBookMark findCurrentBookmark() {
        if (readerView.getCurChapter() == null || bookId == null) {
            return null;
        }
        ChapterPageFactory.TextLine[] lines = readerView.getCurChapter().lines;
        ChapterPageFactory.Page page = readerView.getCurChapter().pages.get(readerView.getCurPageIdx());
        int startOffset = lines[page.startLine].startOffset;
        int endOffset = lines[page.endLine - 1].endOffset;
        List<DBBookMark> books = BookshelfManager.getInstance().getBookMarks(bookId);
        for (DBBookMark b : books) {
            if (b.getStartOffset() >= startOffset && b.getStartOffset() < endOffset
                    && b.getCidx() == contentManager.getChapterIndex()) {
                return b;
            }
        }
        return null;
    }

    
    /**
     * With no chapter list yet, the whole book is reloaded; otherwise only the current chapter is
     * fetched again.
     */
    public final void reloadChapter() {
        LogHelper.info(TAG2, "reloadChapterRequest()");
        Book.ChapterList clist = userInfo.getChapterList();
        if (clist == null) {
            contentManager.loadBook(bookId, srcInfo);
        } else {
            contentManager.loadCurrentChapter();
        }
    }

    /**
     * Resets the popup to full height. A popup already on screen is hidden and shown again without
     * animation so the new size takes effect right away.
     */
    public final void adjustMenuPopupHeight() {
        ChapterListPopupWindow popup = menuPopup;
        if (popup == null) {
            return;
        }
        popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        if (popup.isShowing()) {
            popup.hidePopup(false);
            popup.showAnimated(false);
        }
    }

    @Override
    public void initContent() {
        // Sets the layout, binds the views, routes menu requests back to this activity and takes
        // the shared page factory with title mode off.
        setContentLayout(R.layout.activity_content, false);
        initViews();
        setMenuRequestListener((OnMenuRequestListener) this);
        chapterPageFactory = ChapterPageFactory.getInstance();
        chapterPageFactory.setTitleMode(false);
    }

    @Override
    public void nextPage() {
        LogHelper.debug(TAG2, "nextPage()");
        changePageEvent = ChangePageEvent.GO_TO_NEXT_PAGE;
        // Auto mode stops only when the view cannot turn within the chapter and hasNextChapter
        // returns false.
        if (!readerView.turnToNextPage() && !contentManager.hasNextChapter()) {
            stopAutoMode();
        }
    }

    @Override
    public void prevPage() {
        LogHelper.debug(TAG2, "prePage()");
        changePageEvent = ChangePageEvent.GO_TO_LAST_PAGE;
        if (readerView.turnToPrevPage()) {
            return;
        } else {
            // Reached only when the view is already on the chapter's first page.
            contentManager.hasPreviousChapter();
        }
    }

    public void showMenu() {
        if (readMenu != null) {
            readMenu.show();
        }
    }

    public final void showSettingsMenu() {
        if (readMenu != null) {
            readMenu.showToolbarContent();
        }
    }

    /**
     * Opens the source list dialog, creating it on first use with the current manager as listener.
     * srcIndex is passed straight to loadSources; onClick passes -1.
     */
    public void showSourceList(int srcIndex) {
        if (sourceDialog == null) {
            sourceDialog = new SourceListDialog(this);
            sourceDialog.setListener(contentManager);
        }
        // Stays empty when the book has no meta; otherwise it is the meta's sid.
        String lastSiteChn = "";
        if (userInfo.getBookMeta() != null) {
            lastSiteChn = userInfo.getBookMeta().getSid();
        }
        Book.ChapterMeta meta = contentManager.getCurrentChapter();
        // With no current chapter, an empty ChapterMeta is passed so loadSources always gets a
        // non-null chapter.
        if (meta == null) {
            meta = new Book.ChapterMeta();
        }

        sourceDialog.loadSources(userInfo.mCurBookId, userInfo.mCurSrcInfo, lastSiteChn, meta, srcIndex);
        // In this class loadContent only hides the toolbar menu, so the dialog is not left under
        // it.
        loadContent();
    }

    /**
     * Toggles a bookmark on the visible page: an existing one is removed, otherwise a new one is
     * added. The new bookmark needs a book id, a titled current chapter and laid-out text.
     */
    public void addOrRemoveBookmark() {
        DBBookMark mark = findCurrentBookmark();
        if (mark != null) {
            BookshelfManager.getInstance().removeBookMark(mark);
            showMessage(getString(R.string.message_imported_deleted));
            return;
        }
        if (StringUtils.isEmpty(bookId) || contentManager.getCurrentChapter() == null
                || StringUtils.isEmpty(contentManager.getCurrentChapter().title)) {
            return;
        }
        ChapterPageFactory.ChapterLayout curChapter = readerView.getCurChapter();
        if (curChapter == null || curChapter.text == null) {
            return;
        }
        ChapterPageFactory.Page p = curChapter.getPage(readerView.getCurPageIdx());
        ChapterPageFactory.TextLine[] lines = curChapter.lines;
        int startOffset = lines[p.startLine].startOffset;
        int endOffset = lines[Math.min(p.endLine - 1, p.startLine + 2)].endOffset;
        String content = curChapter.text.subSequence(startOffset, endOffset).toString().trim();
        // book progress: position inside the chapter plus the chapter index, divided by the chapter count
        double totalCnt = lines[lines.length - 1].endOffset - lines[0].startOffset;
        // Example: a chapter spanning offsets 0 to 1000, a page start of 250, chapter index 4 and
        // 10 chapters give (0.25 + 4) / 10 = 0.425.
        double progress = (startOffset - lines[0].startOffset) / totalCnt + contentManager.getChapterIndex();
        progress = progress / contentManager.getChapterList().size();

        addBookmark(startOffset, content, progress);
        // the first added bookmark gets a longer hint once
        if (DisposableRes.getInstance().canShow(3)) {
            DisposableRes.getInstance().markSeen(3);
            showMessage(getString(R.string.message_bookmark_added_first_time));
        } else {
            showMessage(getString(R.string.message_bookmark_added));
        }
    }

    /**
     * Flips the night theme, hides the menu and applies the resulting theme at once through
     * onThemeChanged.
     */
    public final void toggleNightMode() {
        ReadSetting.getInstance().setNightTheme(!ReadSetting.getInstance().isNightTheme());
        loadContent();
        onThemeChanged(ThemeManager.getInstance().getCurrentTheme());
    }

    @Override
    public void onClick(View view) {
        LogHelper.info(TAG2, "onClick()");
        switch (view.getId()) {
            // The event is set so the list popup can jump to a chapter; the popup is built only if
            // needed and shown over the content.
            case R.id.button_chapter_list:
                loadContent();
                changePageEvent = ChangePageEvent.GO_TO_CHAPTER_LIST;
                ensureMenuPopup();
                menuPopup.showPopup();
                break;
            case R.id.button_pre_chapter:
                changePageEvent = ChangePageEvent.GO_TO_LAST_CHAPTER;
                // Both chapter buttons set the event first so the loaded chapter opens with the
                // right turn type, then refresh the chapter progress in the menu.
                contentManager.hasPreviousChapter();
                if (readMenu != null) {
                    readMenu.updateChapterProgress();
                }

                break;
            case R.id.button_next_chapter:
                changePageEvent = ChangePageEvent.GO_TO_NEXT_CHAPTER;
                contentManager.hasNextChapter();
                if (readMenu != null) {
                    readMenu.updateChapterProgress();
                }

                break;
            case R.id.button_dec_font:
                adjustFontSize(false);
                break;
            case R.id.button_inc_font:
                adjustFontSize(true);
                break;
            case R.id.button_dec_spacing_multi:
                adjustPadding(false);
                break;
            case R.id.button_inc_spacing_multi:
                adjustPadding(true);
                break;
            // A selected button means system brightness is in use. Deselecting re-applies the
            // stored reader brightness, and selecting hands the screen back to the system level.
            case R.id.button_system_brightness:
                if (view.isSelected()) {
                    view.setSelected(false);
                    int brightnessValue = ReadSetting.getInstance().getBrightness();
                    ReadSetting.getInstance().setSystemBrightness(false);
                    AppUtil.setScreenBrightness(this, brightnessValue);
                } else {
                    view.setSelected(true);
                    ReadSetting.getInstance().setSystemBrightness(true);
                    AppUtil.resetScreenBrightness(this);
                }
                break;
            case R.id.button_mode:
                toggleNightMode();
                break;
            case R.id.btn_download:
                showCacheHint(null);
                break;
            case R.id.button_setting:
                showSettingsMenu();
                break;
            case R.id.button_font_setting:
                // The menu is hidden after the settings screens are started, so it is not left
                // open on return.
                openActivity(new Intent(this, FontSettingActivity.class));
                loadContent();
                break;
            case R.id.button_read_setting:
                openActivity(new Intent(this, SettingActivity.class));
                loadContent();
                break;
            // Both change-source buttons mark the event so the chapter loaded from the new source
            // opens at the saved page; -1 is the index passed to the dialog.
            case R.id.button_change_source:
            case R.id.button_error_changesource:
                changePageEvent = ChangePageEvent.GO_TO_ANOTHER_SOURCE;
                showSourceList(-1);
                break;
            case R.id.button_download_after:
                downloadChapterList(false);
                break;
            case R.id.button_download_all:
                downloadChapterList(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the book identity from the intent extras written by launchContent or
        // launchContentFromWeb, records the book as last read and starts loading. fromweb defaults
        // to false.
        super.onCreate(savedInstanceState);
        LogHelper.info(TAG2, "onCreate()");
        
        bookId = getIntent().getStringExtra("id");
        srcInfo = getIntent().getStringExtra("srcinfo");
        fromUrl = getIntent().getStringExtra("fromurl");
        fromWeb = getIntent().getBooleanExtra("fromweb", false);
        ReadSetting.getInstance().addLastReadBook(bookId);

        reloadBook();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // contentManager is always set by the reloadBook call in onCreate. The receiver is
        // unregistered only if showDownloadProgress registered it.
        contentManager.cancelAllLoads();
        if (readMenu != null) {
            readMenu.dismissAndRelease();
        }
        if (menuPopup != null) {
            menuPopup.dismiss();
        }
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }

        if (endPage != null) {
            endPage.cancelTasks();
        }
        if (sourceDialog != null) {
            sourceDialog.releaseSearch();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        LogHelper.info(TAG2, "onKeyDown");
        // Every key press resets the screen-off timer. The menu key opens the reading menu, logs a
        // tracking event and is consumed; other keys go to the base class.
        resetScreenOffTimer();

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu();
            trackEvent("yuedu009", "frommenu", 1);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent replaces the stored one so later getIntent calls see it. Only an intent
        // that carries an id reloads the reader with its source and web flags.
        super.onNewIntent(intent);
        setIntent(intent);

        bookId = intent.getStringExtra("id");
        if (bookId == null) {
            return;
        }
        srcInfo = intent.getStringExtra("srcinfo");
        fromUrl = intent.getStringExtra("fromurl");
        fromWeb = intent.getBooleanExtra("fromweb", false);

        ReadSetting.getInstance().addLastReadBook(bookId);

        reloadBook();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Dragging the chapter bar only previews: it toasts the chapter title and a 1-based
        // position, e.g. progress 0 of 120 shows 1/120; the chapter is loaded in
        // onStopTrackingTouch.
        switch (seekBar.getId()) {
            case R.id.button_chapter_seekbar:
                if (fromUser) {
                    Book.ChapterList clist = DeviceInfo.userInfo.getChapterList();
                    if (clist != null && progress >= 0 && progress < clist.size()) {
                        ToastHelper.showToast(this, clist.getChapter(progress).title, progress + 1 + "/"
                                + clist.size());
                    }
                }
                break;
            case R.id.seek_bar_brightness:
                // Every brightness change restarts the menu's dim restore. A user move also
                // deselects system brightness, applies the value and stores it.
                readMenu.scheduleDimRestore();
                if (fromUser) {
                    readMenu.setSystemBrightnessSelected(false);
                    AppUtil.setScreenBrightness(this, progress);
                    ReadSetting.getInstance().setBrightness(progress);
                }
                break;
            default:
                break;
        }
    }

    @Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the keys written by onSaveInstanceState. If the global user info was lost, it
		// is rebuilt for the saved book before the local snapshot is taken from it.
		super.onRestoreInstanceState(savedInstanceState);

		bookId = savedInstanceState.getString("id");
		srcInfo = savedInstanceState.getString("srcinfo");
		fromUrl = savedInstanceState.getString("fromurl");
		fromWeb = savedInstanceState.getBoolean("fromweb", false);

		if (bookId != null && srcInfo != null) {
		    if (DeviceInfo.userInfo == null) {
	            DeviceInfo.userInfo = new UserInfo();
	            DeviceInfo.userInfo.setCurReadBook(bookId, srcInfo);
	        }
	        
			if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
			// A visible end page is re-wired to the manager, and its data is reloaded only when
			// the drawer holding it is open.
			if (endPage != null && endPage.getVisibility() == View.VISIBLE) {
				endPage.setOnChapterSourceChangedListener(contentManager);
				if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
					endPage.loadData();
				}
			}
			userInfo = DeviceInfo.userInfo;
		}
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys as the intent extras so both entry paths share one set of names.
        outState.putString("id", bookId);
        outState.putString("srcinfo", srcInfo);
        outState.putString("fromurl", fromUrl);
        outState.putBoolean("fromweb", fromWeb);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.button_chapter_seekbar:
                // The chapter is loaded only once the finger lifts, at the bar's final position,
                // and the preview toast is cancelled.
                contentManager.loadChapter(seekBar.getProgress());
                ToastHelper.cancelToast();
                break;
        }
    }

    @Override
    public void onReaderIdle() {
        drawerLayout.closeDrawers();
    }

    @Override
    public void loadContent() {
        if (readMenu != null) {
            readMenu.hide();
        }
    }

    /**
     * Starts the reader for a book and source. Activities start it with the app's transition;
     * other contexts must add FLAG_ACTIVITY_NEW_TASK, as Android requires when starting an
     * activity outside an activity.
     */
    public static void launchContent(Context context, String bookId, String srcInfo) {
        Intent intent = new Intent(context, ContentActivity.class);
        intent.putExtra("id", bookId);
        intent.putExtra("srcinfo", srcInfo);
        if (context instanceof Activity) {
            AppUtil.startActivityWithAnimation((Activity) context, intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Same as launchContent, but also passes the source URL and web flag that onContentLoaded and
     * exitActivity act on.
     */
    public static void launchContentFromWeb(Context context, String bookId, String srcInfo, String fromUrl, boolean fromWeb) {
        Intent intent = new Intent(context, ContentActivity.class);
        intent.putExtra("id", bookId);
        intent.putExtra("srcinfo", srcInfo);
        intent.putExtra("fromurl", fromUrl);
        intent.putExtra("fromweb", fromWeb);
        if (context instanceof Activity) {
            AppUtil.startActivityWithAnimation((Activity) context, intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * When all chapters are loaded, the end page is bound to the manager for source changes, the
     * right drawer is opened from code and its data is loaded.
     */
    @Override
    public void onAllChaptersLoaded() {
        endPage.setOnChapterSourceChangedListener(contentManager);
        drawerLayout.openDrawer(Gravity.RIGHT);
        endPage.loadData();
    }

    /**
     * A showing chapter popup is replaced by a freshly built one and shown again; a hidden one is
     * dropped and rebuilt lazily. Returns true after the base handling.
     */
    @Override
    public boolean onThemeChanged(ThemeManager.Theme currentTheme) {
        super.onThemeChanged(currentTheme);
        if (menuPopup != null) {
            if (menuPopup.isShowing()) {
                menuPopup.dismiss();
                menuPopup = null;
                ensureMenuPopup();
                menuPopup.showPopup();
            } else {
                menuPopup = null;
            }
        }

        loadingDialog = null;
        return true;

    }

    /**
     * If a cache job exists for this book, it runs through the network check and then shows that
     * job's progress. Otherwise it opens the prepare-download view with the given message, which
     * may be swapped for a new-chapter count.
     */
    public  void showCacheHint(String message) {
        if (CacheManager.getInstance().hasCacheJob(bookId)) {
            final CacheJob job = CacheManager.getInstance().findJob(this.bookId);
            if (job != null) {
                CacheManager.getInstance().checkNetAndRun(this, (DBCacheJob) job, new CacheManager.BooleanCallback() {
                    @Override
                    public void onResult(boolean netOK) {
                        showDownloadProgress(job.getProgress(), job.getStatus());
                    }
                });
            }
        } else {
            DBReadRecord record = userInfo.getReadRecord();
            // The new-chapter hint is computed only when isBookCached returns true and the record
            // has a cache start of 0 or more.
            if (BookshelfManager.getInstance().isBookCached(bookId) && record.getCachedStart() >= 0) {
                // In local mode the in-memory book info is compared; otherwise the cached info
                // from BookCacheManager is used. Both branches apply the same check.
                if (userInfo.getReadRecord().isLocalMode()) {
                    Book.BookInfo info = userInfo.getBookInfo();
                    if (info != null && !userInfo.isChapterListMatchNewest()) {
                        int cnt = info.mChapterList.size();
                        int siteChn = info.mBookMeta.getSiteChn();
                        // Example: a site count of 120 against 100 listed chapters gives a message
                        // reporting 20 new chapters; equal or smaller counts keep the caller's
                        // message.
                        if (siteChn > cnt) {
                            message = "有" + (siteChn - cnt) + "章更新";
                        }
                    }
                } else {
                    Book.BookInfo info = BookCacheManager.getInstance().getBookInfo(bookId, srcInfo, false);
                    if (info != null && !userInfo.isChapterListMatchNewest()) {
                        int cnt = info.mChapterList.size();
                        int siteChn = info.mBookMeta.getSiteChn();
                        if (siteChn > cnt) {
                            message = "有" + (siteChn - cnt) + "章更新";
                        }
                    }
                }
            }

            readMenu.showPrepareDownloading(message);
        }
    }
    
    @Override
    public boolean onMenuRequest(MenuPannelType type) {
        switch (type) {
            case Menu:
                showMenu();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isMenuInterceptable() {
        // With no key handler, the menu is never intercepted.
        if (keyHandler == null) {
            return false;
        } else {
            return keyHandler.isInterceptable(this);
        }
    }

    /**
     * Picks the turn type from the pending event: a backward page turn animates as PRE_PAGE, a
     * forward one as NEXT_PAGE, and every other event as a plain jump.
     */
    public void jumpToPage(int pageIndex) {
        ReaderView.EventType type = ReaderView.EventType.JUMP_PAGE;
        if (changePageEvent == ChangePageEvent.GO_TO_LAST_PAGE) {
            type = ReaderView.EventType.PRE_PAGE;
        } else if (changePageEvent == ChangePageEvent.GO_TO_NEXT_PAGE) {
            type = ReaderView.EventType.NEXT_PAGE;
        }
        readerView.goToPage(pageIndex, type);
    }

    /**
     * Starts caching the book, from chapter 0 when preBook is true or from the current chapter
     * otherwise. For a book already cached, it first fetches the newest chapter list and decides
     * in the callback.
     */
    public final void downloadChapterList(final boolean preBook) {
        if (StringUtils.isEmpty(this.bookId)) {
            return;
        }

        // When isBookCached returns false, caching starts directly without refreshing the chapter
        // list.
        if (!BookshelfManager.getInstance().isBookCached(this.bookId)) {
            startCache(preBook);
            return;

        }

        Book.BookInfo info = null;
        if (userInfo.getReadRecord().isLocalMode()) {
            info = userInfo.getBookInfo();
        } else {
            info = BookCacheManager.getInstance().getBookInfo(bookId, srcInfo, false);
        }

        // True when there is no usable local list (no info, an empty list or no last chapter
        // index); the callback then caches the whole book from the start whatever preBook says.
        final boolean preChapter = info == null || info.isChapterListEmpty()
                || StringUtils.isEmpty(info.mChapterList.getLastChapterIndex());
        BookCacheManager.LoadCallback<Book.BookInfo> callback = new BookCacheManager.LoadCallback<Book.BookInfo>() {

            @Override
            public void onSuccess(Book.BookInfo info, boolean fromCache, int tag) {
                hideLoading();
                if (info == null || info.mChapterList == null) {
                    showMessage("获取最新目录失败，请稍后重试");
                    return;
                }

                // Caching goes ahead directly when the list holds only the newest chapters, when
                // the whole book was asked for, or when there was no usable list; otherwise the
                // user is asked whether to re-cache.
                if (info.mChapterList.isOnlyNewest() || preBook || preChapter) {
                    if (preChapter) {
                        LogHelper.debug(TAG2, "can't split chapter but is first!");
                        cacheBook(info, true);
                    } else {
                        LogHelper.debug(TAG2, "split success");
                        cacheBook(info, preBook);
                    }
                } else {
                    showRecacheDialog(info);
                }
            }

            @Override
            public void onFailure(int retCode) {
                hideLoading();
                showMessage("获取最新目录失败，请稍后重试");
            }
        };

        // The loading indicator is shown before the request, and both callbacks hide it.
        onLoadStart();
        showProgress("正在获取最新目录");
        BookCacheManager.getInstance().loadRecordBookInfoAsync(this.srcInfo, userInfo.getReadRecord(),
                userInfo.getBookInfo(), callback);
    }

    /**
     * Saves the fetched chapter list under the book's id, resets the record's cache status to 0
     * and then starts the download.
     */
    public final void cacheBook(Book.BookInfo info, boolean preBook) {
        BookCacheManager.getInstance().saveChapterList(info.mBookMeta.getId(), info.mChapterList);
        userInfo.getReadRecord().updateCacheStatus(0);
        startCache(preBook);
    }

    /**
     * Needs book meta; without it nothing starts. Downloads run from index 0 or the current
     * chapter, up to the meta's site chapter count, and report through showDownloadProgress.
     */
    public final void startCache(boolean preBook) {
        DBBookMeta meta = userInfo.getBookMeta();
        if (meta == null) {
            return;
        }
        int cacheIndex = preBook ? 0 : contentManager.getChapterIndex();

        CacheManager.getInstance().downloadWithNetCheck(this, this.bookId, this.srcInfo, cacheIndex,
                meta.getSiteChn(), new CacheManager.ProgressListener() {
                    @Override
                    public void onProgress(int progress, CacheJob.Status status) {
                        showDownloadProgress(progress, status);
                    }

                });
    }

	/**
	 * Shows the download view with the given progress. On the first call it also registers a
	 * receiver that follows broadcasts for this book only.
	 */
	public final void showDownloadProgress(int progress, CacheJob.Status status) {
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadReceiver() {
                @Override
                public boolean accepts(String bids) {
                    // Broadcasts with an empty id, or for another book, are ignored.
                    if (StringUtils.isEmpty(bids)) {
                        return false;
                    }
                    return bids.equals(bookId);
                }

                @Override
                public void onDownloadProgress(String bid, int progress) {
                    readMenu.updateDownloadProgress(progress, CacheJob.Status.RUNNING);
                }

                @Override
                    public void onDownloadFinish(String bookId, boolean finished, CacheJob.Status status) {
                    readMenu.hideIfDownloadingShown();
                    // A finished download sets the bar to 100 and calls reloadBook, so the reader
                    // reopens on the downloaded copy; a failed one only shows an error.
                    if (finished) {
                        readMenu.updateDownloadProgress(100, CacheJob.Status.RUNNING);
                        showMessage(getString(R.string.download_book_finished_then_in_local_mode));
                        reloadBook();
                    } else {
                        showMessage(getString(R.string.download_book_failed));
                    }
                }
            };
            registerReceiver(downloadReceiver, DownloadReceiver.getIntentFilter());
        }
        readMenu.showDownloadingView();
        readMenu.updateDownloadProgress(progress, status);
    }

    /**
     * Asks how to re-cache: the confirm button caches the whole book from chapter 0, the neutral
     * button caches from the current chapter, and cancel does nothing.
     */
    public final void showRecacheDialog(final Book.BookInfo info) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(getString(R.string.alert_title));
        dialog.setMessage(getString(R.string.need_to_recache));
        dialog.setConfirmButton(R.string.recache_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cacheBook(info, true);
            }
        });
        dialog.setNeutralButton(R.string.goforward, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cacheBook(info, false);
            }
        });
        dialog.setCancelButtonText(getString(R.string.cancel), null);
        dialog.show();
    }

    @Override
    public void onCheckedChanged2(IRadioGroup group, int checkedId) {
        ReadSetting.ColorMode oldMore = ReadSetting.getInstance().getColorMode();
        // Any id not listed below leaves the mode at CLASSIC.
        ReadSetting.ColorMode newMode = ReadSetting.ColorMode.CLASSIC;
        switch (checkedId) {
            case R.id.read_mode_classic:
                newMode = ReadSetting.ColorMode.CLASSIC;
                break;
            case R.id.read_mode_moonlight:
                newMode = ReadSetting.ColorMode.MOONLIGHT;
                break;
            case R.id.read_mode_ink:
                newMode = ReadSetting.ColorMode.INK;
                break;
            case R.id.read_mode_sheepskin:
                newMode = ReadSetting.ColorMode.SHEEPSKIN;
                break;
            case R.id.read_mode_hotpink:
                newMode = ReadSetting.ColorMode.HOTPINK;
                break;
            case R.id.read_mode_pink:
                newMode = ReadSetting.ColorMode.PINK;
                break;
            case R.id.read_mode_soft:
                newMode = ReadSetting.ColorMode.SOFT;
                break;
            case R.id.read_mode_clean:
                newMode = ReadSetting.ColorMode.CLEAN;
                break;
            case R.id.read_mode_grassgreen:
                newMode = ReadSetting.ColorMode.GRASSGREEN;
                break;
            case R.id.read_mode_safe_eye:
                newMode = ReadSetting.ColorMode.SAFE_EYE;
                break;
            case R.id.read_mode_pale:
                newMode = ReadSetting.ColorMode.PALE;
                break;
            case R.id.read_mode_yellow:
                newMode = ReadSetting.ColorMode.YELLOW;
                break;
            case R.id.read_mode_brown:
                newMode = ReadSetting.ColorMode.BROWN;
                break;
            case R.id.read_mode_light:
                newMode = ReadSetting.ColorMode.LIGHT;
                break;
            case R.id.read_mode_lattice:
                newMode = ReadSetting.ColorMode.LATTICE;
                break;
            default:
                break;
        }

        // Picking a colour while the night theme is on always applies, even the same mode, and
        // toggleNightMode then turns night off. In day mode an unchanged pick does nothing.
        if (newMode != oldMore || ReadSetting.getInstance().isNightTheme()) {
            ReadSetting.getInstance().setColorMode(newMode);
            if (ReadSetting.getInstance().isNightTheme()) {
                toggleNightMode();
            } else {
                readMenu.scheduleDimRestore();
                readerView.refreshView();
            }
        }
    }

    @Override
    public void onChapterListLoaded(Book.ChapterList chapterList) {
        // The menu's point indicator appears only in local mode when the site has more than 50
        // chapters beyond the loaded list. Example: 100 loaded against a site count of 151 shows
        // it; 150 does not.
        if (chapterList == null || !userInfo.getReadRecord().isLocalMode()) {
            readMenu.setPointIndicatorShown(false);
        } else {
            DBBookMeta meta = userInfo.getBookMeta();
            if (meta != null && chapterList.size() + 50 < meta.getSiteChn()) {
                readMenu.setPointIndicatorShown(true);
            } else {
                readMenu.setPointIndicatorShown(false);
            }
        }

    }

    @Override
    public void applyConfiguration(Configuration config) {
        // On a configuration change only the chapter popup height is re-applied.
        adjustMenuPopupHeight();
    }


    @Override
    public void onContentLoaded(Book.ChapterContent iChapter, int flag) {
        hideLoading();
        Book.ChapterContent chapter = iChapter;
        if (chapter == null) {
            // 1: network error, 4: client error, 2: server error, 8: rule error
            if (flag == 1 || flag == 4 || flag == 2 || flag == 8) {
                if (errorView == null) {
                    initErrorView();
                }
                errorView.setErrorMode(0);
                // The saved page is reset to 0 on other errors, but kept on a first load or a
                // source change, because those events read it back on the next successful load.
                if (changePageEvent != ChangePageEvent.FIRST_LOAD
                        && changePageEvent != ChangePageEvent.GO_TO_ANOTHER_SOURCE) {
                    contentManager.updateReadPage(0);
                }
                if (flag == 1) {
                    errorView.setText(getString(R.string.network_error_and_refresh));
                } else if (flag == 8) {
                    errorView.setText(getString(R.string.rule_error));
                } else if (flag == 4) {
                    errorView.setText(getString(R.string.client_error));
                } else {
                    errorView.setText(getString(R.string.server_error));
                }
                // Clearing the reader's chapter leaves the error view as the visible content.
                readerView.setChapter(null, contentManager.getChapterCount());
                return;
            }

            chapter = new Book.ChapterContent();
            chapter.mTitle = "";
            chapter.mContent = "";
        }

        if (errorView != null) {
            errorView.clearError();
        }
        ChapterPageFactory.ChapterLayout layout = chapterPageFactory.parseChapter2(chapter, contentManager.getChapterIndex());
        readerView.setChapter(layout, contentManager.getChapterCount());
        int pageIndex = 0;
        switch (changePageEvent) {
            case GO_TO_LAST_PAGE:
                pageIndex = readerView.getTotalPageNum() - 1;
                break;
            case GO_TO_BOOKMARK:
                if (pendingBookmark != null) {
                    pageIndex = findPageIndex(layout, pendingBookmark.getStartOffset());
                    pendingBookmark = null;
                }
                break;
            case FIRST_LOAD:
                // FIRST_LOAD has no break: it starts the banner and then falls through to open the
                // saved page, exactly as a source change does.
                bannerLayout.loadWhenReady();
            case GO_TO_ANOTHER_SOURCE:
                pageIndex = userInfo.getReadRecord().getPageIdx();
                break;
            default:
                break;
        }
        jumpToPage(pageIndex);

        // opened from a web page: refresh if it is the same source, otherwise offer to switch to it
        if (fromWeb && changePageEvent == ChangePageEvent.FIRST_LOAD && !hasHandledFromWeb
                && !StringUtils.isEmpty(fromUrl)) {
            DBBookMeta meta = userInfo.getBookMeta();
            if (meta != null) {
                if (fromUrl.equals(meta.getSid())) {
                    if (!userInfo.getReadRecord().isLocalMode()) {
                        contentManager.refreshChapterList(false);
                    }
                } else if (!sourceNoticeShown) {
                    final String url = fromUrl;
                    showConfirmDialog(getString(R.string.change_source_notice_fromweb, AppUtil.truncate(url, 40)),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (contentManager != null) {
                                        contentManager.onSourceChanged(url);
                                    }
                                }
                            });
                    sourceNoticeShown = true;
                }
            }

            // Clearing fromUrl and setting the flag keeps this block from running on later loads.
            fromUrl = null;
            hasHandledFromWeb = true;
        }

        // The key handler checks the network only after a forward page turn has moved into a newly
        // loaded chapter.
        if (changePageEvent == ChangePageEvent.GO_TO_NEXT_PAGE) {
            keyHandler.checkNetwork(this, bannerLayout.getNetAvailable());
        }
    }

    @Override
    public void onBookmarkChanged(DBBookMark bookMark) {
        if (bookMark.getCidx() == contentManager.getChapterIndex()) {
            jumpToPage(findPageIndex(readerView.getCurChapter(), bookMark.getStartOffset()));
            return;
        }
        changePageEvent = ChangePageEvent.GO_TO_BOOKMARK;
        pendingBookmark = bookMark;
        contentManager.loadChapter(bookMark.getCidx());
    }

    public final int findPageIndex(ChapterPageFactory.ChapterLayout layout, long startOffset) {
        if (layout == null || layout.lines == null || layout.pages == null) {
            return 0;
        }
        int index = 0;
        for (int i = 0; i < layout.lines.length; ++i) {
            if (startOffset >= layout.lines[i].startOffset && startOffset < layout.lines[i].endOffset) {

                index = i;
                break;
            }
        }

        for (int i = 0; i < layout.pages.size(); ++i) {
            if (index >= layout.pages.get(i).startLine && index < layout.pages.get(i).endLine) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The bookmark title comes from the current chapter; the title argument is stored as the
     * excerpt content. It is time-stamped now and passed to BookshelfManager.
     */
    public final void addBookmark(int startOffset, String title, double progress) {
        DBBookMark mark = new DBBookMark();
        mark.setBid(bookId);
        mark.setCidx(contentManager.getChapterIndex());
        mark.setTitle(contentManager.getCurrentChapter().title);
        mark.setStartOffset(startOffset);
        mark.setContent(title);
        mark.setAddtimestamp(new Date());
        mark.setProgress(progress);
        BookshelfManager.getInstance().addBookMark(mark);
    }

    @Override
    public void onPageChanged(int chapIdx, int pageIdx) {
        if (contentManager == null) {
            return;
        }
        if (chapIdx == contentManager.getChapterIndex()) {
            contentManager.updateReadPage(pageIdx);
        }
    }

    @Override
    public void onChapterChanged(Book.ChapterMeta meta) {
        // A chapter change shows loading and resets the reader view before the new content arrives
        // in onContentLoaded.
        onLoadStart();
        readerView.reset();
    }

    @Override
    public void onLoadStart() {
        showLoading();
    }

    @Override
    public void onLoadEnd() {
        hideLoading();
    }

    @Override
    public void showProgress(String message) {
        // With no loading dialog, the message is dropped.
        if (loadingDialog != null) {
            loadingDialog.setMessage(message);
        }
    }

    @Override
    public void exitActivity() {
        if (fromWeb) {
            final DBReadRecord record = userInfo.getReadRecord();
            if (record != null && !record.isOnBookshelf()) {
                BottomMessageDialog dialog = new BottomMessageDialog(this);
                dialog.setTitle(R.string.alert_title);
                dialog.setMessage("喜欢本书就加入书架吧!");
                dialog.setConfirmButton(R.string.system_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (BookshelfManager.getInstance().addToBookshelf(record.getId(), srcInfo)) {
                            Toast.makeText(getApplicationContext(), "已加入到书架", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.err_bookshelf_is_full),
                                    Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    }
                });
                dialog.setCancelButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                dialog.show();
                return;
            }
        }
        finish();
    }
}
