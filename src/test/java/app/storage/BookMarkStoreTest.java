/*
 * Tests bookmark storage through the BookshelfManager singleton on a Robolectric database. Marks
 * are added for two books and for an empty book id, then the test checks the stored count, the
 * newest-first order for one book, and three ways of removing marks: one mark, all marks of given
 * read records, and a given list of marks.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalratec.modal.DBBookMark;
import com.zalratec.modal.DBReadRecord;

import app.download.BookshelfManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookMarkStoreTest {

    private BookshelfManager manager;

    @Before
    public void setUp() {
        // a fresh helper and stores on this test's database
        OpenHelperManager.setHelper(null);
        // Clearing the static instance makes getInstance build a new manager, so no stores from an
        // earlier test's helper are reused.
        BookshelfManager.instance = null;
        manager = BookshelfManager.getInstance();
    }

    /**
     * Adds a mark through the manager and returns that object, so a test can later remove exactly
     * this mark.
     */
    private DBBookMark add(String bid, String content, long time) {
        DBBookMark mark = new DBBookMark();
        mark.setBid(bid);
        mark.setContent(content);
        mark.setAddtimestamp(new Date(time));
        manager.addBookMark(mark);
        return mark;
    }

    @Test
    public void bookmarksAreAddedListedNewestFirstAndRemoved() {
        add("b1", "旧", 1000);
        DBBookMark newer = add("b1", "新", 3000);
        add("b2", "他", 2000);
        // The count of three below shows that a mark with an empty book id is not stored.
        add("", "无书", 4000);

        assertEquals(3, manager.bookMarkDao.bookMarkDao.countOf());
        List<DBBookMark> marks = manager.getBookMarks("b1");
        assertEquals(2, marks.size());
        // Newest first: the mark with time 3000 comes before the one with time 1000.
        assertEquals("新", marks.get(0).getContent());

        manager.removeBookMark(newer);
        assertEquals("旧", manager.getBookMarks("b1").get(0).getContent());

        // Only the record's book id matters here; all marks of b1 go, whatever their time.
        manager.removeMarksForRecords(Collections.singletonList(new DBReadRecord("b1", "")));
        assertTrue(manager.getBookMarks("b1").isEmpty());
        manager.removeBookMarks(manager.getBookMarks("b2"));
        assertTrue(manager.getBookMarks("b2").isEmpty());
    }
}
