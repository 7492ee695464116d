package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.shuqi.contq4.R;
import com.zalratec.modal.Book;
import com.zalratec.modal.CacheJob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.download.BookCacheManager;
import app.download.BookshelfManager;
import app.download.CacheManager;
import standin.StandInData;
import standin.StandInServer;

/** Issue 12: whole-book offline cache, the cache manager screen, and reading the cached book. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheJobTest {

    @Before
    public void setUp() throws Exception {
        ScreensFixture.start();
    }

    @After
    public void tearDown() {
        ScreensFixture.stop();
    }

    /** The cache button of the book's intro page, once its intro has loaded. */
    private static void cacheFromIntro(String bid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookIntroPage.class)
                .putExtra("id", bid).putExtra("srcinfo", "ME");
        BookIntroPage page = Robolectric.buildActivity(BookIntroPage.class, intent).setup().get();
        ScreensFixture.waitFor("intro " + bid, () -> page.bookData != null);
        page.findViewById(R.id.btn_cache_book).performClick();
        assertNotNull(CacheManager.getInstance().findJob(bid));
    }

    private static void startManager() {
        // MainService.startManageThread does this once MainActivity has started
        Thread thread = CacheManager.startThread();
        if (!thread.isAlive()) {
            thread.start();
        }
    }

    private static boolean cached(String bid) {
        return CacheManager.getInstance().findJob(bid) == null
                && BookshelfManager.getInstance().getRecord(bid).getCacheStatus() == 2;
    }

    private static void assertEveryChapterStored(String bid) {
        Book.BookInfo info = BookCacheManager.getInstance().getBookInfo(bid, "ME", false);
        int chapters = StandInData.find(bid).chapters.length;
        assertEquals(chapters, info.mChapterList.size());
        for (int i = 0; i < chapters; i++) {
            assertTrue("chapter " + i, BookCacheManager.getInstance()
                    .hasChapterContent(bid, info.mChapterList.getChapter(i).id));
        }
    }

    @Test
    public void cachedBookIsStoredListedAsDoneAndReadsWithTheServerStopped() throws Exception {
        BookshelfJobTest.shelve("1001");
        startManager();
        cacheFromIntro("1001");
        ScreensFixture.waitFor("cache", () -> cached("1001"));
        assertEveryChapterStored("1001");

        CacheManagerActivity screen = Robolectric.buildActivity(CacheManagerActivity.class).setup().get();
        assertEquals(0, screen.jobItems.size());
        assertEquals("1001", screen.pendingBooks.get(0).record.getId());
        assertEquals(2, screen.adapter.getCount());               // the cached header and the book
        assertEquals(1, screen.adapter.getItemViewType(0));

        StandInServer.stop();
        Intent read = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra("id", "1001").putExtra("srcinfo", "ME");
        ContentActivity reader = Robolectric.buildActivity(ContentActivity.class, read).setup().get();
        ScreensFixture.waitFor("chapter text", () -> reader.readerView.getCurChapter() != null
                && reader.readerView.getCurChapter().text.length() > 0);
        String first = StandInData.find("1001").chapters[0].split("\n")[0];
        assertTrue(reader.readerView.getCurChapter().text.toString().contains(first.substring(0, 20)));
    }

    @Test
    public void secondJobPausedFromTheScreenWaitsThenResumes() throws Exception {
        BookshelfJobTest.shelve("1001");
        BookshelfJobTest.shelve("1002");
        cacheFromIntro("1001");
        cacheFromIntro("1002");
        CacheManagerActivity screen = Robolectric.buildActivity(CacheManagerActivity.class).setup().get();
        assertEquals("1002", screen.jobItems.get(1).job.getKey());
        android.view.View row = screen.adapter.getView(2, null, screen.listView);
        row.findViewById(R.id.image_view_cache_op).performClick();       // pause the waiting job
        assertEquals("暂停中", ((TextView) row.findViewById(R.id.text_view_status)).getText().toString());

        startManager();
        ScreensFixture.waitFor("first job", () -> cached("1001"));
        Thread.sleep(1500);                                                 // the manager polls every 500 ms
        assertEquals(CacheJob.Status.PAUSE, CacheManager.getInstance().findJob("1002").getStatus());
        assertEquals(1, BookshelfManager.getInstance().getRecord("1002").getCacheStatus());

        row.findViewById(R.id.image_view_cache_op).performClick();       // resume
        ScreensFixture.waitFor("second job", () -> cached("1002"));
        assertEveryChapterStored("1002");
        assertNull(CacheManager.getInstance().findJob("1002"));
    }
}
