/*
 * Caches book info and chapter content in a BookInfoStore and loads them on background AsyncTasks,
 * asking BookSourceRouter only when the store has no usable copy. Each async load runs through one
 * of two task bases. Its doInBackground checks a cache hook, turns away a key already in flight
 * using the shared pendingKeys set, fetches from the router and stores the result through a second
 * hook. Its onPostExecute then reports to a LoadCallback on the main thread. The load methods here
 * build the concrete loaders of this package, while the synchronous helpers read and write the
 * same store and, on some paths, the bookshelf records in BookshelfManager.
 */
package app.download;

import android.os.AsyncTask;

import app.selmerex.BookSourceRouter;
import app.common2.AppUtil;
import app.log.LogHelper;
import app.storage.BookInfoStore;
import app.util.StringUtils;
import com.zalratec.modal.Book;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBReadRecord;

import java.util.HashSet;

/**
 * One instance is kept in the static instance field; bookStore and pendingKeys are created by init
 * and shared by every task that instance starts.
 */
public class BookCacheManager {

    public static final String EMPTY = "";

    public static BookCacheManager instance = null;
    public BookInfoStore bookStore = null;

    public boolean initialized = false;
    /**
     * Cache keys of loads that are between their cache check and the end of their fetch; every
     * task synchronizes on the set itself because tasks run in parallel.
     */
    public HashSet<String> pendingKeys = null;

    // ─── Singleton ─────────────────────────────────────────────────────────

    public static BookCacheManager getInstance() {
        // Creates the instance on the first call and returns that same object afterwards.
        if (instance == null) {
            instance = new BookCacheManager();
        }
        return instance;
    }

    public BookCacheManager() {
        // A new object always starts with initialized false, so construction always runs init.
        if (!initialized) init();
    }

    public static BookInfoStore getBookStore(BookCacheManager manager) {
        return manager.bookStore;
    }

    public static HashSet<String> getPendingKeys(BookCacheManager manager) {
        return manager.pendingKeys;
    }

    public static String getTag() {
        return EMPTY;
    }

    public final void init() {
        // Logging comes before the flag check, so a repeated call still logs but allocates nothing
        // new.
        LogHelper.debug(EMPTY, "load");
        if (initialized) return;
        bookStore = new BookInfoStore();
        pendingKeys = new HashSet<String>();
        initialized = true;
    }

    // ─── Generic async loader callback ─────────────────────────────────────

    public interface LoadCallback<T> {
        /**
         * isLocal is true when the value came from cache or preloaded info rather than a finished
         * fetch, and errorCode can be nonzero on success when a failed fetch fell back to that
         * cached value.
         */
        void onSuccess(T result, boolean isLocal, int errorCode);
        void onFailure(int errorCode);
    }

    // ─── BookInfoTaskBase ──────────────────────────────────────────────────

    public class BookInfoTaskBase extends AsyncTask<Object, Object, Book.BookInfo> {

        /**
         * Stays true unless a fetch succeeds, so both a cache hit and a fallback to the preloaded
         * info are reported as local.
         */
        public boolean isLocal = true;
        public int errorCode = 0;

        public LoadCallback<Book.BookInfo> callback;
        public String bookId;
        public String lastChapterIndex;
        public String sid;
        public String cid;
        public String lastChapterUrlId;
        public String site;
        public int cidx;
        public String cname;
        public String cacheKey;
        /**
         * Passed to isExpired on the preloaded info to decide whether it still counts as a hit.
         */
        public int expireSeconds;

        /**
         * Hook for the cached or preset info to start from; the base version executes throw null,
         * which raises NullPointerException, so a concrete task has to override it. It is called
         * outside the try block in doInBackground, so an exception here is not turned into an
         * error code.
         */
        public Book.BookInfo doPreLoad() {
            throw null;
        }

        /**
         * Hook that stores a successful fetch and returns what the callback should receive, which
         * may differ from its argument; if it throws, the exception is logged and the unstored
         * fetched value is returned anyway.
         */
        public Book.BookInfo doCacheData(Book.BookInfo value) {
            throw null;
        }

        public BookInfoTaskBase(LoadCallback<Book.BookInfo> cb, String bookId,
                                String sidLatest, String cidPrefer, int chapterIndex,
                                String chapterName, String lastChapterIdx,
                                String lastChapterId, String cacheSite, int expTime) {
            callback = cb;
            this.bookId = bookId;
            sid = sidLatest;
            cid = cidPrefer;
            cidx = chapterIndex;
            cname = chapterName;
            lastChapterIndex = lastChapterIdx;
            lastChapterUrlId = lastChapterId;
            site = cacheSite;
            expireSeconds = expTime;
            // Plain concatenation with no separator, e.g. bookId "b1", cid "c9", cidx -1 and
            // lastChapterIndex "" give "b1c9-1"; the key is used for logging and for the in-flight
            // check.
            cacheKey = bookId + cid + cidx + lastChapterIndex;
        }

        /**
         * A null result becomes onFailure with the code set in the background; an exception thrown
         * by onSuccess is caught and reported as onFailure(5), so one callback can see onSuccess
         * begin and then onFailure.
         */
        @Override
        public void onPostExecute(Book.BookInfo detail) {
            if (isCancelled()) return;
            if (detail == null) {
                callback.onFailure(errorCode);
                return;
            }
            try {
                callback.onSuccess(detail, isLocal, errorCode);
            } catch (Exception e) {
                errorCode = 5;
                LogHelper.error(EMPTY, e.getMessage());
                callback.onFailure(errorCode);
            }
        }

        @Override
        public void onCancelled() {
            // Removing a key that doInBackground already released does nothing, because
            // HashSet.remove of an absent key is a no-op; the callback then gets code 7.
            synchronized (pendingKeys) {
                pendingKeys.remove(cacheKey);
            }
            errorCode = 7;
            callback.onFailure(errorCode);
        }

        @Override
        public Book.BookInfo doInBackground(Object... args) {
            LogHelper.info(EMPTY, "doInBackground, url=" + cacheKey);

            // Check cache; a cached meta without chapters (from the intro page) is no hit
            Book.BookInfo cached = doPreLoad();
            // Besides the chapter-list test, a hit must be non-null and not expired under
            // expireSeconds; on a miss the cached value is kept for reuse below.
            if (cached != null && !cached.isChapterListEmpty() && !cached.isExpired(expireSeconds)) {
                LogHelper.debug(EMPTY, "hit cache:" + cacheKey);
                return cached;
            }

            // Deduplication — check if already in-flight
            synchronized (pendingKeys) {
                // A second task with the same key, for example two loads of the same book and
                // chapter position started together, fails with code 100 instead of fetching
                // twice, even when it holds an expired cached copy.
                if (pendingKeys.contains(cacheKey)) {
                    LogHelper.debug(EMPTY, "already call:" + cacheKey);
                    errorCode = 100;
                    return null;
                }
                // The key is added in the same synchronized block as the check, so two tasks
                // cannot both pass it; the finally block below removes it on every exit after this
                // point.
                pendingKeys.add(cacheKey);
            }

            Book.BookInfo fetched;
            try {
                // When anything was cached, even expired or without chapters, that same object
                // goes to the router and is returned on success, so no copy is made.
                if (cached == null) {
                    fetched = new Book.BookInfo();
                } else {
                    fetched = cached;
                }

                int result = BookSourceRouter.fetchBookInfo(
                        bookId, sid, cid, cidx, cname,
                        lastChapterIndex, lastChapterUrlId, site, fetched);
                // The nonzero router result is kept as the error code, and when cached is non-null
                // onPostExecute passes it to onSuccess with isLocal true and this code.
                if (result != 0) {
                    errorCode = result;
                    // failures hand back the preloaded info, which may be null
                    return cached;
                }

                // Cleared before storing, so a failure in doCacheData still reports the fetched
                // data as non-local.
                isLocal = false;
                try {
                    fetched = doCacheData(fetched);
                    LogHelper.debug(EMPTY, "set cache:" + cacheKey);
                } catch (Exception e) {
                    LogHelper.error(EMPTY, "set cache fail:" + e.getMessage());
                }
                return fetched;

            } catch (Exception e) {
                // Any other exception during the fetch becomes code 1, with the same fallback to
                // the cached value.
                errorCode = 1;
                LogHelper.error(EMPTY, e.getMessage());
                return cached;
            } finally {
                // Runs on success, failure and exception, but not on the cache-hit or in-flight
                // returns above, which never added the key.
                synchronized (pendingKeys) {
                    pendingKeys.remove(cacheKey);
                }
            }
        }
    }

    // ─── ChapterContentTaskBase ────────────────────────────────────────────

    public class ChapterContentTaskBase extends AsyncTask<Object, Object, Book.ChapterContent> {

        public DBBookMeta meta;
        public String bookId;
        public Book.ChapterMeta chapterMeta;
        public LoadCallback<Book.ChapterContent> callback;
        public boolean isLocal = true;
        public int errorCode = 0;
        public String cacheKey;
        public int expireSeconds = 0;

        /**
         * Cache hook; the base throws NullPointerException, and doInBackground calls it outside
         * any try block.
         */
        public Book.ChapterContent loadCachedContent() {
            throw null;
        }

        /**
         * Called inside the try block of fetchAndCache, so an exception here discards the fetched
         * content and yields code 2, after which doInBackground falls back to the cached value.
         */
        public Book.ChapterContent cacheContent(Book.ChapterContent value) {
            throw null;
        }

        public ChapterContentTaskBase(DBBookMeta meta, String bookId,
                                      Book.ChapterMeta chapterMeta,
                                      LoadCallback<Book.ChapterContent> cb,
                                      int expTime) {
            this.meta = meta;
            this.bookId = bookId;
            this.chapterMeta = chapterMeta;
            this.callback = cb;
            this.expireSeconds = expTime;
            // chapterMeta is dereferenced here to build the key, so it must be non-null; meta may
            // be null and is rejected later with code 5.
            cacheKey = chapterMeta.id + chapterMeta.url;
        }

        @Override
        public void onCancelled() {
            // Same release and code 7 as in the book info task.
            synchronized (pendingKeys) {
                pendingKeys.remove(cacheKey);
            }
            errorCode = 7;
            callback.onFailure(errorCode);
        }

        /**
         * Returns null on any failure: a nonzero router result is kept as errorCode and an
         * exception becomes 2. Content is stored before it is returned.
         */
        public final Book.ChapterContent fetchAndCache() {
            try {
                Book.ChapterContent detail = new Book.ChapterContent();
                int result = BookSourceRouter.fetchChapterContent(meta, bookId, chapterMeta, detail);
                if (result != 0) {
                    errorCode = result;
                    return null;
                }
                cacheContent(detail);
                return detail;
            } catch (Exception e) {
                LogHelper.error(EMPTY, e.toString());
                errorCode = 2;
                return null;
            }
        }

        @Override
        public Book.ChapterContent doInBackground(Object... args) {
            // Checked before the cache and pendingKeys are touched, so a missing meta fails with
            // code 5 without claiming the key.
            if (meta == null) {
                errorCode = 5;
                return null;
            }

            // Check cache
            Book.ChapterContent cached = loadCachedContent();
            // Unlike book info, a hit also needs isContentValid; expiry is tested first.
            if (cached != null && !cached.isExpired(expireSeconds) && cached.isContentValid()) {
                LogHelper.info(EMPTY, "Hit chapter content cache, url=" + cacheKey);
                return cached;
            }

            // Deduplication
            synchronized (pendingKeys) {
                // Same in-flight rule as for book info: a duplicate key fails with code 100.
                if (pendingKeys.contains(cacheKey)) {
                    errorCode = 100;
                    return null;
                }
                pendingKeys.add(cacheKey);
            }

            try {
                Book.ChapterContent fetched = fetchAndCache();
                if (fetched != null) {
                    isLocal = false;
                    return fetched;
                }
                // A failed fetch falls back to the cached content even if it was expired or
                // invalid, and onPostExecute then hands it to onSuccess with isLocal true and the
                // fetch's error code.
                return cached;
            } finally {
                synchronized (pendingKeys) {
                    pendingKeys.remove(cacheKey);
                }
            }
        }

        @Override
        public void onPostExecute(Book.ChapterContent detail) {
            if (isCancelled()) return;
            if (detail == null) {
                callback.onFailure(errorCode);
                return;
            }
            try {
                callback.onSuccess(detail, isLocal, errorCode);
            } catch (Exception e) {
                errorCode = 5;
                LogHelper.error(EMPTY, e.getMessage());
                callback.onFailure(errorCode);
            }
        }
    }

    // ─── Public cache methods ──────────────────────────────────────────────

    public void evictBook(String id) {
        bookStore.moveToTemporary(id);
    }

    public void flush() {
        // Tolerates a store that init never created.
        if (bookStore != null) bookStore.clear();
    }

    public void saveBookMeta(String bookId, DBBookMeta meta) {
        bookStore.addPermanentMeta(bookId, meta);
    }

    public boolean hasBookMeta(String bookId) {
        // The answer comes from the store's offline chapter list for the id.
        return bookStore.hasOfflineChapterList(bookId);
    }

    public boolean saveChapterList(String bookId, Book.ChapterList chapterList) {
        boolean ok = bookStore.hasBookMeta(bookId);
        // Writes only when the store already has meta for the id and the list is non-null and
        // non-empty; otherwise it returns false and writes nothing, e.g. a list of size 0 is
        // dropped.
        if (!ok || chapterList == null || chapterList.size() == 0) return false;
        bookStore.addOfflineChapterList(bookId, chapterList);
        return true;
    }

    public boolean updateChapterList(String bookId, Book.ChapterList chapterList) {
        boolean ok = bookStore.hasBookMeta(bookId);
        // Same checks as saveChapterList, but it writes the regular chapter list rather than the
        // offline one.
        if (!ok || chapterList == null || chapterList.size() == 0) return false;
        bookStore.addChapterList(bookId, chapterList);
        return true;
    }

    public void putChapterContent(String bookId, String chapterId, Book.ChapterContent content) {
        // Takes the same arguments as saveChapterContent but goes through the store's
        // putChapterContent instead of storeChapterContent.
        bookStore.putChapterContent(bookId, chapterId, content);
    }

    public void saveChapterContent(String bookId, String chapterId, Book.ChapterContent content) {
        bookStore.storeChapterContent(bookId, chapterId, content);
    }

    public boolean hasChapterContent(String bookId, String chapterId) {
        return bookStore.hasChapterContent(bookId, chapterId);
    }

    public int getChapterCacheStatus(String bookId, String chapterId) {
        // The status reported is the store's content size for that chapter.
        return bookStore.getChapterContentSize(bookId, chapterId);
    }

    public DBBookMeta getBookMeta(String bookId) {
        return bookStore.getBookMeta(bookId);
    }

    public void putBookMeta(String bookId, DBBookMeta meta) {
        bookStore.addBookMeta(bookId, meta);
    }

    /**
     * Clears the cached data of a book and marks its read record as
     * not local and not cached.
     */
    public void resetLocalRecord(String bookId, String recordId) {
        bookStore.clearBook(bookId);
        DBReadRecord record = BookshelfManager.getInstance().findRecord(bookId, recordId);
        record.updateLocalMode(false);
        record.updateCacheStatus(0);
    }

    /**
     * Builds a BookInfo from the stored meta, chapter list and read record,
     * fetches it from the source and stores the result.
     */
    public Book.BookInfo buildBookInfo(String localId, String recordId) {
        // The meta and list are read outside the try block, so exceptions from these reads
        // propagate; only the record and router steps are caught.
        DBBookMeta meta = bookStore.getBookMeta(localId);
        Book.ChapterList chapterList = bookStore.getOfflineChapterList(localId);
        DBReadRecord record = BookshelfManager.getInstance().findRecord(localId, recordId);

        String originalId = "";
        // Anything missing from the store or the record reaches the router as cidx -1 or an empty
        // string.
        int cidx = -1;
        String cname = "";
        String lastChapterIndex = "";
        String lastChapterId = "";
        String cacheSite = "";

        if (meta != null) originalId = meta.getSid();
        if (chapterList != null) {
            lastChapterIndex = chapterList.getLastChapterIndex();
            lastChapterId = chapterList.getLastChapterURLId();
        }

        try {
            if (record != null) {
                cidx = record.getCidx();
                cname = record.getCname();
                cacheSite = record.getSite();
            }

            Book.BookInfo detail = new Book.BookInfo();
            detail.mBookMeta = meta;
            if (chapterList != null) detail.mChapterList = chapterList;

            int result = BookSourceRouter.fetchBookInfo(
                    localId, recordId, originalId, cidx, cname,
                    lastChapterIndex, lastChapterId, cacheSite, detail);
            // A nonzero router result returns null and stores nothing.
            if (result != 0) return null;

            putBookMeta(localId, detail.mBookMeta);
            // Its boolean is ignored; nothing is stored when the fetched list is null or empty, or
            // when the store has no meta for localId.
            saveChapterList(localId, detail.mChapterList);
            return detail;

        } catch (Exception e) {
            LogHelper.printStack(EMPTY, e);
            return null;
        }
    }

    // ─── Public async methods ──────────────────────────────────────────────

    public AsyncTask loadBookInfoAsync(String bookId, String recordId,
                                       LoadCallback<Book.BookInfo> cb) {
        // An empty id returns null and never calls the callback, so callers must handle a null
        // task.
        if (StringUtils.isEmpty(bookId)) return null;

        DBBookMeta meta = getBookMeta(bookId);
        String originalId = meta != null ? meta.getSid() : "";
        // Only the stored sid is passed, in the cid slot; usePermCache true makes the expiry 0 in
        // fetchBookInfoAsync.
        return fetchBookInfoAsync(bookId, recordId, -1, "", "", "", "", originalId, cb, true);
    }

    public AsyncTask loadLocalBookInfoAsync(final String bookId,
                                            final LoadCallback<Book.BookInfo> callback) {
        if (StringUtils.isEmpty(bookId)) return null;

        // Reads only the store, with no router call and no pendingKeys check; both the offline
        // list and the meta must exist, otherwise the callback gets onFailure(5).
        AsyncTask task = new AsyncTask<Object, Object, Book.BookInfo>() {
            @Override
            public Book.BookInfo doInBackground(Object... args) {
                Book.ChapterList chapterList = bookStore.getOfflineChapterList(bookId);
                DBBookMeta meta = bookStore.getBookMeta(bookId);
                if (chapterList == null || meta == null) return null;

                Book.BookInfo detail = new Book.BookInfo();
                detail.mBookMeta = meta;
                detail.mChapterList = chapterList;
                return detail;
            }

            @Override
            public void onPostExecute(Book.BookInfo detail) {
                if (detail != null) {
                    callback.onSuccess(detail, true, 0);
                } else {
                    callback.onFailure(5);
                }
            }

            @Override
            public void onCancelled() {
                callback.onFailure(7);
            }
        };
        AppUtil.executeParallel(task);
        return task;
    }

    public AsyncTask loadBookInfoAsync(String sourceId, DBReadRecord record,
                                       Book.BookInfo existing, LoadCallback<Book.BookInfo> callback) {
        if (record == null) return null;

        String originalId = "";
        String lastChapterIndex = "";
        String lastChapterId = "";

        if (existing != null) {
            DBBookMeta meta = existing.mBookMeta;
            if (meta != null) originalId = meta.getSid();
            // The sid comes from the existing meta whenever present, but the last-chapter markers
            // are taken only when its chapter list is non-empty.
            if (!existing.isChapterListEmpty()) {
                lastChapterIndex = existing.mChapterList.getLastChapterIndex();
                lastChapterId = existing.mChapterList.getLastChapterURLId();
            }
        }

        // record.getId() goes into the sourceId slot of RecordBookInfoLoader, which hands it to
        // the base as bookId, so cacheKey starts with the record's id. existing becomes the
        // preset, so with expiry 5 it is returned directly when it is non-empty and fresh.
        RecordBookInfoLoader task = new RecordBookInfoLoader(this, callback,
                record.getId(), sourceId, originalId,
                record.getCidx(), record.getCname(),
                lastChapterIndex, lastChapterId, record.getSite(),
                5, existing, record);
        AppUtil.executeParallel(task);
        return task;
    }

    public AsyncTask loadRecordBookInfoAsync(String recordId, DBReadRecord record,
                                             Book.BookInfo existing,
                                             LoadCallback<Book.BookInfo> callback) {
        if (record == null) return null;

        String lastChapterIndex = "";
        String lastChapterId = "";
        String originalId = "";

        if (existing != null) {
            DBBookMeta meta = existing.mBookMeta;
            originalId = meta != null ? meta.getSid() : "";
            if (!existing.isChapterListEmpty()) {
                lastChapterIndex = existing.mChapterList.getLastChapterIndex();
                lastChapterId = existing.mChapterList.getLastChapterURLId();
            }
        }

        // Unlike the overload above, existing only supplies request fields; the
        // LocalBookInfoLoader preloads and stores under record.getId(), and usePermCache false
        // gives expiry 5.
        return fetchBookInfoAsync(record.getId(), recordId, record.getCidx(),
                record.getCname(), record.getSite(), lastChapterId, lastChapterIndex,
                originalId, callback, false);
    }

    public Book.BookInfo getCachedBookInfo(String bookId) {
        // Uses the store's regular chapter list, not the offline one.
        Book.ChapterList chapterList = bookStore.getChapterList(bookId);
        DBBookMeta meta = getBookMeta(bookId);
        if (meta == null) return null;

        Book.BookInfo detail = new Book.BookInfo();
        detail.mBookMeta = meta;
        // Meta is required, but a missing list is replaced by an empty ChapterList, and the create
        // time then stays at the BookInfo default.
        if (chapterList == null) {
            detail.mChapterList = new Book.ChapterList();
        } else {
            detail.mChapterList = chapterList;
        }
        if (chapterList != null) detail.setCreateTime(chapterList.getCreateTime());
        return detail;
    }

    /**
     * Loads chapter content asynchronously, using the book store as cache.
     */
    public AsyncTask<Object, Object, Book.ChapterContent> loadChapterContentAsync(
            DBBookMeta meta, String sid, Book.ChapterMeta chapterMeta,
            LoadCallback<Book.ChapterContent> callback) {
        // meta and chapterMeta go both to the base fields and to the loader's captured copies; sid
        // becomes the base bookId and the expiry is 0.
        ChapterContentLoader task = new ChapterContentLoader(this,
                meta, sid, chapterMeta, callback,
                0, meta, chapterMeta);
        AppUtil.executeParallel(task);
        return task;
    }

    // ─── Refresh ────────────────────────────────────────────────────────────

    public void refreshBookshelf(final String bookId) {
        // Runs once in the background with no callback or result.
        AsyncTask task = new AsyncTask<Object, Object, Object>() {
            @Override
            public Object doInBackground(Object... params) {
                DBBookMeta meta = bookStore.getBookMeta(bookId);
                if (meta != null) {
                    // The meta is re-added as permanent before flush calls bookStore.clear(); the
                    // id is then passed to BookSourceRouter.addSearchHistory.
                    bookStore.addPermanentMeta(bookId, meta);
                    flush();
                    BookSourceRouter.addSearchHistory(bookId);
                } else {
                    LogHelper.error(EMPTY, "get book meta from bookshelf cache fail:" + bookId);
                }
                return null;
            }
        };
        AppUtil.executeParallel(task);
    }

    // ─── Helpers ───────────────────────────────────────────────────────────

    public Book.BookInfo getBookInfo(String bookId, String sourceId, boolean fromNetwork) {
        Book.BookInfo detail = null;
        boolean isLocal = false;

        DBBookMeta meta = bookStore.getBookMeta(bookId);
        Book.ChapterList chapterList = bookStore.getOfflineChapterList(bookId);
        // A local hit needs meta plus an offline list with at least one entry, and it returns at
        // once whatever fromNetwork is.
        if (chapterList != null && chapterList.size() != 0 && meta != null) isLocal = true;

        if (isLocal) {
            detail = new Book.BookInfo();
            detail.mBookMeta = meta;
            detail.mChapterList = chapterList;
            return detail;
        }

        // With fromNetwork false and no local hit, the method returns null.
        if (fromNetwork) {
            detail = getCachedBookInfo(bookId);

            // The store's regular list is tried first; if it has chapters, the book is put on the
            // shelf when it has no record yet and the list is copied to the offline list, with no
            // router call.
            if (detail != null && !detail.isChapterListEmpty()) {
                if (!BookshelfManager.getInstance().hasRecord(bookId)) {
                    BookshelfManager.getInstance().addToBookshelf(bookId, sourceId);
                }
                bookStore.addOfflineChapterList(bookId, detail.mChapterList);
                isLocal = true;
            } else {
                // detail may be null or hold only meta here; only its meta's sid is reused.
                detail = buildBookInfoFromNetwork(bookId, sourceId, detail);
                if (detail != null && !detail.isChapterListEmpty()) {
                    if (!BookshelfManager.getInstance().hasRecord(bookId)) {
                        BookshelfManager.getInstance().addToBookshelf(bookId, sourceId);
                    } else {
                        // A book that already has a shelf record gets its meta re-added as
                        // permanent, while a new one goes through addToBookshelf instead.
                        bookStore.addPermanentMeta(bookId, detail.mBookMeta);
                    }
                    // The fetched list is written both as the regular and as the offline list.
                    bookStore.addChapterList(bookId, detail.mChapterList);
                    bookStore.addOfflineChapterList(bookId, detail.mChapterList);
                    isLocal = true;
                }
            }
        }
        // A network result that is null or has an empty chapter list leaves isLocal false, so the
        // caller gets null.
        return isLocal ? detail : null;
    }

    public final Book.BookInfo buildBookInfoFromNetwork(String originalId, String sourceId,
                                                        Book.BookInfo existing) {
        Book.BookInfo result = new Book.BookInfo();
        String sid = "";

        if (existing != null) {
            // Only the meta of existing is carried over, not its chapters; the router gets -1 and
            // empty strings for the chapter fields.
            result.mBookMeta = existing.mBookMeta;
            DBBookMeta meta = result.mBookMeta;
            if (meta != null) sid = meta.getSid();
        }

        int errorCode = BookSourceRouter.fetchBookInfo(originalId, sourceId, sid, -1, "", "", "", "", result);
        if (errorCode != 0) return null;
        return result;
    }

    public AsyncTask fetchBookInfoAsync(final String bookId, String sid,
                                        int cidx, String cname,
                                        String site, String lastChapterUrlId,
                                        String lastChapterIndex, String cid,
                                        LoadCallback<Book.BookInfo> cb,
                                        boolean usePermCache) {
        LogHelper.info(EMPTY, String.format("asyncGetBookInfo(bid=%s, local=%b)", bookId, usePermCache));
        // Calls with usePermCache true get expiry 0 and all others 5; the value goes to isExpired
        // on the preloaded info.
        int expire = usePermCache ? 0 : 5;
        // bookId is passed twice: as the task's bookId, which feeds cacheKey, and as the loader's
        // localBookId, used for store lookups and writes.
        LocalBookInfoLoader task = new LocalBookInfoLoader(this, cb, bookId, sid, cid,
                cidx, cname, lastChapterIndex, lastChapterUrlId, site, expire, bookId);
        AppUtil.executeParallel(task);
        return task;
    }
}
