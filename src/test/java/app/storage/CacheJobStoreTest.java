/*
 * Tests the cache-job queue: a book may have only one live job, and a deleted job leaves the queue
 * but keeps its row, so it can be read back and saved again. Each test resets the helper and the
 * BookshelfManager singleton, because saving a job is also expected to put the book on the shelf.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalratec.modal.CacheJob;
import com.zalratec.modal.DBCacheJob;

import app.download.BookshelfManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheJobStoreTest {

    private CacheJobStore store;

    @Before
    public void setUp() {
        OpenHelperManager.setHelper(null);
        BookshelfManager.instance = null;
        store = new CacheJobStore();
    }

    private static DBCacheJob job(String bookId) {
        return DBCacheJob.createCacheDownloadJob(bookId, "SO", 0, false);
    }

    @Test
    public void oneLiveJobPerBookAndDeletedJobsLeaveTheQueue() {
        DBCacheJob first = job("b1");
        assertTrue(store.saveCacheJob(first));
        // A second job for b1 is refused while the first is still live.
        assertFalse(store.saveCacheJob(job("b1")));
        assertTrue(store.saveCacheJob(job("b2")));

        // delete marks the job DELETED instead of removing its row: getCacheJob still finds it,
        // while hasCacheJob and getAllCacheJobs (now only b2) skip it.
        first.delete();
        assertFalse(store.hasCacheJob("b1"));
        assertEquals(1, store.getAllCacheJobs().size());
        assertEquals(CacheJob.Status.DELETED, store.getCacheJob("b1").getStatus());

        // A new job for a book whose job was deleted is accepted and sets the stored status back
        // to WAITING.
        assertTrue(store.saveCacheJob(job("b1")));
        assertEquals(CacheJob.Status.WAITING, store.getCacheJob("b1").getStatus());
        assertTrue(BookshelfManager.getInstance().hasRecord("b1"));
    }
}
