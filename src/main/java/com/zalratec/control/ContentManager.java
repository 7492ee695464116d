/*
 * Drives chapter navigation for a book reader: it loads the book's chapter list through
 * BookCacheManager, tracks the current chapter index, fetches chapter content asynchronously and
 * reports progress and results to a BookmarkCallback. The book info and chapter list are held in
 * DeviceInfo.userInfo, which the callbacks update and the getters read. Each move through
 * goToChapter saves the position to the read record. It then starts one download and records a
 * range of chapters to preload. Each finished download calls schedulePreload, and CacheHandler
 * then fetches the next chapter of that range, so preloading runs one chapter at a time.
 */
package com.zalratec.control;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.zalratec.activity.ContentActivity;
import com.zalratec.modal.Book;
import com.zalratec.modal.DBBookMark;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.view.SourceListDialog;
import com.shuqi.contq4.R;

import app.common.DeviceInfo;
import app.common2.AppUtil;
import app.dialog.ChapterListPopupWindow;
import app.download.BookCacheManager;
import app.log.LogHelper;
import app.photo.MessageDialog;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContentManager implements ChapterListPopupWindow.JumpListener, ChapterListPopupWindow.ChapterSelectListener, SourceListDialog.SourceSelectListener {
    public static final String TAG = ContentManager.class.getName();

    /**
     * Access-ordered map (third constructor argument true) of running content downloads keyed by
     * chapter id, so its first entry is the least recently accessed one; callbacks remove their
     * own entry when they finish.
     */
    public LinkedHashMap<String, AsyncTask<Object, Object, Book.ChapterContent>> contentTasks;

    public interface ReaderCallback {
        public void onChapterListLoaded(Book.ChapterList chapterList);
        public void onChapterChanged(Book.ChapterMeta chapter);
        public void onAllChaptersLoaded();
        public void onContentLoaded(Book.ChapterContent content, int err);
        public void showProgress(String msg);
        public void showMessage(String msg);
        public void onLoadStart();
        public void onLoadEnd();
    }

    public interface BookmarkCallback extends ReaderCallback {
        public void onBookmarkChanged(DBBookMark bookmark);
    }

    public String bookId = null;
    public String sourceId = null;

    /**
     * The pending book-info load; refreshChapterList and onSourceChanged cancel it before
     * replacing it, and a successful BookInfoCallback clears it.
     */
    public AsyncTask<Object, Object, Boolean> loadTask = null;
    public int chapterIndex = 0;
    public Context context = null;
    public BookmarkCallback listener = null;
    public DBReadRecord readRecord = null;
    public DBBookMeta bookMeta = null;
    /**
     * Set on the worker thread while a changed chapter list is being saved; a source chapter
     * selected meanwhile still navigates but skips its own save.
     */
    public boolean refreshing = false;
    public CacheHandler cacheHandler = new CacheHandler(this);
    /**
     * Next chapter index to preload and the last index of the range, inclusive; preloading stops
     * once preloadIndex passes preloadEnd.
     */
    public int preloadIndex = 0;
    public int preloadEnd = 0;
    /**
     * The manager is held through a WeakReference so a queued delayed message does not keep it
     * reachable; the message code is not checked, so any message continues the preload range.
     */
    public static class CacheHandler extends Handler {
        public WeakReference<ContentManager> managerRef;

        public CacheHandler(ContentManager manager) {
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            ContentManager reader = managerRef.get();
            if (reader != null && reader.preloadIndex <= reader.preloadEnd) {
                reader.preloadChapters(reader.preloadIndex, reader.preloadEnd, GO_CHAPTER_TYPE.CACHE_MORE);
            }
        }
    }

    /**
     * The read record is taken once here, and loadBook stops if it is null.
     */
    public ContentManager(Context context) {
        this.context = context;
        contentTasks = new LinkedHashMap<>(0, 0.75f, true);
        readRecord = DeviceInfo.userInfo.getReadRecord();
        return;
    }

    /**
     * Progress is shown before the null checks, so when the record or the cached book meta is
     * missing the method returns with no load started. Local mode reads the stored book info,
     * otherwise it is fetched for the given source; the callback is an initial load, so on success
     * it opens the chapter chosen there.
     */
    public void loadBook(String bookId, String sourceId) {
        this.bookId = bookId;
        this.sourceId = sourceId;
        bookMeta = BookCacheManager.getInstance().getBookMeta(this.bookId);
        if (listener != null) {
            listener.showProgress(context.getString(R.string.progress_notify_update_chapterlist));
        }
        if (readRecord == null || bookMeta == null) {
            LogHelper.error("ContentManager", "reader record is null");
            return;
        }
        BookInfoCallback getBookInfoCallback = new BookInfoCallback(true);
        if (readRecord.isLocalMode()) {
            loadTask = BookCacheManager.getInstance().loadLocalBookInfoAsync(this.bookId, getBookInfoCallback);
        } else {
            loadTask = BookCacheManager.getInstance().loadBookInfoAsync(this.bookId, this.sourceId, getBookInfoCallback);
        }
    }

    public void setListener(BookmarkCallback listener) {
        this.listener = listener;
        return;
    }

    /**
     * Re-fetches book info from the read record. RefreshCallback is built as a non-initial load,
     * so success only moves chapterIndex, and loadNext then decides whether the following chapter
     * is opened. Returns false and shows the no-next-page message when no chapter list is loaded
     * yet.
     */
    public boolean refreshChapterList(boolean loadNext) {
        Book.BookInfo bookInfo = getBookInfo();
        if (bookInfo == null || bookInfo.isChapterListEmpty()) {
            LogHelper.error("ContentManager", "no chapter info while force refresh!");
            showMessage(context.getString(R.string.message_no_more_next_page));
            return false;
        }
        if (listener != null) {
            listener.onLoadStart();
        }
        AppUtil.cancelTask(loadTask);
        loadTask = BookCacheManager.getInstance().loadRecordBookInfoAsync(sourceId, readRecord, bookInfo, new RefreshCallback(this, false, loadNext));
        return true;
    }
    
    /**
     * Stops the book-info load, the pending preload message and every content download, then
     * empties the map so later preloads start new tasks; preloadIndex and preloadEnd are left as
     * they were.
     */
    public void cancelAllLoads() {
        if (!AppUtil.isTaskFinished(loadTask)) {
            loadTask.cancel(true);
        }
        if (cacheHandler.hasMessages(1001)) {
            cacheHandler.removeMessages(1001);
        }
        Iterator iterator = contentTasks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, AsyncTask<Object, Object, Book.ChapterContent>> entry = (Map.Entry)iterator.next();
            if (entry.getValue() != null && !entry.getValue().isCancelled()) {
                entry.getValue().cancel(true);
            }
        }
        contentTasks.clear();
    }

    /**
     * Replaces any pending preload message with one delayed 1200 ms, and posts nothing once the
     * range is used up.
     */
    public final void schedulePreload() {
        if (cacheHandler.hasMessages(1001)) {
            cacheHandler.removeMessages(1001);
        }
        if (preloadIndex <= preloadEnd) {
            cacheHandler.sendEmptyMessageDelayed(1001, 1200);
        }
    }


    public boolean loadCurrentChapter() {
        return loadChapter(chapterIndex);
    }

    public boolean loadChapter(int chapterIndex) {
        return goToChapter(chapterIndex, GO_CHAPTER_TYPE.DEFAULT);
    }

    public void updateReadPage(int position) {
        readRecord.updatePage(position);
    }

    public final Book.BookInfo getBookInfo() {
        return DeviceInfo.userInfo.getBookInfo();
    }

    public Book.ChapterList getChapterList() {
        return DeviceInfo.userInfo.getChapterList();
    }

    public Book.ChapterMeta getCurrentChapter() {
        return getChapterMeta(chapterIndex);
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public int getChapterCount() {
        Book.ChapterList chapterList = getChapterList();
        if (chapterList == null) {
            return 0;
        }
        return chapterList.size();
    }

    public final Book.ChapterMeta getChapterMeta(int index) {
        Book.ChapterList chapterList = getChapterList();
        if (chapterList == null) {
            return null;
        }
        return chapterList.getChapter(index);
    }

    public final String getChapterId(int index) {
        Book.ChapterMeta chapterMeta = getChapterMeta(index);
        if (chapterMeta != null) {
            return chapterMeta.id;
        }
        return null;
    }

    public final boolean refreshChapters() {
        return refreshChapterList(true);
    }

    /**
     * Moves to the next chapter rather than only checking; returns false at the end of the list,
     * where goToChapter starts a refresh or offers online mode.
     */
    public boolean hasNextChapter() {
        return loadChapter(chapterIndex + 1);
    }

    public boolean hasPreviousChapter() {
        return loadChapter(chapterIndex - 1);
    }

    /**
     * Returns false without moving when the list is missing or the index is out of range.
     * Otherwise the index is saved and a preload range chosen: from index 10, online mode preloads
     * 10 to 15, local mode 10 to 12, and a source change only 10.
     */
    public boolean goToChapter(int index, ContentManager.GO_CHAPTER_TYPE chapterType) {
        String msg;
        if (getChapterList() == null) {
            return false;
        }
        if (index < 0) {
            msg = context.getString(R.string.message_no_more_previous_page);
            showMessage(msg);
            return false;
        } else if (index >= getChapterList().mChapters.size()) {
            if (!readRecord.isLocalMode()) {
                refreshChapters();
            } else {
                promptContinueOnline();
            }
            return false;
        }
        chapterIndex = index;

        Book.ChapterMeta chapter = getChapterMeta(chapterIndex);
        if (chapter == null)
            return false;

        if (listener != null) {
            listener.onChapterChanged(chapter);
        }

        // The position is saved before any content arrives, so it is kept even if the download
        // fails.
        readRecord.updateChapter(chapterIndex, chapter.id, chapter.title, chapter.getHost());
        int preloadEnd = (chapterType == GO_CHAPTER_TYPE.CHANGE_SOURCE) ? chapterIndex : readRecord.isLocalMode() ? chapterIndex + 2 : chapterIndex + 5;
        preloadChapters(chapterIndex, preloadEnd, chapterType);

        return true;
    }

    public final void showMessage(String msg) {
        if (listener == null) {
            Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        } else {
            listener.showMessage(msg);
        }
    }

    /**
     * Starts a download for startIndex only, unless one is already running for that chapter id,
     * and stores startIndex + 1 through endIndex for CacheHandler to continue. Any pending preload
     * message is dropped first so two ranges never run together.
     */
    public final void preloadChapters(int startIndex, int endIndex, ContentManager.GO_CHAPTER_TYPE chapterType) {
        if (cacheHandler.hasMessages(1001)) {
            cacheHandler.removeMessages(1001);
        }
        this.preloadIndex = startIndex + 1;
        this.preloadEnd = endIndex;
        Book.ChapterMeta chapter = getChapterMeta(startIndex);
        if (chapter == null) {
            return;
        }

        if (contentTasks.get(chapter.id) == null) {
            // At most five downloads run at once; the least recently used one is dropped
            if (contentTasks.size() >= 5) {
                // Because the map is access-ordered, this first entry is the task least recently
                // put or looked up.
                Map.Entry<String, AsyncTask<Object, Object, Book.ChapterContent>> firstEntry = contentTasks.entrySet().iterator().next();
                firstEntry.getValue().cancel(true);
                contentTasks.remove(firstEntry.getKey());
            }
            AsyncTask<Object, Object, Book.ChapterContent> task = BookCacheManager.getInstance().loadChapterContentAsync(bookMeta, sourceId, chapter,
                    new ChapterContentCallback(chapter.id, chapterType));
            // Only a returned task is tracked; with a null task nothing is added to the map.
            if (task != null) {
                contentTasks.put(chapter.id, task);
            }
        }
        return;
    }

    /**
     * An index of -1 keeps the current chapter but clamps it to the list, so chapterIndex 30 with
     * 25 chapters becomes 24.
     */
    @Override
    public void onScrollTo(int firstVisibleItem) {
        LogHelper.debug(TAG, "onChapterListChanged()");
        if (firstVisibleItem != -1) {
            chapterIndex = firstVisibleItem;
        } else {
            if (chapterIndex >= getChapterCount()) {
                chapterIndex = getChapterCount() - 1;
                LogHelper.error(TAG, "chapter roll back!");
            }
        }
        return;
    }

    @Override
    public void onChapterSelected(int idx) {
        LogHelper.debug(TAG, "onChapterChange(" + idx + ")");
        // Selecting the chapter already shown does nothing.
        if (chapterIndex != idx) {
            loadChapter(idx);
        }
        return;
    }

    @Override
    public void onBookmarkSelected(DBBookMark bookmark) {
        if (listener != null) {
            listener.onBookmarkChanged(bookmark);
        }
        return;
    }

    /**
     * chapterIdx is parsed as a decimal index, and any exception, including a bad number, is only
     * logged. The chapter's id and url are replaced with those of the chosen source, the chapter
     * is opened with CHANGE_SOURCE so only it is fetched, and the edited list is then saved in the
     * background. Local mode saves the list and online mode updates it.
     */
    @Override
    public void onChapterSelected(String chapterIdx, SourceListDialog.ChapterItem chapter) {
        try {
            int chapterIndex = Integer.parseInt(chapterIdx);
            Book.ChapterMeta chapterMeta = getChapterMeta(chapterIndex);
            if (chapterMeta != null) {
                chapterMeta.id = chapter.getCid();
                chapterMeta.url = chapter.getUrl();
                goToChapter(chapterIndex, GO_CHAPTER_TYPE.CHANGE_SOURCE);

                // Book id, list and mode are copied before the task starts so the background save
                // uses the values current at selection time.
                final String currentBookId = bookId;
                final Book.ChapterList chapterList = getChapterList();
                final boolean localMode = readRecord.isLocalMode();
                if (refreshing) {
                    return;
                }
                AppUtil.executeParallel(new AsyncTask<Object, Object, Object>() {
                    @Override
                    public Object doInBackground(Object... objects) {
                        // The flag is set inside doInBackground, so it is only raised once the
                        // task runs, not when it is queued.
                        refreshing = true;
                        if (localMode){
                            BookCacheManager.getInstance().saveChapterList(currentBookId, chapterList);
                        } else {
                            BookCacheManager.getInstance().updateChapterList(currentBookId, chapterList);
                        }
                        refreshing = false;
                        return null;
                    }
                });
            }
        } catch (Exception ex) {
            LogHelper.error(TAG, ex.getMessage());
        }
    }

    /**
     * Does nothing when the loaded book already uses source sid. Otherwise the current load is
     * cancelled, even if there is no read record. Book info is then fetched for the new source
     * starting from the record's chapter index and name. A usable result first resets the local
     * record to DeviceInfo.userInfo.mCurSrcInfo, then follows the normal initial-load path.
     */
    @Override
    public void onSourceChanged(String sid) {
        Book.BookInfo bookInfo = getBookInfo();
        if (bookInfo != null && bookInfo.mBookMeta.getSid() != null && bookInfo.mBookMeta.getSid().equals(sid)) {
            return;
        }

        AppUtil.cancelTask(loadTask);
        if (readRecord == null){
            return;
        }
        if (listener != null) {
            listener.onLoadStart();
        }

        final String recordId = readRecord.getId();
        BookInfoCallback getBookInfoCallback = new BookInfoCallback(true) {
            @Override
            public void onSuccess(Book.BookInfo bookInfo, boolean newBook, int err) {
                if (bookInfo != null && !bookInfo.isChapterListEmpty() && err == 0) {
                    BookCacheManager.getInstance().resetLocalRecord(recordId, DeviceInfo.userInfo.mCurSrcInfo);
                }
                super.onSuccess(bookInfo, newBook, err);
            }
        };
        loadTask = BookCacheManager.getInstance().fetchBookInfoAsync(recordId, sourceId, readRecord.getCidx(), readRecord.getCname(),
                "", "", "", sid, getBookInfoCallback, false);
    }


    /**
     * CACHE_MORE marks preloads continued by CacheHandler; CHANGE_SOURCE limits preloading to the
     * target chapter and adds a success message when its content is shown.
     */
    public enum GO_CHAPTER_TYPE {
        DEFAULT,
        CACHE_MORE,
        CHANGE_SOURCE
    }

    /**
     * Confirming switches the record to online mode and points it at the chapter after the current
     * one with blank id, title and host, then asks the activity to reload; the cast requires
     * context to be a ContentActivity. Cancel only closes the dialog.
     */
    public final void promptContinueOnline() {
        MessageDialog messageDialog = new MessageDialog(context);
        messageDialog.setMessage("本地缓存已经阅读完，是否进入追新模式继续阅读？");
        messageDialog.setTitle("提示");
        messageDialog.setConfirmButtonText(context.getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readRecord.updateLocalMode(false);
                showMessage(context.getString(R.string.in_update_mode));
                readRecord.updateChapter(chapterIndex + 1, "", "", "");
                ((ContentActivity)context).reloadBook();
            }
        });
        messageDialog.setCancelButtonText(context.getString(R.string.cancel), null);
        messageDialog.show();
    }

    /**
     * One callback per content download. Every result frees its map slot and continues the preload
     * chain. Content is only passed to the listener when its chapter id still matches the current
     * chapter, so preloaded chapters are only logged here.
     */
    public class ChapterContentCallback implements BookCacheManager.LoadCallback<Book.ChapterContent> {
        public String chapterId = "";
        public GO_CHAPTER_TYPE chapterType;

        public ChapterContentCallback(String cid, GO_CHAPTER_TYPE chapterType) {
            this.chapterId = cid;
            this.chapterType = chapterType;
        }

        @Override
        public void onSuccess(Book.ChapterContent chapterContent, boolean newChapter, int err) {
            contentTasks.remove(chapterId);
            schedulePreload();
            // Ids are compared, not indices, so content that finishes after the reader has moved
            // on is not shown.
            if (!chapterId.equals(getChapterId(chapterIndex))) {
                LogHelper.debug(TAG, "download :" + this.chapterId);
            } else if (listener != null) {
                Book.ChapterMeta chapterMeta = getChapterMeta(chapterIndex);
                if (chapterMeta != null) {
                    chapterContent.mTitle = chapterMeta.title;
                }
                // The title from the chapter list is used in place of whatever the download set.
                chapterContent.mCid = chapterId;

                if (chapterType == GO_CHAPTER_TYPE.CHANGE_SOURCE) {
                    listener.showMessage(context.getString(R.string.message_change_source_success));
                }

                listener.onContentLoaded(chapterContent, 0);
            }
        }

        @Override
        public void onFailure(int errorCode){
            // Error code 100 returns before anything else, leaving the task in the map and
            // scheduling no preload.
            if (errorCode == 100) {
                return;
            }
            contentTasks.remove(chapterId);
            schedulePreload();
            LogHelper.error(TAG, "Get content failed, error:" + errorCode + ". cid:" + chapterId);
            if (chapterId.equals(getChapterId(chapterIndex))) {
                listener.onContentLoaded(null, errorCode);
            }
        }
    }

    /**
     * With initialLoad true a successful load shows a progress message and opens the chosen
     * chapter; with false it only sets chapterIndex.
     */
    public class BookInfoCallback implements BookCacheManager.LoadCallback<Book.BookInfo> {
        public boolean initialLoad = true;

        public BookInfoCallback(boolean isFirst) {
            this.initialLoad = isFirst;
        }

        @Override
        public void onSuccess(Book.BookInfo bookInfo, boolean newBook, int err) {
            // The book info is stored first because getChapterCount and getChapterList below read
            // it from DeviceInfo.userInfo.
            DeviceInfo.userInfo.updateBookInfo(bookInfo);
            // An empty chapter list is handled as a failure with the same error code; with a
            // non-empty list a non-zero code only warns on the initial load.
            if (bookInfo.isChapterListEmpty()) {
                onFailure(err);
                return;
            } else if (initialLoad && err != 0){
                showMessage(context.getString(R.string.err_load_newest));
            }

            // The start chapter is the record's chapter index, or 0 when that is -1. A record
            // index of 40 with 30 chapters is clamped to 29.
            int firstChapterIndex = 0;
            if (readRecord.getCidx() != -1) {
                firstChapterIndex = readRecord.getCidx();
            }
            if (bookInfo.mChapterList.getReadingChn() == -1 || newBook) {
                if (firstChapterIndex >= getChapterCount()) {
                    firstChapterIndex = getChapterCount() - 1;
                    LogHelper.debug("ContentManager", "chapter idx roll back");
                } else {
                    LogHelper.debug("ContentManager", "chapter need not change");
                }
            } else {
                // A reading chapter set on the list takes precedence unless the book is new, and
                // is reset to -1 so it is applied only once.
                firstChapterIndex = bookInfo.mChapterList.getReadingChn();
                bookInfo.mChapterList.setReadingChn(-1);
                LogHelper.debug("ContentManager", "change chapter idx:" + firstChapterIndex);
            }

            loadTask = null;
            if (listener != null) {
                listener.onChapterListLoaded(bookInfo.mChapterList);
                if (initialLoad) {
                    listener.showProgress(context.getString(R.string.progress_notify_get_content));
                }
            }

            if (initialLoad) {
                loadChapter(firstChapterIndex);
            } else {
                chapterIndex = firstChapterIndex;
            }
        }

        @Override
        public void onFailure(int err) {
            LogHelper.info("ContentManager", "BookInfoCallback failed, err=" + err);
            // A local book whose stored list failed switches its record to online mode and
            // requests the web chapter list as a new initial load; otherwise only an initial load
            // reports the error.
            if (readRecord.isLocalMode()) {
                LogHelper.info("ContentManager", "Offline chapter list has lost, request web chapter list");
                readRecord.updateLocalMode(false);
                loadTask = BookCacheManager.getInstance().loadBookInfoAsync(bookId, sourceId, new BookInfoCallback(true));
                return;
            } else if (initialLoad) {
                listener.onContentLoaded(null, err);
            }
            return;
        }
    }
}
