/*
 * Book info task for a read record that starts from preset info held by the caller, so no store
 * lookup happens before the fetch, and stores fetched results under the record's id.
 */
package app.download;

import com.zalratec.modal.Book;
import com.zalratec.modal.DBReadRecord;

/**
 * Loads book info for a read record, starting from preset info, and
 * stores the fetched result under the record's id.
 */
public class RecordBookInfoLoader extends BookCacheManager.BookInfoTaskBase {

    private final BookCacheManager outer;
    private final Book.BookInfo presetInfo;
    private final DBReadRecord record;

    public RecordBookInfoLoader(BookCacheManager cache, BookCacheManager.LoadCallback<Book.BookInfo> cb,
                                 String sourceId, String recordId,
                                 String originalId, int cidx, String cname,
                                 String lastChapterIndex, String lastChapterUrlId, String cacheSite,
                                 int expTime, Book.BookInfo preset, DBReadRecord record) {
        cache.super(cb, sourceId, recordId, originalId, cidx, cname,
                lastChapterIndex, lastChapterUrlId, cacheSite, expTime);
        this.outer = cache;
        this.presetInfo = preset;
        this.record = record;
    }

    @Override
    public Book.BookInfo doPreLoad() {
        return presetInfo;
    }

    @Override
    public Book.BookInfo doCacheData(Book.BookInfo value) {
        String recordId = record.getId();
        // Meta is stored before the empty-list check and before saveChapterList, which writes only
        // when the store has meta for the id.
        BookCacheManager.getBookStore(outer).addBookMeta(recordId, value.mBookMeta);

        if (value.isChapterListEmpty()) {
            // Without chapters, the result is replaced by the store's info for the record id.
            return outer.getCachedBookInfo(recordId);
        }

        // isOnlyNewest is read before the save, and if it was true it is set back to true on the
        // returned list afterwards.
        boolean partial = value.mChapterList.isOnlyNewest();
        outer.saveChapterList(recordId, value.mChapterList);
        if (partial) value.mChapterList.setOnlyNewest(true);
        return value;
    }
}
