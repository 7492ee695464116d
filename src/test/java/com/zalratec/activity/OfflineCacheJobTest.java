/*
 * Tests for caching a whole book for offline reading, run under Robolectric. In each test a book
 * is shelved and caching is asked for from its intro page. CacheManager's worker thread then
 * stores every chapter, while the test polls with ScreensFixture.waitFor until the job has left
 * the manager and the shelf record shows cache status 2. The CacheManager and BookshelfManager
 * singletons are read both by the test and by CacheManagerActivity. The tests cover listing a
 * finished book, pausing a queued job, the mobile-data prompt, and recovery after the server has
 * been down.
 */
package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.common2.NetworkUtil;
import app.download.BookCacheManager;
import app.download.BookshelfManager;
import app.download.CacheManager;
import standin.StandInData;
import standin.StandInServer;

/** Issue 12: whole-book offline cache, the cache manager screen, and reading the cached book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        // setup() takes the activity through create, start and resume. The intro's data arrives
        // asynchronously, so the cache button is clicked only once bookData is set.
        BookIntroPage page = Robolectric.buildActivity(BookIntroPage.class, intent).setup().get();
        ScreensFixture.waitFor("intro " + bid, () -> page.bookData != null);
        page.findViewById(R.id.btn_cache_book).performClick();
    }

    private static void startManager() {
        // MainService.startManageThread does this once MainActivity has started
        Thread thread = CacheManager.startThread();
        if (!thread.isAlive()) {
            thread.start();
        }
    }

    private static boolean cached(String bid) {
        // Both conditions must hold: the job has left the manager's queue, and the shelf record
        // reports cache status 2. A paused job leaves the record at 1, so checking the queue alone
        // is not enough.
        return CacheManager.getInstance().findJob(bid) == null
                && BookshelfManager.getInstance().getRecord(bid).getCacheStatus() == 2;
    }

    private static void assertEveryChapterStored(String bid) {
        // The book info is read from local storage, not the server. For a book with 3 chapters,
        // the list must have 3 entries, and chapters 0, 1 and 2 must each have stored content for
        // their id.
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
        ScreensFixture.shelve("1001");
        startManager();
        cacheFromIntro("1001");
        // The job is queued as soon as the button is clicked, before the manager thread has run
        // any of it.
        assertNotNull(CacheManager.getInstance().findJob("1001"));
        ScreensFixture.waitFor("cache", () -> cached("1001"));
        assertEveryChapterStored("1001");

        CacheManagerActivity screen = Robolectric.buildActivity(CacheManagerActivity.class).setup().get();
        // Once the job is finished it no longer appears among the job rows. The book is listed
        // instead among pendingBooks, under a header row whose view type is 1.
        assertEquals(0, screen.jobItems.size());
        assertEquals("1001", screen.pendingBooks.get(0).record.getId());
        assertEquals(2, screen.adapter.getCount());               // the cached header and the book
        assertEquals(1, screen.adapter.getItemViewType(0));
        ScreensFixture.shot(screen, "done");

        // With the server stopped, the reader can get its chapter text only from the local cache.
        StandInServer.stop();
        Intent read = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra("id", "1001").putExtra("srcinfo", "ME");
        ContentActivity reader = Robolectric.buildActivity(ContentActivity.class, read).setup().get();
        ScreensFixture.waitFor("chapter text", () -> reader.readerView.getCurChapter() != null
                && reader.readerView.getCurChapter().text.length() > 0);
        // Takes the first line of chapter 0's raw text; its first 20 characters must appear in
        // what the reader shows.
        String first = StandInData.find("1001").chapters[0].split("\n")[0];
        assertTrue(reader.readerView.getCurChapter().text.toString().contains(first.substring(0, 20)));
    }

    @Test
    public void secondJobPausedFromTheScreenWaitsThenResumes() throws Exception {
        ScreensFixture.shelve("1001");
        ScreensFixture.shelve("1002");
        cacheFromIntro("1001");
        cacheFromIntro("1002");
        // No manager thread is running yet, so both jobs are still queued and the screen lists
        // them in the order they were requested.
        CacheManagerActivity screen = Robolectric.buildActivity(CacheManagerActivity.class).setup().get();
        assertEquals("1002", screen.jobItems.get(1).job.getKey());
        // Adapter position 0 is the header, so the second job's row is at position 2. The same row
        // view is kept and clicked again later to resume the job.
        android.view.View row = screen.adapter.getView(2, null, screen.listView);
        row.findViewById(R.id.image_view_cache_op).performClick();       // pause the waiting job
        assertEquals("暂停中", ((TextView) row.findViewById(R.id.text_view_status)).getText().toString());

        startManager();
        ScreensFixture.waitFor("first job", () -> cached("1001"));
        ScreensFixture.waitFor("finish broadcast", () -> screen.jobItems.size() == 1);  // the screen reloads
        Thread.sleep(1500);                                                 // the manager polls every 500 ms
        // Although the first job has finished and the manager has polled several times, the paused
        // job is still paused, and its shelf record stays at 1.
        assertEquals(CacheJob.Status.PAUSE, CacheManager.getInstance().findJob("1002").getStatus());
        assertEquals(1, BookshelfManager.getInstance().getRecord("1002").getCacheStatus());

        row.findViewById(R.id.image_view_cache_op).performClick();       // resume
        ScreensFixture.waitFor("second job", () -> cached("1002"));
        ScreensFixture.waitFor("second finish broadcast", () -> screen.jobItems.isEmpty());
        // Both cached books are now listed, and the job rows are empty.
        assertEquals(2, screen.pendingBooks.size());
        assertEveryChapterStored("1002");
        assertNull(CacheManager.getInstance().findJob("1002"));
    }

    @Test
    public void onMobileDataOnlyAConfirmedJobRunsTheOtherWaitsForWifi() throws Exception {
        ScreensFixture.shelve("1001");
        ScreensFixture.shelve("1002");
        // Book 1002 is queued while the network is still Wi-Fi, so no confirmation is asked for.
        cacheFromIntro("1002");                                            // queued on Wi-Fi
        ScreensFixture.network(ConnectivityManager.TYPE_MOBILE);
        // No broadcast receiver runs in this test, so the network change is passed to the manager
        // by hand.
        CacheManager.getInstance().onNetChanged(NetworkUtil.getNetType());  // as MainService's receiver
        cacheFromIntro("1001");
        // On mobile data the intro page asks first, so no job exists until the dialog's confirm
        // button is clicked.
        assertNull("asks first on mobile data", CacheManager.getInstance().findJob("1001"));
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        startManager();
        ScreensFixture.waitFor("confirmed job", () -> cached("1001"));

        // The confirmed job has run, but the one queued without confirmation stays WAITING while
        // the network is mobile.
        assertEquals(CacheJob.Status.WAITING, CacheManager.getInstance().findJob("1002").getStatus());
        CacheManagerActivity screen = Robolectric.buildActivity(CacheManagerActivity.class).setup().get();
        // Book 1001 is finished, so 1002's row follows the header at position 1.
        android.view.View row = screen.adapter.getView(1, null, screen.listView);
        assertEquals("等待中(非wifi)", ((TextView) row.findViewById(R.id.text_view_status)).getText().toString());
        ScreensFixture.shot(screen, "waiting");

        // Switching back to Wi-Fi and telling the manager lets the waiting job run to completion.
        ScreensFixture.network(ConnectivityManager.TYPE_WIFI);
        CacheManager.getInstance().onNetChanged(NetworkUtil.getNetType());
        ScreensFixture.waitFor("job on Wi-Fi", () -> cached("1002"));
    }

    @Test
    public void jobFailingWhileTheServerIsDownIsOfferedForRefreshThenCompletes() throws Exception {
        ScreensFixture.shelve("1001");
        cacheFromIntro("1001");
        // The port is saved before stopping, so StandInServer.start can bring the server back on
        // the same port.
        int port = StandInServer.port;
        StandInServer.stop();
        startManager();
        // findJob is checked for null first, because the job may be gone, and calling getStatus on
        // null would throw inside the poll.
        ScreensFixture.waitFor("refresh state", () -> CacheManager.getInstance().findJob("1001") != null
                && CacheManager.getInstance().findJob("1001").getStatus() == CacheJob.Status.REFRESH);
        CacheManagerActivity screen = Robolectric.buildActivity(CacheManagerActivity.class).setup().get();
        android.view.View row = screen.adapter.getView(1, null, screen.listView);
        // A job in REFRESH status is shown with the same label as a paused job.
        assertEquals("暂停中", ((TextView) row.findViewById(R.id.text_view_status)).getText().toString());

        StandInServer.start(port);
        // Clicking the row's button in REFRESH status starts the job again, and this time every
        // chapter downloads.
        row.findViewById(R.id.image_view_cache_op).performClick();          // refresh
        ScreensFixture.waitFor("cache after refresh", () -> cached("1001"));
        assertEveryChapterStored("1001");
    }
}
