/*
 * Book info task whose cache hooks work on the manager's store under a single local book id. The
 * preload is getCachedBookInfo for that id, and a fetch with chapters is stored as that id's meta
 * and regular chapter list.
 */
package app.download;

import com.zalratec.modal.Book;

/**
 * Loads book info, starting from the cached info of the given book id,
 * and stores the fetched result under that id.
 */
public class LocalBookInfoLoader extends BookCacheManager.BookInfoTaskBase {

    private final BookCacheManager outer;
    private final String localBookId;

    public LocalBookInfoLoader(BookCacheManager cache, BookCacheManager.LoadCallback<Book.BookInfo> cb,
                                String recordId, String sourceId,
                                String originalId, int cidx, String cname,
                                String lastChapterIndex, String lastChapterUrlId, String cacheSite,
                                int expTime, String localBookId) {
        cache.super(cb, recordId, sourceId, originalId, cidx, cname,
                lastChapterIndex, lastChapterUrlId, cacheSite, expTime);
        this.outer = cache;
        this.localBookId = localBookId;
    }

    @Override
    public Book.BookInfo doPreLoad() {
        return BookCacheManager.getInstance().getCachedBookInfo(localBookId);
    }

    @Override
    public Book.BookInfo doCacheData(Book.BookInfo value) {
        // A fetch without chapters is not stored; the callback receives whatever the store already
        // holds for the id instead, and if that is null the task reports failure.
        if (value.isChapterListEmpty()) {
            return BookCacheManager.getInstance().getCachedBookInfo(localBookId);
        }
        BookCacheManager.getBookStore(outer).addBookMeta(localBookId, value.mBookMeta);
        BookCacheManager.getBookStore(outer).addChapterList(localBookId, value.mChapterList);
        return value;
    }
}
