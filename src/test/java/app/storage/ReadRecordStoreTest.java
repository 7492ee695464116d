/*
 * Tests read records on the shelf: the capacity limit, counts per shelf area, soft deletion, and
 * update methods that write their columns straight to the database. Config.shelfCapacity is
 * static, so the test saves it when the class is constructed and puts it back after each test,
 * keeping the lowered limit from reaching other tests.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.utils.config.Config;
import com.zalratec.modal.DBReadRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadRecordStoreTest {

    /**
     * Read once per test instance, before any test changes it.
     */
    private final int capacity = Config.shelfCapacity;
    private ReadRecordStore store;

    @Before
    public void setUp() {
        OpenHelperManager.setHelper(null);
        store = new ReadRecordStore();
    }

    @After
    public void restoreCapacity() {
        Config.shelfCapacity = capacity;
    }

    @Test
    public void shelfRecordsAreAddedCountedByAreaAndSoftDeleted() {
        // With room for two books, the third add returns false.
        Config.shelfCapacity = 2;
        assertTrue(store.addToBookshelf("b1", "SO"));
        assertTrue(store.addToBookshelf("b2", "SO"));
        assertFalse(store.addToBookshelf("b3", "SO"));

        // Moving b2 to area 2 leaves b1 as the only book in area 0, so the area 0 listing starts
        // with b1, countBookshelfBooks(-1) counts both areas (2) and area 2 counts 1.
        store.getReadRecord("b2").updateBookshelfArea(2);
        assertEquals(2, store.countBookshelfBooks(-1));
        assertEquals("b1", store.getBookshelfRecords(0, true).get(0).getId());
        assertEquals(1, store.countBookshelfBooks(2));

        // Removal is soft: the record is still found and flagged deleted, but it is off the shelf
        // and out of the count, which drops from 2 to 1.
        store.removeRecordById("b1");
        assertFalse(store.isOnBookshelf("b1"));
        assertTrue(store.getReadRecord("b1").isDeleted());
        assertEquals(1, store.countBookshelfBooks(-1));
    }

    @Test
    public void recordUpdatesWriteTheirColumns() {
        store.addToBookshelf("b1", "SO");
        DBReadRecord record = store.getReadRecord("b1");

        // The values are checked on a fresh read, so these calls must save to the database and not
        // only change the object in memory.
        record.updateChapter(5, "c5", "第五章", "site.example");
        record.updateCacheChn(12);

        DBReadRecord stored = store.getReadRecord("b1");
        assertEquals("c5", stored.getCid());
        assertEquals(5, stored.getCidx());
        assertEquals("第五章", stored.getCname());
        assertEquals("site.example", stored.getSite());
        assertEquals(12, stored.getCacheChn());
    }
}
