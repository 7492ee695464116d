/*
 * Static entry points that route each book request by source. "SO" goes to BookFetcher or to SO
 * URL templates, and any other value, null included, goes to BookRemoteApi or the ME templates.
 * URL builders take templates by key from UrlManager. SO templates also receive
 * UCManager.getUniqueId(), and the intro and change-source SO URLs pass through UrlSigner. Loader
 * methods return ValueLoader objects for callers to run later, while the fetch methods run at once
 * and pass the callee's result straight back.
 */
package app.selmerex;

import com.zalratec.activity.SearchActivity;
import com.zalratec.control.UCManager;
import com.zalratec.modal.Book;
import com.zalratec.modal.BookIntroData;
import com.zalratec.modal.CacheNode;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.modal.SuggestBooks;
import com.zalratec.view.SourceListDialog;
import com.shuqi.contq4.R;

import app.config.UrlManager;
import app.download.BookMetaCache;
import app.download.BookshelfManager;
import app.download.SearchController;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Routes book requests either to the "SO" source or to the default remote API.
 */
public class BookSourceRouter {

    /**
     * Forwards the keyword to BookRemoteApi.collectBook; there is no source check.
     */
    public static void addSearchHistory(String keyword) {
        BookRemoteApi.getInstance().collectBook(keyword);
    }

    /**
     * Sends only records whose source is not "SO". A null or empty list, or one where every record
     * is SO, makes no call.
     */
    public static void uploadLocalReadRecords() {
        List<DBReadRecord> records = BookshelfManager.getInstance().getAllRecords();
        if (records == null || records.size() == 0)
            return;
        Iterator<DBReadRecord> it = records.iterator();
        List<DBReadRecord> remote = new ArrayList<>();
        while (it.hasNext()) {
            DBReadRecord r = it.next();
            // Comparing against the literal keeps records with a null source in the remote list.
            if (!"SO".equals(r.getSrcInfo())) {
                remote.add(r);
            }
        }
        if (remote.size() > 0) {
            BookRemoteApi.getInstance().syncBookshelf(remote);
        }
    }

    /**
     * Example: source "SO" fills BOOKSUGGEST_URL_SO with the text and the unique id, while any
     * other source fills BOOKSUGGEST_URL_ME with the text only.
     */
    public static String getSuggestUrl(String text, String source) {
        if ("SO".equals(source))
            return UrlManager.getInstance().formatUrl("BOOKSUGGEST_URL_SO", text, UCManager.getUniqueId());
        return UrlManager.getInstance().getUrlWithParams("BOOKSUGGEST_URL_ME", text);
    }

    /**
     * Ignores source. searchType indexes SEARCH_TYPE_LABELS, and the label resource picks the
     * field name, "name", "author" or "tags", sent to searchNovel. An index past the array throws,
     * and an unmatched label returns 4 without a request.
     */
    public static int search(int searchType, String text, int page, int maxValue, SearchController.SearchResult result) {
        switch (SearchActivity.SEARCH_TYPE_LABELS[searchType]) {
            case R.string.search_book:
                return BookRemoteApi.getInstance().searchNovel("name", text, page, maxValue, result);
            case R.string.search_author:
                return BookRemoteApi.getInstance().searchNovel("author", text, page, maxValue, result);
            case R.string.search_tag:
                return BookRemoteApi.getInstance().searchNovel("tags", text, page, maxValue, result);
            default:
                return 4;
        }
    }

    /**
     * Only type is URL-encoded; the other values go into the template as given.
     */
    public static String getCategoryUrl(String type, String value, String filter, String sort, int page, int num) {
        return UrlManager.getInstance().getUrlWithParams("CATEGORY_URL_ME", StringUtils.encodeUrl(type), value, filter, sort, page, num);
    }

    /**
     * Always returns the remote list parser; there is no SO branch.
     */
    public static CallbackTypes.ValueLoader<CacheNode[], BookMetaCache.BookMetaResult> loadCacheNodes() {
        return BookRemoteApi.getInstance().newBookListParser();
    }

    public static CallbackTypes.ValueLoader<CacheNode[], BookIntroData> loadBookIntro(String id, String source) {
        if ("SO".equals(source))
            return BookFetcher.getInstance().loadBookIntro(id);
        return BookRemoteApi.getInstance().newBookIntroParser(id);
    }

    /**
     * The two templates take arguments in different orders, SO as page, id, text, value, extra,
     * unique id and ME as id, page, value, text, so each key's template must match its own list.
     */
    public static String getChangeSourceUrl(String id, String source, int page, String value, String text, String extra) {
        if ("SO".equals(source))
            return UrlSigner.signUrl(UrlManager.getInstance().formatUrl("CHANGE_SOURCE_URL_SO", page, id, StringUtils.encodeUrl(text), value, extra, UCManager.getUniqueId()));
        return UrlManager.getInstance().getUrlWithParams("CHANGE_SOURCE_URL_ME", id, page, value, StringUtils.encodeUrl(text));
    }

    public static String getBookIntroUrl(String id, String source) {
        if ("SO".equals(source))
            return UrlSigner.signUrl(UrlManager.getInstance().formatUrl("BOOKINTRO_URL_SO", id, UCManager.getUniqueId()));
        return UrlManager.getInstance().getUrlWithParams("BOOKINTRO_URL_ME", id);
    }

    public static CallbackTypes.ValueLoader<CacheNode[], SourceListDialog.SourceResult> loadSourceList(String source, int page) {
        if ("SO".equals(source))
            return BookFetcher.getInstance().loadSourceList(page);
        return BookRemoteApi.getInstance().newSourceListParser(page);
    }

    public static CallbackTypes.ValueLoader<CacheNode[], ArrayList<SuggestBooks.SuggestBook>> loadSuggestBooks(String source) {
        if ("SO".equals(source))
            return BookFetcher.getInstance().loadSuggestBooks();
        return BookRemoteApi.getInstance().newSuggestParser();
    }

    /**
     * The int status from either backend is returned unchanged.
     */
    public static int fetchBookInfo(String bookId, String source, String minChapterId, int maxChapterId, String bookUrl, String sourceName, String userId, String url, Book.BookInfo bookInfo) {
        if ("SO".equals(source))
            return BookFetcher.getInstance().fetchChapterList(bookId, minChapterId, maxChapterId, bookUrl, sourceName, userId, url, bookInfo);
        return BookRemoteApi.getInstance().loadChapterList(bookId, minChapterId, maxChapterId, bookUrl, sourceName, userId, url, bookInfo);
    }

    public static int fetchChapterContent(DBBookMeta book, String source, Book.ChapterMeta chapterMeta, Book.ChapterContent contentOut) {
        if ("SO".equals(source))
            return BookFetcher.getInstance().downloadChapterContent(book, chapterMeta, contentOut);
        return BookRemoteApi.getInstance().downloadChapter(book, chapterMeta, contentOut);
    }

    /**
     * Returns the chosen backend's boolean result; all collections are passed through untouched
     * here.
     */
    public static boolean fetchChapters(DBBookMeta book, String source, Book.ChapterMeta[] chapterMetas, ArrayList<Book.ChapterContent> contents, ArrayList<Book.ChapterMeta> saved) {
        if ("SO".equals(source))
            return BookFetcher.getInstance().saveChapterContents(book, chapterMetas, contents, saved);
        return BookRemoteApi.getInstance().downloadChapters(book, chapterMetas, contents, saved);
    }
}
