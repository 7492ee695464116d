/*
 * Runs LocalBookDao under Robolectric on a fresh helper and DAO for each test. The tests cover
 * lookup of books by id, path and source, hiding of secret books, chapters added in batches and
 * listed in order with a counted total, and bookmarks listed newest first and deleted along with
 * secret books. The helpers build test objects; only mark writes to the database.
 */
package app.chapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalratec.localreader.modal.DBLocalBook;
import com.zalratec.localreader.modal.DBLocalBookChapter;
import com.zalratec.localreader.modal.DBLocalBookMark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalBookDaoTest {

    private LocalBookDao dao;

    @Before
    public void setUp() {
        // a fresh helper and DAO on this test's database
        OpenHelperManager.setHelper(null);
        // Clearing the singleton makes getInstance build a new DAO on the helper just reset, so no
        // state leaks between tests.
        LocalBookDao.instance = null;
        dao = LocalBookDao.getInstance();
    }

    private static DBLocalBook book(String name, String group, long readTime) {
        DBLocalBook book = new DBLocalBook();
        book.setBname(name);
        // The path is built from the name, so getBookByPath can find a book by the same rule, e.g.
        // "乙" gives /sdcard/books/乙.txt.
        book.setBookPath("/sdcard/books/" + name + ".txt");
        book.setGroup(group);
        book.setLastReadTime(new Date(readTime));
        return book;
    }

    private static DBLocalBookChapter chapter(int cidx) {
        DBLocalBookChapter chapter = new DBLocalBookChapter();
        chapter.setCidx(cidx);
        chapter.setTitle("第" + cidx + "章");
        return chapter;
    }

    /**
     * Unlike book and chapter, this inserts at once, so the book must already have its id.
     */
    private DBLocalBookMark mark(DBLocalBook book, String content, long time) {
        DBLocalBookMark mark = new DBLocalBookMark();
        mark.setBid(book.getBid());
        mark.setContent(content);
        mark.setAddtimestamp(new Date(time));
        dao.insertBookmark(mark);
        return mark;
    }

    private static String names(List<DBLocalBook> books) {
        StringBuilder sb = new StringBuilder();
        for (DBLocalBook b : books) {
            sb.append(b.getBname()).append(' ');
        }
        // Names are joined with single spaces and the trailing one is trimmed, so a whole ordering
        // is checked as one string.
        return sb.toString().trim();
    }

    @Test
    public void booksAreFoundByIdPathAndSourceAndSecretOnesHidden() {
        DBLocalBook a = book("甲", "pack.zip", 1000);
        DBLocalBook b = book("乙", "", 2000);
        // a.getBid() is read afterwards, so addBooks is expected to set ids on the objects passed
        // in.
        dao.addBooks(Arrays.asList(a, b));

        assertEquals("甲", dao.getBook(a.getBid()).getBname());
        assertEquals(b.getBid(), dao.getBookByPath(new File("/sdcard/books/乙.txt")).getBid());
        assertTrue(dao.existsBySource("pack.zip"));
        assertFalse(dao.existsBySource("other.zip"));
        // With false both books come back, the later read time (2000) first; after setSecret, true
        // leaves out the secret one, and querySecretBooks returns only it.
        assertEquals("乙 甲", names(dao.getBooks(false)));

        dao.setSecret(a.getBid(), true);
        assertEquals("乙", names(dao.getBooks(true)));
        assertEquals("甲", names(dao.querySecretBooks()));
    }

    @Test
    public void chaptersAddUpOnTheBookAndListInChapterOrder() {
        DBLocalBook book = dao.insertBook(book("丙", "", 1000));

        // Chapters arrive out of order (1, 0) and in two batches; the list must be sorted by cidx,
        // carry the book's id, and total 3.
        dao.addChapters(book, Arrays.asList(chapter(1), chapter(0)));
        dao.addChapters(book, Arrays.asList(chapter(2)));

        List<DBLocalBookChapter> chapters = dao.getChapters(book.getBid());
        assertEquals(3, chapters.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("第" + i + "章", chapters.get(i).getTitle());
            assertEquals(book.getBid(), chapters.get(i).getBid());
        }
        assertEquals(3, dao.getBook(book.getBid()).getTotalChapter());
    }

    @Test
    public void bookmarksListNewestFirstAndGoWithTheirBook() {
        DBLocalBook book = dao.insertBook(book("丁", "", 1000));
        DBLocalBook other = dao.insertBook(book("戊", "", 1000));
        // A chapter is added so that deleteSecretBooks has chapters to remove as well.
        dao.addChapters(book, Arrays.asList(chapter(0)));
        mark(book, "旧", 1000);
        DBLocalBookMark newer = mark(book, "新", 3000);
        // The other book's bookmark, at 2000, lies between this book's two, so the list must
        // filter by book before ordering by time.
        mark(other, "他", 2000);

        assertEquals(2, dao.getBookmarks(book.getBid()).size());
        assertEquals("新", dao.getBookmarks(book.getBid()).get(0).getContent());
        dao.removeBookmark(newer);
        assertEquals("旧", dao.getBookmarks(book.getBid()).get(0).getContent());

        dao.setSecret(book.getBid(), true);
        // The secret book must go together with its chapters and bookmarks, while the other book's
        // bookmark stays.
        dao.deleteSecretBooks();
        assertNull(dao.getBook(book.getBid()));
        assertTrue(dao.getChapters(book.getBid()).isEmpty());
        assertTrue(dao.getBookmarks(book.getBid()).isEmpty());
        assertEquals(1, dao.getBookmarks(other.getBid()).size());
    }
}
