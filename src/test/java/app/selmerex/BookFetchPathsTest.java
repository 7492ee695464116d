/*
 * Runs each book fetch path end to end against StandInServer on the ME and SO sources: a search
 * through SearchController, an intro through CacheLoader with BookSourceRouter's URL and loader,
 * and a chapter list plus one chapter's text through BookCacheManager. Every asynchronous answer
 * lands in a one-slot array that await polls while idling the main looper. A failure stores an
 * Integer code, which await rejects. setUp clears every singleton and the ORM helper, starts the
 * server and loads the config synchronously, because the routers build URLs from the served table.
 */
package app.selmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.shuqi.contq4.R;
import com.zalratec.activity.SearchActivity;
import com.zalratec.modal.Book;
import com.zalratec.modal.BookIntroData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import app.config.AdConfigManager;
import app.config.BookCategoryManager;
import app.config.ConfigUpdater;
import app.config.ListRuleManager;
import app.config.RuleManager;
import app.config.UrlManager;
import app.config.WapRuleManager;
import app.config.WebConfigManager;
import app.download.BookCacheManager;
import app.download.BookshelfManager;
import app.download.CacheLoader;
import app.download.SearchController;
import app.storage2.ConfigStore;
import app.storage2.DownloadStorage;
import standin.StandInData;
import standin.StandInServer;

/**
 * Issue 4: a catalogue search, a book intro, a chapter list and a chapter's text from the stand-in
 * server, on the "_ME" back end and on the signed "_SO" one, chosen by the source as
 * BookSourceRouter does.
 */
@RunWith(RobolectricTestRunner.class)
public class BookFetchPathsTest {

    @Before
    public void setUp() throws Exception {
        // Clearing the helper makes the database helper be created again for this test's
        // application.
        OpenHelperManager.setHelper(null);
        BookshelfManager.instance = null;
        BookCacheManager.instance = null;
        DownloadStorage.instance = null;
        CacheLoader.instance = null;
        ConfigStore.storage = null;
        UrlManager.instance = null;
        RuleManager.instance = null;
        ListRuleManager.instance = null;
        WapRuleManager.instance = null;
        WebConfigManager.instance = null;
        BookCategoryManager.instance = null;
        AdConfigManager.instance = null;
        ConfigUpdater.instance = null;
        StandInServer.start(0);
        // Config must be loaded before any URL is built below.
        assertTrue("config", ConfigUpdater.getInstance().new UpdateTask().doInBackground());
    }

    @After
    public void tearDown() {
        // the next search of the same words would count as a repeat
        SearchController.lastKeyword = "";
        StandInServer.stop();
    }

    @Test
    public void meSearchIntroChapterListAndText() throws Exception {
        StandInData.Book book = StandInData.BOOKS.get(0);
        int byName = 0;
        // Looks the by-name search type up by its label rather than hard-coding an index; an
        // absent label runs off the array and throws.
        while (SearchActivity.SEARCH_TYPE_LABELS[byName] != R.string.search_book) {
            byName++;
        }
        final Object[] found = { null };
        SearchController.startSearch(book.name.substring(0, 2), new SearchController.SearchCallback() {
            public void onSuccess(List<Book.BookMeta> data, boolean isEnd, int errCode, BookshelfManager.ShelfEntry first, boolean more) {
                found[0] = data;
            }
            public void onFailure(int errCode) { found[0] = errCode; }
        }, byName, 0, 10);
        // await returns Object, so the list cast is unchecked.
        @SuppressWarnings("unchecked")
        List<Book.BookMeta> hits = (List<Book.BookMeta>) await(found);
        assertEquals(book.name, hits.get(0).name);
        assertEquals(book.id, hits.get(0).getId());

        checkIntroListAndText("ME", book);
    }

    @Test
    public void soIntroChapterListAndText() throws Exception {
        StandInData.Book book = StandInData.BOOKS.get(1);
        // The router's SO intro URL already carries both signature parameters when it is built.
        String url = BookSourceRouter.getBookIntroUrl(book.id, "SO");
        assertTrue(url, url.contains("&encode_id=") && url.contains("&encode_sign="));
        checkIntroListAndText("SO", book);
    }

    private void checkIntroListAndText(String source, StandInData.Book book) throws Exception {
        String bid = book.id;
        // BookIntroPage's load
        final Object[] intro = { null };
        CacheLoader.getInstance().loadAsyncTyped(BookSourceRouter.getBookIntroUrl(bid, source),
                new CallbackTypes.ResultCallback<BookIntroData>() {
                    public void onError(int code) { intro[0] = code; }
                    public void onSuccess(BookIntroData result) { intro[0] = result; }
                }, BookSourceRouter.loadBookIntro(bid, source), 3600);
        BookIntroData data = (BookIntroData) await(intro);
        assertEquals(book.name, data.mBookMeta.getName());
        assertEquals(book.author, data.mBookMeta.getAuthor());

        // ContentManager's load of the chapter list, then of a chapter
        final Object[] info = { null };
        BookCacheManager.getInstance().loadBookInfoAsync(bid, source, new Callback<Book.BookInfo>(info));
        Book.BookInfo bookInfo = (Book.BookInfo) await(info);
        assertEquals(book.titles.length, bookInfo.mChapterList.size());
        // Index 1 is the second chapter, matched against titles[1].
        Book.ChapterMeta second = bookInfo.mChapterList.mChapters.get(1);
        assertEquals(book.titles[1], second.title);

        final Object[] text = { null };
        BookCacheManager.getInstance().loadChapterContentAsync(bookInfo.mBookMeta, source, second,
                new Callback<Book.ChapterContent>(text));
        String content = ((Book.ChapterContent) await(text)).mContent;
        // Only the first and last paragraphs are compared, trimmed, so whitespace differences
        // don't matter. The text must also contain no tag bracket and not the phrase checked in
        // the last assertion.
        String[] paragraphs = book.chapters[1].split("\n");
        assertTrue(content, content.contains(paragraphs[0].trim()));
        assertTrue(content, content.contains(paragraphs[paragraphs.length - 1].trim()));
        assertFalse(content, content.contains("<"));
        assertFalse(content, content.contains("提醒您"));
    }

    /**
     * Stores either the result or the error code in the shared box; isLocal and the success-side
     * errorCode are ignored.
     */
    private static class Callback<T> implements BookCacheManager.LoadCallback<T> {
        final Object[] box;

        Callback(Object[] box) {
            this.box = box;
        }

        public void onSuccess(T result, boolean isLocal, int errorCode) {
            box[0] = result;
        }

        public void onFailure(int errorCode) {
            box[0] = errorCode;
        }
    }

    /** Runs the main looper until the background task has answered into box[0]. */
    private static Object await(Object[] box) throws InterruptedException {
        // Up to 300 rounds of 50 ms looper idling, with 20 ms sleeps so worker threads can post.
        for (int i = 0; i < 300 && box[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertNotNull("no answer", box[0]);
        // An Integer in the box means a failure callback ran, and its code is shown in the
        // message.
        assertFalse("failed with code " + box[0], box[0] instanceof Integer);
        return box[0];
    }
}
