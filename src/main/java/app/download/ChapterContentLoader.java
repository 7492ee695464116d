/*
 * Chapter content task that fills in the cache hooks of ChapterContentTaskBase through the
 * manager's BookInfoStore, reached via the static getBookStore accessor. The cache is read using
 * the captured meta's id and the chapter id. A successful fetch is written back with
 * storeChapterContent and returned unchanged. BookCacheManager.loadChapterContentAsync builds it,
 * passing the same meta and chapter meta both as base fields and as captured copies.
 */
package app.download;

import com.zalratec.modal.Book;
import com.zalratec.modal.DBBookMeta;

/**
 * Loads chapter content, using the book store as cache.
 */
public class ChapterContentLoader extends BookCacheManager.ChapterContentTaskBase {

    private final BookCacheManager outer;
    private final DBBookMeta capturedMeta;
    private final Book.ChapterMeta capturedChapterMeta;

    public ChapterContentLoader(BookCacheManager cache,
                                 DBBookMeta meta, String sid,
                                 Book.ChapterMeta chapterMeta,
                                 BookCacheManager.LoadCallback<Book.ChapterContent> cb,
                                 int expTime,
                                 DBBookMeta capturedMeta,
                                 Book.ChapterMeta capturedChapterMeta) {
        cache.super(meta, sid, chapterMeta, cb, expTime);
        this.outer = cache;
        this.capturedMeta = capturedMeta;
        this.capturedChapterMeta = capturedChapterMeta;
    }

    @Override
    public Book.ChapterContent loadCachedContent() {
        return BookCacheManager.getBookStore(outer).getChapterContent(
                capturedMeta.getId(), capturedChapterMeta.id);
    }

    @Override
    public Book.ChapterContent cacheContent(Book.ChapterContent value) {
        BookCacheManager.getBookStore(outer).storeChapterContent(
                capturedChapterMeta.id, capturedMeta.getId(), value);
        return value;
    }
}
