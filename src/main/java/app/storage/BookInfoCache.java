/*
 * Bundles three disk caches (chapter contents, chapter lists and offline chapter lists) with an
 * LRU DbCache of book metadata built from the given query builder. Each public method is a thin
 * delegate to one of these caches. Chapter-content calls pass the chapter id first and the book id
 * second, while list calls pass null as the second key. The metadata cache drives cleanup: when a
 * book's metadata is replaced or dropped, that book's lists and chapter files are wiped unless the
 * KeyFilter rejects its id.
 */
package app.storage;

import com.j256.ormlite.stmt.QueryBuilder;
import com.zalratec.modal.Book.ChapterContent;
import com.zalratec.modal.Book.ChapterList;
import com.zalratec.modal.DBBookMeta;
import com.utils.cache.Cacher;

import app.cache.DbCache;
import app.cache.DiskCache;

public class BookInfoCache implements BookCache {
   public DiskCache<String, ChapterContent> chapterContentCache;
   public DiskCache<String, ChapterList> chapterListCache;
   public DiskCache<String, ChapterList> offlineListCache;
   public DbCache<String, DBBookMeta> bookMetaCache;

    /**
     * The disk caches live in the chapters/, list/ and offline_list/ subdirectories of
     * rootDirectory, and both list caches share maxListCapacity. A null predicate means every book
     * id gets cleaned up.
     */
    public BookInfoCache(final String name, final String rootDirectory, final int maxBookCount, final int maxListCapacity, final int maxContentCapacity, final KeyFilter predicate, QueryBuilder<DBBookMeta, String> b) {
        chapterContentCache = new DiskCache<String, ChapterContent>(rootDirectory + "/chapters/", maxContentCapacity) {
            @Override
            public int sizeOf(ChapterContent value) {
                return value.getChapterContentMemSize();
            }
        };
        chapterListCache = new DiskCache<String, ChapterList>(rootDirectory + "/list/", maxListCapacity) {
            @Override
            public int sizeOf(ChapterList value) {
                return value.getChapterListMemSize();
            }
        };
        offlineListCache = new DiskCache<String, ChapterList>(rootDirectory + "/offline_list/", maxListCapacity) {
            @Override
            public int sizeOf(ChapterList value) {
                return value.getChapterListMemSize();
            }
        };
        bookMetaCache = new DbCache<String, DBBookMeta>(b, Cacher.CacheType.LRUCache, maxBookCount) {
            // Cleanup runs when either side is null or the ids differ. Replacing meta for "b1"
            // with another whose getId() is also "b1" keeps the chapters, while a null newMeta
            // clears them.
            @Override
            public void onReplaced(String bid, DBBookMeta oldMeta, DBBookMeta newMeta) {
                // 书籍信息被替换或移除时，清除该书的章节缓存
                if ((newMeta == null || oldMeta == null || !newMeta.getId().equals(oldMeta.getId())) && (predicate == null || predicate.accept(bid))) {
                    chapterListCache.remove(bid, null);
                    offlineListCache.remove(bid, null);
                    chapterContentCache.deleteFromDisk(bid);
                }
            }
        };
    }

    public boolean containsBookMeta(String id) {
        return bookMetaCache.contains(id);
    }

    public boolean hasOfflineList(String id) {
        return offlineListCache.existsOnDisk(id, null);
    }

    public void removeBookMeta(String id) {
        bookMetaCache.remove(id);
    }

    public void clearChapterContent(String bookId) {
        chapterContentCache.deleteFromDisk(bookId);
    }

    public void removeOfflineList(String id) {
        offlineListCache.remove(id, null);
    }

    public ChapterContent getChapterContent(String id, String cid) {
        // The arguments reach the disk cache swapped: the chapter id is the key and the book id is
        // the second key.
        return (ChapterContent) this.chapterContentCache.get(cid, id);
    }

    public DBBookMeta getBookMeta(String id) {
        return (DBBookMeta) this.bookMetaCache.get(id);
    }

    public ChapterList getOfflineList(String id) {
        return (ChapterList) this.offlineListCache.get(id, null);
    }

    public ChapterList getChapterList(String id) {
        return (ChapterList) this.chapterListCache.get(id, null);
    }

    public int getChapterContentSize(String id, String cid) {
        return this.chapterContentCache.sizeOnDisk(cid, id);
    }

    public boolean hasChapterContent(String id, String cid) {
        // Returns false whenever this cache holds no metadata for the book, and in that case the
        // disk cache is not consulted.
        if (containsBookMeta(id)) {
            return this.chapterContentCache.existsOnDisk(cid, id);
        }
        return false;
    }

    public void putBookMeta(String id, DBBookMeta meta) {
        this.bookMetaCache.put(id, meta);
    }


    public void putOfflineList(String bid, ChapterList value) {
        offlineListCache.put(bid, null, value);
    }

    public void putChapterList(String id, ChapterList list) {
        this.chapterListCache.put(id, null, list);
    }

    public void storeChapterContent(String cid, String id, ChapterContent content) {
        this.chapterContentCache.saveToDisk(cid, id, content);
    }

    public void putChapterContent(String cid, String bid, ChapterContent value) {
        chapterContentCache.put(cid, bid, value);
    }

    public void clear() {
        // Delegates only to the metadata cache's onEvicted; none of the disk caches is called
        // here.
        this.bookMetaCache.onEvicted();
    }

}
