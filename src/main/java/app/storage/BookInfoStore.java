/*
 * Splits book metadata between two BookInfoCache instances: a permanent one for type-0 records (up
 * to 2000 books) and a temporary one for type-1 records (up to 50), each reading its own rows from
 * the book-meta DAO. Every metadata write sets the type field to match the cache it enters, and
 * moveToTemporary shifts a book from permanent to temporary. Chapter lists, offline lists and
 * chapter contents always go to the permanent cache. List and content writes are accepted only for
 * a book whose metadata sits in either cache. Several writes lock on this store instance.
 */
package app.storage;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;
import com.zalratec.modal.Book;
import com.zalratec.modal.Book.ChapterContent;
import com.zalratec.modal.Book.ChapterList;
import com.zalratec.modal.DBBookMeta;

import app.util.StringUtils;
import app.log.LogHelper;

public class BookInfoStore {
    public static final String TAG = "d.c.e.b";
    public BookInfoCache permanentCache = null;
    public BookInfoCache temporaryCache = null;

    public BookInfoStore() {
        QueryBuilder<DBBookMeta, String> b1 = OpenHelperManager.getHelper(ReaderApplication.getAppContext(),
                DataBaseHelper.class).getBookMetaDao().queryBuilder();
        try {
            // Each builder is ordered by mLastModifyTime ascending and filtered on mType, so each
            // DbCache is configured to see only its own type of row. A failure while configuring
            // the builder is swallowed.
            b1.orderBy("mLastModifyTime", true).where().eq("mType", 0);
        } catch (Exception e) {
        }
        this.permanentCache = new BookInfoCache("cache/bookinfo_permanently_cache", "cache/bookinfo_permanently_cache", 2000, 10, 30, null, b1);

        QueryBuilder<DBBookMeta, String> b2 = OpenHelperManager.getHelper(ReaderApplication.getAppContext(),
                DataBaseHelper.class).getBookMetaDao().queryBuilder();
        try {
            b2.orderBy("mLastModifyTime", true).where().eq("mType", 1);
        } catch (Exception e) {
        }

        // The filter makes the temporary cache's chapter cleanup skip any book the permanent cache
        // still holds, so dropping temporary metadata does not wipe chapter data that a permanent
        // book still uses.
        this.temporaryCache = new BookInfoCache("cache/bookinfo_temporarily_cache", "cache/bookinfo_permanently_cache", 50, 5, 10, new KeyFilter() {
            @Override
            public boolean accept(String key) {
                return !BookInfoStore.this.permanentCache.containsBookMeta(key);
            }
        }, b2);
    }

    public void addPermanentMeta(String bookId, DBBookMeta meta) {
        synchronized (this) {
            meta.setType(0);
            this.permanentCache.putBookMeta(bookId, meta);
        }
    }

    public Book.ChapterList getOfflineChapterList(String bookId) {
        return this.permanentCache.getOfflineList(bookId);
    }

    public boolean hasOfflineChapterList(String id) {
        return this.permanentCache.hasOfflineList(id);
    }

    public boolean hasBookMeta(String id) {
        return this.permanentCache.containsBookMeta(id);
    }

    public void moveToTemporary(String bookId) {
        // The metadata is read before removal so the same object can be re-tagged as type 1 and
        // re-added. An unknown id only triggers the removal.
        DBBookMeta dbBookMeta = this.permanentCache.getBookMeta(bookId);
        this.permanentCache.removeBookMeta(bookId);
        if (dbBookMeta != null) {
            dbBookMeta.setType(1);
            this.temporaryCache.putBookMeta(bookId, dbBookMeta);
        }
    }

    public void clearBook(String bookId) {
        this.permanentCache.removeOfflineList(bookId);
        this.permanentCache.clearChapterContent(bookId);
    }

    public void addChapterList(String id, ChapterList list) {
        // Blank ids, null lists and empty lists are ignored silently. Lists for temporary books
        // are also stored in the permanent cache.
        if (!StringUtils.isEmpty(id) && list != null && list.size() != 0) {
            synchronized (this) {
                list.setOnlyNewest(false);
                if (this.permanentCache.containsBookMeta(id) || this.temporaryCache.containsBookMeta(id)) {
                    this.permanentCache.putChapterList(id, list);
                }else {
                    LogHelper.error(TAG, "add unknown book list");
                }
            }
        }
    }


    public synchronized boolean hasChapterContent(String bookId, String chapterId) {
        return this.permanentCache.hasChapterContent(bookId, chapterId);
    }

    public void addOfflineChapterList(String id, ChapterList list) {
        // Precondition: list must be non-null, because setOnlyNewest is called on it unguarded.
        // Unlike addChapterList, there is no known-book check here.
        list.setOnlyNewest(false);
        this.permanentCache.putOfflineList(id, list);
    }

    public DBBookMeta getBookMeta(String bookId) {
        // The permanent cache is consulted first, so if a book sits in both caches, its type-0
        // metadata is returned.
        DBBookMeta bookMeta = this.permanentCache.getBookMeta(bookId);
        if (bookMeta != null) {
            return bookMeta;
        }
        bookMeta = this.temporaryCache.getBookMeta(bookId);
        if (bookMeta != null) {
            return bookMeta;
        }
        return null;
    }

    public void addBookMeta(String id, DBBookMeta meta) {
        synchronized (this) {
            // A book stays permanent only if it is already there; any other id lands in the
            // temporary cache, so only addPermanentMeta can promote a book.
            if (this.permanentCache.containsBookMeta(id)) {
                meta.setType(0);
                this.permanentCache.putBookMeta(id, meta);
            } else {
                meta.setType(1);
                this.temporaryCache.putBookMeta(id, meta);
            }
        }
    }

    public synchronized int getChapterContentSize(String bookId, String chapterId) {
        return this.permanentCache.getChapterContentSize(bookId, chapterId);
    }

    public void storeChapterContent(String chapterId, String bookId, ChapterContent content) {
        // Writes straight to disk through saveToDisk without taking this store's lock, unlike
        // putChapterContent below.
        if (this.permanentCache.containsBookMeta(bookId) || this.temporaryCache.containsBookMeta(bookId)) {
            this.permanentCache.storeChapterContent(chapterId, bookId, content);
        } else {
            LogHelper.error(TAG, "add unknown content");
        }
    }

    public void putChapterContent(String chapterId, String bookId, ChapterContent content) {
        synchronized (this) {
            if (this.permanentCache.containsBookMeta(bookId) || this.temporaryCache.containsBookMeta(bookId)) {
                this.permanentCache.putChapterContent(chapterId, bookId, content);
            } else {
                LogHelper.error(TAG, "add unknown content");
            }
        }
    }

    public void clear() {
        this.permanentCache.clear();
        this.temporaryCache.clear();
    }


    public Book.ChapterList getChapterList(String id) {
        return this.permanentCache.getChapterList(id);
    }

    public ChapterContent getChapterContent(String bookId, String chapterId) {
        return this.permanentCache.getChapterContent(bookId, chapterId);
    }
}
