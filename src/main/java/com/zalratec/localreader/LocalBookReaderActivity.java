/*
 * Shows a locally stored plain-text book in the reader view and routes chapter, page, bookmark,
 * brightness and color controls to it. An intent is first resolved to a book id, either from an id
 * extra, a file path extra or a VIEW uri to a .txt file. openBook then creates a LocalBookManager
 * that loads the book asynchronously and calls back into onChapterListLoaded and onContentLoaded.
 * Chapter splitting runs in a LocalBookImporter whose callbacks make the manager reload its data.
 * The shared changePageEvent field records why content is being loaded, so onContentLoaded can
 * choose the page to land on, and onPageChanged saves the position with a whole-book progress
 * fraction.
 */
package com.zalratec.localreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.zalratec.activity.FontSettingActivity;
import com.zalratec.activity.SettingActivity;
import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.control.ContentManager;
import com.zalratec.control.ThemeManager;
import com.zalratec.localreader.modal.DBLocalBook;
import com.zalratec.localreader.modal.DBLocalBookChapter;
import com.zalratec.localreader.modal.DBLocalBookMark;
import com.zalratec.modal.Book;
import com.zalratec.setting.ReadSetting;
import com.zalratec.utils.ChapterPageFactory;
import com.zalratec.view.IRadioGroup;
import com.zalratec.view.ReaderView;
import com.zalratec.widget.BannerFrameLayout;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.log.LogHelper;
import app.common.permission.UriPathResolver;
import app.chapter.ChapterBookmarkPopup;
import app.chapter.LocalBookDao;
import app.chapter.LocalBookImporter;
import app.chapter.LocalBookManager;
import app.chapter.ReaderToolbarDialog;
import app.dialog.LoadingDialog;
import app.download.DisposableRes;
import app.reader.ui.ToastHelper;
import app.util.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the reader view's page controller and as the listener for the menu, seek bars,
 * color-mode radio group, chapter/bookmark popup and content manager, so each user action and load
 * result comes back to this activity.
 */
public class LocalBookReaderActivity extends BaseReadViewActivity
        implements View.OnClickListener, ReaderView.PageController,
        IRadioGroup.OnRadioCheckedListener,
        SeekBar.OnSeekBarChangeListener,
        ChapterBookmarkPopup.ItemSelectListener,
        ContentManager.ReaderCallback,
        BaseReadViewActivity.OnMenuRequestListener {

    /**
     * Used as the log tag for every log call in this class.
     */
    public static final String CLASS_NAME = LocalBookReaderActivity.class.getName();
    /**
     * Id of the book being read; -1 when an intent carried no id extra, and saved and restored
     * through the instance state bundle.
     */
    public int bookId;
    /**
     * Replaced by a new manager on each openBook call and null before the first one, which
     * onPageChanged checks.
     */
    public LocalBookManager bookController = null;
    public ReaderToolbarDialog menuPanel;
    /**
     * Bookmark in another chapter that should be shown once that chapter's content arrives;
     * onContentLoaded reads it only under GO_TO_BOOKMARK.
     */
    public DBLocalBookMark pendingBookmark;
    /**
     * The importer started most recently; onDestroy and the loading dialog's close button cancel
     * whichever one this field holds.
     */
    public LocalBookImporter bookImporter;
    /**
     * Created lazily by initChapterListPopup and set back to null on a theme change so that it is
     * rebuilt with the new theme.
     */
    public ChapterBookmarkPopup chapterListPopup;
    /**
     * Checked before the menu is opened from the menu key or from a touch request.
     */
    public boolean menuShowing = false;
    public Animation slideAnimation;
    /**
     * One callback shared by every importer started here; each progress event reloads the
     * manager's book data so the chapter list reflects the chapters split so far.
     */
    public LocalBookImporter.ChapterLoadCallback importListener = new LocalBookImporter.ChapterLoadCallback() {

        @Override
        public void onLoaded() {
            bookController.loadBookData();
        }

        @Override
        public void onFailure(String error) {
            // An empty error is ignored, and a message is shown only while a loading dialog
            // exists, which hides the dialog first.
            if (!TextUtils.isEmpty(error)) {
                if (loadingDialog != null) {
                    loadingDialog.hide();
                    showMessage(error);
                }
            }
        }

        @Override
        public void onBatchLoaded() {
            bookController.loadBookData();
        }

        @Override
        public void onInitialLoaded() {
            // The first batch of chapters is ready, so the book is reloaded and opened at the last
            // read position before the dialog is dismissed.
            bookController.loadBookData();
            bookController.openLastRead();

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // A fresh importer is started on the same book with the same listener; storing it in
            // bookImporter keeps onDestroy and the dialog's close button cancelling the one that
            // is now running.
            bookImporter = new LocalBookImporter();
            bookImporter.loadChapters(
                    bookController.getCurrentBook(), importListener);
        }

    };

	/**
	 * Binds the layout views and builds the menu panel; called from initContent before any book is
	 * opened.
	 */
	public final void initViews() {
		drawerLayout = (DrawerLayout) findViewById(R.id.layout_parent);
		// The drawer stays locked closed so it cannot be swiped open; onResume relocks it when it
		// is not open on the right.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		rootView = (ViewGroup) findViewById(R.id.layout_content);

		container = (FrameLayout) findViewById(R.id.view_reader);
		bannerLayout = (BannerFrameLayout) findViewById(R.id.bannerContainer);
		bannerLayout.setBannerListenr(new BannerFrameLayout.BannerListener() {

			@Override
			public boolean canShowAd() {
				// Ads may show only after a chapter has been laid out in the reader view.
				return readerView != null && readerView.getCurChapter() != null;
			}

			@Override
			public void onAdStateChanged() {
				// A change in the ad's state relayouts the reader view's pages.
				readerView.relayout();
			}
		});

		menuPanel = new ReaderToolbarDialog(this);
		hideChapterPopup();

	}

	/**
	 * Idempotent; it needs rootView from initViews and the bookController from openBook, so it
	 * must run after both.
	 */
	public final void initChapterListPopup() {
		if (chapterListPopup != null) {
			return;
		}
		chapterListPopup = new ChapterBookmarkPopup(this, rootView, -1, -1,
				bookController);
		chapterListPopup.setItemListener(this);
	}
	
    public final void hideChapterPopup() {
        if (chapterListPopup != null) {
            // The height is reset to fill the parent, and a popup that is showing is dismissed and
            // shown again with show(false) instead of being left closed.
            chapterListPopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);

            if (chapterListPopup.isShowing()) {
                chapterListPopup.dismiss();

                chapterListPopup.show(false);
            }
        }
    }

    public final void initAnimation() {
        // Slides a view from one full height of itself below its place up to its place, over 300
        // ms.
        slideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideAnimation.setDuration(300);
    }

    @Override
    public void loadContent() {
        // Here loading content only closes the menu panel; the font, settings, chapter list and
        // night-mode actions call it for that.
        if (menuPanel != null) {
            menuPanel.hide();
        }
    }
    
    /**
     * Starts the reader for a book already in the database, passing its id as the "bookid" extra.
     */
    public static void openBookById(Context context, int bookId) {
        Intent intent = new Intent(context, LocalBookReaderActivity.class);
        intent.putExtra("bookid", bookId);

        if (context instanceof Activity) {
            AppUtil.startActivityWithAnimation((Activity) context, intent);
        } else {
            // A context that is not an activity has no task for the new activity to join, so it
            // must be started with FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Starts the reader for a file, passing its absolute path as the "filepath" extra; it is
     * launched the same way as openBookById.
     */
    public static void openBookByFile(Context context, File localFile) {
        Intent intent = new Intent(context, LocalBookReaderActivity.class);
        intent.putExtra("filepath", localFile.getAbsolutePath());

        if (context instanceof Activity) {
            AppUtil.startActivityWithAnimation((Activity) context, intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Returns true once bookId names a usable book: an intent with no action supplies either an id
     * or a file path, and an ACTION_VIEW intent supplies a uri. Every other action, missing data
     * and any exception thrown while resolving give false.
     */
    public final boolean loadBookFromIntent(Intent intent) {
        try {
            if (TextUtils.isEmpty(intent.getAction())) {
                // -1 is the default that marks an intent with no id extra, which sends control to
                // the file path branch.
                bookId = intent.getIntExtra("bookid", -1);
                String filepath = null;
                if (bookId >= 0) {
                    LocalBookDao dao = LocalBookDao.getInstance();
                    DBLocalBook book = dao.getBook(bookId);
                    // A stored book counts only if its file still exists; otherwise its record is
                    // deleted and the user is told the file is gone.
                    if (book != null && new File(book.getBookPath()).exists()) {
                        return true;
                    } else {
                        dao.deleteBook(book.getBid());//删除书籍操作
                        showMessage("<" + book.getBname() + ">" + getString(R.string.message_file_not_exists));
                        return false;
                    }
                } else {
                    filepath = intent.getStringExtra("filepath");
                    if (StringUtils.isEmpty(filepath)) {
                        return false;
                    }
                }

                if (filepath != null) {
                    final File localFile = new File(filepath);
                    // Only existing regular files whose lowercased name ends in ".txt" are
                    // accepted, so "Novel.TXT" opens but a folder or "Novel.epub" does not.
                    if (!localFile.isFile() || !localFile.getName().toLowerCase(Locale.CHINA).endsWith(".txt")) {
                        return false;
                    }

                    // The importer returns the existing record for this file or creates one, and
                    // that record's id becomes bookId.
                    DBLocalBook book = (new LocalBookImporter()).findOrCreateBook(localFile);
                    if (book != null) {
                        bookId = book.getBid();
                        return true;
                    }

                    return false;
                }
            } else if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                Uri uri = intent.getData();
                if (uri != null) {
                	String filePath;
                    // The uri is turned into a filesystem path; a null path falls through to the
                    // final false.
                    filePath = UriPathResolver.getPath(this, uri);
                    if (filePath != null) {
                        final File localFile = new File(filePath);
                        if (localFile.isFile() && localFile.getName().toLowerCase(Locale.CHINA).endsWith(".txt")) {
                            DBLocalBook book = (new LocalBookImporter()).findOrCreateBook(localFile);
                            if (book != null) {
                                bookId = book.getBid();
                                return true;
                            }

                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Exceptions are swallowed, so any failure during resolution ends here with the same
        // result as unusable input.
        return false;
    }

    public String getBookName() {
        // Returns an empty string until the manager has loaded a book.
        if (bookController.getCurrentBook() == null) {
            return "";
        } else {
            return bookController.getCurrentBook().getBname();
        }
    }

    public LocalBookManager getBookController() {
        return bookController;
    }

    /**
     * Returns how far through the whole book the end of the current page lies, from 0 to 1:
     * (chapter index + fraction of the chapter's text up to the page's end) / chapter count. For
     * chapter index 2 of 10, with the chapter's lines spanning offsets 0 to 1000 and the page
     * ending at 250, it gives (2 + 0.25) / 10 = 0.225. With no laid-out chapter or an empty
     * chapter list it returns 0.
     */
    public final double getReadProgress() {
        ChapterPageFactory.ChapterLayout curChapter = readerView.getCurChapter();
        if (curChapter == null) {
            return 0.0;
        }
        List<DBLocalBookChapter> chapters = bookController.getChapters();
        if (chapters == null || chapters.size() == 0) {
            return 0.0;
        }

        ChapterPageFactory.Page page = curChapter.getPage(readerView.getCurPageIdx());

        ChapterPageFactory.TextLine[] lines = curChapter.lines;
        double startPos = (double) lines[0].startOffset;
        // Page end lines are exclusive, so the page's last line is at endLine - 1.
        double pageEndPos = (double) lines[page.endLine - 1].endOffset;
        double chapterEndPos = (double) lines[lines.length - 1].endOffset;
        double progress = (double) bookController.getChapterIndex() +
                (pageEndPos - startPos) / (chapterEndPos - startPos);
        return progress / (double) chapters.size();
    }

    @Override
    public void onClick(View v) {
        LogHelper.info(CLASS_NAME, "onClick()");
        switch (v.getId()) {
            case R.id.btn_back_actionbar:
                finish();
                break;
            case R.id.button_pre_chapter:
                // The event is set before the chapter is requested, because onContentLoaded reads
                // it when the content arrives; chapter events land on page 0.
                changePageEvent = ChangePageEvent.GO_TO_LAST_CHAPTER;

                bookController.goPrevChapter();
                if (menuPanel != null) {
                    menuPanel.updateChapterSeekBar();
                }
                break;
            case R.id.button_next_chapter:
                changePageEvent = ChangePageEvent.GO_TO_NEXT_CHAPTER;

                bookController.goNextChapter();
                if (menuPanel != null) {
                    menuPanel.updateChapterSeekBar();
                }
                break;
            case R.id.btn_bookmark:
                toggleBookmark();
                break;
            case R.id.button_mode:
                toggleNightMode();
                break;
            case R.id.button_setting:
                showSettingsPanel();
                break;
            case R.id.button_chapter_list:
                // The chapter list opens only when the book's import status is 0; any other status
                // shows a not-done message.
                if (bookController.getCurrentBook().getImportStatus() == 0) {
                    loadContent();
                    changePageEvent = ChangePageEvent.GO_TO_CHAPTER_LIST;
                    initChapterListPopup();
                    chapterListPopup.showAtAnchor();
                } else {
                    showMessage(getString(R.string.message_handle_chapters_not_done));
                }
                break;

            case R.id.button_font_setting:
                openActivity(new Intent(
                        LocalBookReaderActivity.this, FontSettingActivity.class));

                loadContent();
                break;
            case R.id.button_read_setting:
                openActivity(new Intent(
                        LocalBookReaderActivity.this, SettingActivity.class));

                loadContent();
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
            case R.id.button_system_brightness:
                // The button's selected state mirrors the system-brightness setting: turning it
                // off applies the saved brightness, and turning it on hands the screen back to the
                // system level.
                if (v.isSelected()) {
                    v.setSelected(false);
                    ReadSetting.getInstance().setSystemBrightness(false);
                    AppUtil.setScreenBrightness(this, ReadSetting.getInstance().getBrightness());
                } else {
                    v.setSelected(true);
                    ReadSetting.getInstance().setSystemBrightness(true);
                    AppUtil.resetScreenBrightness(this);
                }
                break;
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.info(CLASS_NAME, "onCreate():" + this);
        super.onCreate(savedInstanceState);

        // An intent that cannot be resolved to a book shows an error and finishes the activity
        // without creating a manager.
        if (loadBookFromIntent(getIntent())) {

            openBook();

            
        } else {
            showMessage(getString(R.string.message_localbook_open_error));
            finish();
        }
    }
    
    /**
     * Shows the loading dialog, marks the load as FIRST_LOAD so that onContentLoaded restores the
     * saved page, and starts an asynchronous load of bookId with this activity as the listener. It
     * uses the dialog built in initContent, so it must run after initContent.
     */
    public void openBook() {
        loadingDialog.show();
        
        changePageEvent = ChangePageEvent.FIRST_LOAD;

        bookController = new LocalBookManager(this);

        bookController.setListener(this);

        bookController.loadBookAsync(bookId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the running import and closes the popup and menu panel along with the activity.
        if (bookImporter != null) {
            bookImporter.cancel();
        }

        if (chapterListPopup != null) {
            chapterListPopup.dismiss();
        }

        if (menuPanel != null) {
            menuPanel.dismissAndStopControllers();
        }
        
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
    	LogHelper.info(CLASS_NAME, "onKeyDown");
        // Any key press restarts the screen-off timer.
        resetScreenOffTimer();

        // The menu key opens the menu when it is not already flagged as showing, and the event is
        // consumed; other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_MENU && !menuShowing) {
            showMenu();
            trackEvent("yuedu009", "frommenu", 1);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A reused instance reopens with the new intent's book, and an intent that cannot be used
        // closes the activity.
        if (loadBookFromIntent(intent)) {
            super.onNewIntent(intent);

            openBook();
        } else {
            showMessage(getString(R.string.message_localbook_open_error));
            finish();
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.button_chapter_seekbar:
                // While the user drags, only a toast with the chapter title and position is shown,
                // e.g. progress 4 of 20 chapters shows "5/20"; the chapter itself loads in
                // onStopTrackingTouch. Out-of-range positions show nothing.
                if (fromUser) {
                    List<DBLocalBookChapter> chapters = bookController.getChapters();
                    if (chapters != null && (progress >= 0) && (progress < chapters.size())) {
                        ToastHelper.showToast(this,
                                chapters.get(progress).getTitle(),
                                (progress + 1) + "/" + chapters.size());
                    }
                }
                break;
            case R.id.seek_bar_brightness:
                // User changes to brightness are applied to the window and saved at once.
                if (fromUser) {
                    AppUtil.setScreenBrightness(this, progress);
                    ReadSetting.getInstance().setBrightness(progress);
                }
                break;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A bundle that lacks the key gives 0.
        bookId = savedInstanceState.getInt("bookid");
        if (bookId == -1) {
        }
    }

    @Override
    public void onResume() {
        // The drawer is relocked closed on resume unless it is open on the right side.
        if (drawerLayout != null &&
                !drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("bookid", bookId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.button_chapter_seekbar:
                // Releasing the chapter seek bar loads the chapter at its current position and
                // removes the toast left by dragging.
                bookController.loadChapterContent(seekBar.getProgress());

                ToastHelper.cancelToast();
                break;
            default:
                break;
        }
    }

    public final void showSettingsPanel() {
        if (menuPanel != null) {
            menuPanel.showContentBar();
        }
    }

    public void showMenu() {
        if (menuPanel != null) {
            menuPanel.show();
        }
    }

    @Override
    public void initContent() {
        setContentLayout(R.layout.activity_content, false);

        initViews();
        initAnimation();

        setMenuRequestListener(this);

        chapterPageFactory = ChapterPageFactory.getInstance();
        // Title mode is switched on in the shared page factory, which every chapter parsed here
        // then uses.
        chapterPageFactory.setTitleMode(true);
        loadingDialog = new LoadingDialog(this);
    }

    public final int findPageIndexAt(ChapterPageFactory.ChapterLayout curChapter, long charPos) {
        if (curChapter == null || curChapter.lines == null || curChapter.pages == null) {
            return 0;
        }

        int lineIdx = 0;
        for (int i = 0; i < curChapter.lines.length; ++i) {
            if (charPos >= curChapter.lines[i].startOffset &&
                    charPos < curChapter.lines[i].endOffset) {
                lineIdx = i;
                break;
            }
        }

        for (int i = 0; i < curChapter.pages.size(); ++i) {
            if (lineIdx >= curChapter.pages.get(i).startLine &&
                    lineIdx < curChapter.pages.get(i).endLine) {
                return i;
            }
        }
        return 0;
    }
    
    @Override
    public void nextPage() {
        LogHelper.debug(CLASS_NAME, "nextPage()");
        changePageEvent = ChangePageEvent.GO_TO_NEXT_PAGE;

        // The page turns inside the current chapter first; on the chapter's last page the next
        // chapter is requested, and when neither is possible auto mode stops.
        if ((!readerView.turnToNextPage()) && (!bookController.goNextChapter())) {
            stopAutoMode();
        }
    }

    @Override
    public void prevPage() {
        LogHelper.debug(CLASS_NAME, "prePage()");
        changePageEvent = ChangePageEvent.GO_TO_LAST_PAGE;
        // On the first page of a chapter the previous chapter is loaded, and GO_TO_LAST_PAGE makes
        // onContentLoaded land on its last page.
        if (!readerView.turnToPrevPage()) {
            bookController.goPrevChapter();
        }
    }

    @Override
    public void onChapterListLoaded(Book.ChapterList list) {
        if (bookController.getCurrentBook() == null) {
            return;
        }
        switch (bookController.getCurrentBook().getImportStatus()) {
            case 0:
                if (bookController.getCurrentBook().getTotalChapter() == 0) {
                    bookImporter = new LocalBookImporter();
                    bookImporter.loadChapters(
                                    bookController.getCurrentBook(), importListener);
                	loadingDialog.setMessage(getString(R.string.message_handle_chapters));
                	loadingDialog.setOnCloseClickListener(new View.OnClickListener() {
                		
                		@Override
                		public void onClick(View control) {
                			if (bookImporter != null) {
                				bookImporter.cancel();
                			}
                			finish();
                		}
                	});
                } else {
                    bookController.openLastRead();
                }
                break;
            case 1:
            	bookImporter = new LocalBookImporter();
                bookImporter.loadChapters(
                                bookController.getCurrentBook(), importListener);

                bookController.openLastRead();
                break;
            case 2:
                bookImporter = new LocalBookImporter();
                bookImporter.loadChapters(
                                bookController.getCurrentBook(), importListener);
                loadingDialog.setMessage(getString(R.string.message_handle_chapters));
                loadingDialog.setOnCloseClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View control) {
                        if (bookImporter != null) {
                            bookImporter.cancel();
                        }
                        finish();
                    }
                });
                break;
        }
    }

    @Override
	public void showMessage(String message) {
		// The toast is built on the application context rather than on this activity.
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	@Override
    public boolean onThemeChanged(ThemeManager.Theme theme) {
        super.onThemeChanged(theme);

        if (chapterListPopup != null) {
            if (chapterListPopup.isShowing()) {
                chapterListPopup.dismiss();
                chapterListPopup = null;

                initChapterListPopup();
                chapterListPopup.showAtAnchor();
            } else {
                chapterListPopup = null;
            }
        }

        return true;
    }

    @Override
    public void showProgress(String message) {
        // Only the "error" message is acted on; every other progress message is ignored.
        if ("error".equals(message)) {
            showMessage(getString(R.string.message_read_fail));
        }
    }

    /**
     * Returns the first bookmark in the current chapter whose start offset falls inside the
     * current page's text range, from the start of its first line up to the end of its last line;
     * it returns null when no chapter is laid out or the manager has no bookmark list.
     */
    public DBLocalBookMark findCurrentBookmark() {
        if (readerView.getCurChapter() == null) {
            return null;
        }

        ChapterPageFactory.TextLine[] lines = readerView.getCurChapter().lines;

        ChapterPageFactory.Page page = readerView.getCurChapter().pages.get(readerView.getCurPageIdx());
        int startOffset = lines[page.startLine].startOffset;
        int endOffset = lines[page.endLine - 1].endOffset;
        if (bookController.getBookMarks() == null) {
            return null;
        }
        for (DBLocalBookMark bookMark : bookController.getBookMarks()) {
            if (bookMark.getStartOffset() >= startOffset &&
                    bookMark.getStartOffset() < endOffset &&
                    bookMark.getCidx() == bookController.getChapterIndex()) {
                return bookMark;
            }
        }
        return null;
    }

    @Override
    public void onBookmarkSelected(DBLocalBookMark bookMark) {
        // A bookmark in the current chapter is reached by jumping straight to its page; one in
        // another chapter is stored and its chapter loaded, and onContentLoaded then finds the
        // page.
        if (bookMark.getCidx() == bookController.getChapterIndex()) {
            jumpToPage(findPageIndexAt(readerView.getCurChapter(), bookMark.getStartOffset()));
        } else {
            changePageEvent = ChangePageEvent.GO_TO_BOOKMARK;
            pendingBookmark = bookMark;
            bookController.openChapter(bookMark.getCidx());
        }
    }

    /**
     * The turn animation follows changePageEvent: previous-page and next-page events animate as
     * page turns, and any other event as a jump.
     */
    public void jumpToPage(int page) {
        ReaderView.EventType eventType = ReaderView.EventType.JUMP_PAGE;
        if (changePageEvent == ChangePageEvent.GO_TO_LAST_PAGE) {
            eventType = ReaderView.EventType.PRE_PAGE;
        } else if (changePageEvent == ChangePageEvent.GO_TO_NEXT_PAGE) {
            eventType = ReaderView.EventType.NEXT_PAGE;
        }
        readerView.goToPage(page, eventType);
    }

    @Override
    public boolean isMenuInterceptable() {
        // Without a key handler the menu cannot be intercepted.
        if (keyHandler == null) {
            return false;
        }
        return keyHandler.isInterceptable(this);
    }

    @Override
    public void onChapterSelected(int chapterIndex) {
        // changePageEvent is still GO_TO_CHAPTER_LIST from opening the popup, so the chosen
        // chapter opens at page 0.
        bookController.openChapter(chapterIndex);
    }

    @Override
    public void onContentLoaded(Book.ChapterContent cc, int progress) {
        loadingDialog.hide();
        if (cc != null) {
            List<DBLocalBookChapter> chapters = bookController.getChapters();
            if (chapters != null) {
                ChapterPageFactory.ChapterLayout chapter = chapterPageFactory.parseChapter2(cc, bookController.getChapterIndex());

                readerView.setChapter(chapter, bookController.getChapterCount());

                int pageIdx = 0;
                switch (changePageEvent) {
                    case GO_TO_LAST_CHAPTER:
                    case GO_TO_NEXT_CHAPTER:
                        break;
                    case FIRST_LOAD:
                        pageIdx = bookController.getCurrentBook().getPageIndex();
                        if (pageIdx < 0) {
                            pageIdx = 0;
                        }
                        bannerLayout.loadWhenReady();
                        break;
                    case GO_TO_LAST_PAGE:
                        pageIdx = readerView.getTotalPageNum() - 1;
                        break;
                    case GO_TO_BOOKMARK:
                        if (pendingBookmark != null) {
                            pageIdx = findPageIndexAt(chapter, pendingBookmark.getStartOffset());
                        }
                        break;
                }
                jumpToPage(pageIdx);

                if (menuPanel != null && menuPanel.isShowing()) {
                    // The bookmark icon is refreshed only while the menu is showing, because it
                    // depends on the newly shown page.
                    menuPanel.refreshBookmarkIcon();
                }

                if (changePageEvent == ChangePageEvent.GO_TO_NEXT_PAGE) {
                    // The network check runs only when content loaded after a next-page turn
                    // crossed into a new chapter.
                    keyHandler.checkNetwork(this, bannerLayout.getNetAvailable());
                }
            }
        }
    }

    public final void toggleNightMode() {
        // Flips the stored night flag, closes the menu, then applies the current theme.
        ReadSetting.getInstance().setNightTheme(!ReadSetting.getInstance().isNightTheme());
        loadContent();

        onThemeChanged(ThemeManager.getInstance().getCurrentTheme());
    }

    public final void toggleBookmark() {
        DBLocalBookMark bookMark = findCurrentBookmark();
        if (bookMark == null) {
            ChapterPageFactory.ChapterLayout curChapter = readerView.getCurChapter();
            if (curChapter == null || curChapter.text == null) {
                return;
            }

            ChapterPageFactory.Page page = curChapter.getPage(readerView.getCurPageIdx());
            ChapterPageFactory.TextLine[] lines = curChapter.lines;

            int startOffset = lines[page.startLine].startOffset;
            int endOffset = lines[Math.min(page.endLine - 1, page.startLine + 2)].endOffset;

            String bookmarkContent = curChapter.text.subSequence(startOffset, endOffset).toString().trim();
            // When the first page's snippet contains the chapter title and the page has more than
            // one line, the first line is skipped and up to three lines after it are taken
            // instead.
            if (readerView.getCurPageIdx() == 0) {
                //可能显示章节标题
                if (bookmarkContent.contains(bookController.getCurrentChapter().getTitle())) {
                    //存在章节标题
                    if (page.startLine + 1 < page.endLine) {
                        startOffset = lines[page.startLine + 1].startOffset;
                        endOffset = lines[Math.min(page.endLine - 1, page.startLine + 3)].endOffset;

                        bookmarkContent = curChapter.text.subSequence(startOffset, endOffset).toString().trim();
                    }
                }
            }

            double startPos = (double) curChapter.lines[0].startOffset;
            double chapterEndPos = (double) curChapter.lines[curChapter.lines.length - 1].endOffset;

            // The stored progress is (fraction of the chapter before the bookmark + chapter index)
            // / chapter count; offset 500 in a chapter spanning 0 to 2000, at index 3 of 8
            // chapters, gives (0.25 + 3) / 8 = 0.40625.
            double progress = (((double) startOffset - startPos) /
                    (chapterEndPos - startPos) + (double) bookController.getChapterIndex())
                    / (double) bookController.getChapters().size();
            bookController.addBookmark(startOffset, bookmarkContent, progress);
            menuPanel.setBookmarked(true);

            // The one-time resource with id 3 picks the longer first-time message while it has not
            // been seen. It is marked seen so later bookmarks get the short message.
            if (DisposableRes.getInstance().canShow(3)) {
                showMessage(getString(R.string.message_bookmark_added_first_time));
                DisposableRes.getInstance().markSeen(3);
            } else {
                showMessage(getString(R.string.message_bookmark_added));
            }
        } else {
            bookController.deleteBookmark(bookMark);
            menuPanel.setBookmarked(false);
            showMessage(getString(R.string.message_imported_deleted));
        }
        // The menu closes whether a bookmark was added or removed.
        menuPanel.hide();

    }

    @Override
    public void onCheckedChanged2(IRadioGroup group, int checkedId) {
        ReadSetting.ColorMode curMode = ReadSetting.getInstance().getColorMode();

        ReadSetting.ColorMode colorMode;

        switch (checkedId) {
            case R.id.read_mode_grassgreen:
                colorMode = ReadSetting.ColorMode.GRASSGREEN;
                break;
            case R.id.read_mode_ink:
                colorMode = ReadSetting.ColorMode.INK;
                break;
            case R.id.read_mode_pale:
                colorMode = ReadSetting.ColorMode.PALE;
                break;
            case R.id.read_mode_soft:
                colorMode = ReadSetting.ColorMode.SOFT;
                break;
            case R.id.read_mode_light:
                colorMode = ReadSetting.ColorMode.LIGHT;
                break;
            case R.id.read_mode_sheepskin:
                colorMode = ReadSetting.ColorMode.SHEEPSKIN;
                break;
            case R.id.read_mode_hotpink:
                colorMode = ReadSetting.ColorMode.HOTPINK;
                break;
            case R.id.read_mode_moonlight:
                colorMode = ReadSetting.ColorMode.MOONLIGHT;
                break;
            case R.id.read_mode_brown:
                colorMode = ReadSetting.ColorMode.BROWN;
                break;
            case R.id.read_mode_yellow:
                colorMode = ReadSetting.ColorMode.YELLOW;
                break;
            case R.id.read_mode_clean:
                colorMode = ReadSetting.ColorMode.CLEAN;
                break;
            case R.id.read_mode_pink:
                colorMode = ReadSetting.ColorMode.PINK;
                break;
            case R.id.read_mode_lattice:
                colorMode = ReadSetting.ColorMode.LATTICE;
                break;
            case R.id.read_mode_safe_eye:
                colorMode = ReadSetting.ColorMode.SAFE_EYE;
                break;
            case R.id.read_mode_classic:
                colorMode = ReadSetting.ColorMode.CLASSIC;
                break;
            default:
                colorMode = ReadSetting.ColorMode.CLASSIC;
                break;
        }

        if (colorMode == curMode && !ReadSetting.getInstance().isNightTheme()) {
            return;
        }

        ReadSetting.getInstance().setColorMode(colorMode);

        if (ReadSetting.getInstance().isNightTheme()) {
            toggleNightMode();
        } else {
            readerView.refreshView();
        }
    }

    @Override
	public boolean onMenuRequest(MenuPannelType type) {
		if (type == MenuPannelType.Menu) {
			if (!menuShowing) {
                showMenu();
                trackEvent("yuedu009", "fromtouch", 1);
            }
			return true;
		}
		
		return false;
	}


	@Override
    public void applyConfiguration(Configuration config) {
        hideChapterPopup();
    }

    /**
     * LocalBookManager never reports these ContentManager events, so they do nothing here.
     */
    @Override
    public void onChapterChanged(Book.ChapterMeta chapter) {
    }

    @Override
    public void onAllChaptersLoaded() {
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onLoadEnd() {
    }

    @Override
    public void onPageChanged(int chapterIdx, int pageIdx) {
        if(bookController == null){
            return;
        }
        bookController.saveReadingProgress(chapterIdx, pageIdx, getReadProgress());
    }
    
}
