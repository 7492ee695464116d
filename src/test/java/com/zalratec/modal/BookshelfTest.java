/*
 * Checks how Bookshelf sorts shelf entries into its main list and its area directories, and how
 * move, remove and the update counts behave. Entries are built from "id:area:readTime" specs. Area
 * 0 forms the main list, and every other area becomes a directory, ordered by area number.
 * Config.fatAutoRemoveChapterNum is a shared static, so its value is saved when each test instance
 * is created and restored afterwards.
 */
package com.zalratec.modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.utils.config.Config;

import app.download.BookshelfManager.ShelfEntry;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BookshelfTest {

    /**
     * JUnit creates a fresh instance per test method, so this captures the threshold before that
     * test changes it.
     */
    private final int fatThreshold = Config.fatAutoRemoveChapterNum;

    @After
    public void restoreThreshold() {
        Config.fatAutoRemoveChapterNum = fatThreshold;
    }

    /** A shelf entry "id:area:readTime". */
    private static ShelfEntry entry(String spec) {
        // p[0] is the id, p[1] the shelf area and p[2] the read timestamp; a spec without two
        // colons throws.
        String[] p = spec.split(":");
        ShelfEntry e = new ShelfEntry();
        e.record = new DBReadRecord(p[0], "");
        e.record.setBookshelfArea(Integer.parseInt(p[1]));
        e.record.setReadTimestamp(Integer.parseInt(p[2]));
        // The meta stays empty unless unread() fills it in.
        e.meta = new DBBookMeta();
        return e;
    }

    private static Bookshelf shelf(ShelfEntry... entries) {
        Bookshelf shelf = new Bookshelf();
        // The ArrayList copy hands parseFrom a resizable list, which Arrays.asList alone is not.
        shelf.parseFrom(new ArrayList<ShelfEntry>(Arrays.asList(entries)));
        return shelf;
    }

    private static String ids(List<ShelfEntry> books) {
        StringBuilder sb = new StringBuilder();
        for (ShelfEntry e : books) {
            sb.append(e.record.getId()).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Each selected id maps to its Position from findBook; an unknown id would be stored with
     * null.
     */
    private static BookshelfSelectBooks select(Bookshelf shelf, String... ids) {
        BookshelfSelectBooks selected = new BookshelfSelectBooks();
        for (String id : ids) {
            selected.put(id, shelf.findBook(id));
        }
        return selected;
    }

    @Test
    public void parseFromGroupsByAreaAndFindBookLocatesThem() {
        // Directories come out in area order 1, 2, 4 whatever the input order, and books keep
        // their input order within an area (f1 before f2).
        Bookshelf shelf = shelf(entry("a:0:1"), entry("w:4:1"), entry("f1:2:1"),
                entry("b:0:1"), entry("x:1:1"), entry("f2:2:1"));

        assertEquals("a b", ids(shelf.getMainBooks()));
        assertEquals(3, shelf.getDirNum());
        assertEquals(Arrays.asList(1, 2, 4), Arrays.asList(shelf.getDir(0).getArea(),
                shelf.getDir(1).getArea(), shelf.getDir(2).getArea()));
        assertEquals("f1 f2", ids(shelf.getDir(1).getBooks()));

        Bookshelf.Position inDir = shelf.findBook("f2");
        // f2 is in directory index 1 (area 2) at position 1; main-list books report directory -1
        // and area 0.
        assertEquals(Arrays.asList(1, 1, 2), Arrays.asList(inDir.getDirNo(), inDir.getPos(), inDir.getArea()));
        Bookshelf.Position inMain = shelf.findBook("b");
        assertEquals(Arrays.asList(-1, 1, 0), Arrays.asList(inMain.getDirNo(), inMain.getPos(), inMain.getArea()));
        assertNull(shelf.findBook("none"));
    }

    @Test
    public void moveLeavesLocalAndWebBooksWhereTheyAre() {
        Bookshelf shelf = shelf(entry("a:0:30"), entry("b:0:10"), entry("f:2:20"),
                entry("l:3:1"), entry("w:4:1"));

        // Of a, l and w, only a actually moves into area 2, so the count is 1; l in area 3 and w
        // in area 4 stay put, and a ends up ahead of f.
        assertEquals(1, shelf.move(select(shelf, "a", "l", "w").getAll(), 2));
        assertEquals("b", ids(shelf.getMainBooks()));
        assertEquals("a f", ids(shelf.getDirByArea(2).getBooks()));
        assertEquals("l", ids(shelf.getDirByArea(3).getBooks()));
        assertEquals("w", ids(shelf.getDirByArea(4).getBooks()));

        // Area 3 is not accepted as a target: nothing moves and 0 is returned.
        assertEquals(0, shelf.move(select(shelf, "b").getAll(), 3));
        assertEquals("b", ids(shelf.getMainBooks()));
    }

    @Test
    public void moveOpensTargetDirInAreaOrderAndDropsEmptiedOne() {
        Bookshelf shelf = shelf(entry("a:0:1"), entry("f:2:1"), entry("w:4:1"));

        // Moving f to area 1 opens that directory at index 0, ahead of area 4, and the now empty
        // area 2 directory is dropped, leaving two.
        assertEquals(1, shelf.move(select(shelf, "f").getAll(), 1));

        assertEquals(2, shelf.getDirNum());
        assertEquals("f", ids(shelf.getDir(0).getBooks()));
        assertEquals(1, shelf.getDir(0).getArea());
        assertNull(shelf.getDirByArea(2));
    }

    @Test
    public void removeTakesSelectedBooksAndEmptiedDirs() {
        Bookshelf shelf = shelf(entry("a:0:1"), entry("b:0:1"), entry("f:2:1"), entry("l:3:1"));

        // Both a and f count as removed; the emptied area 2 directory goes too, leaving only area
        // 3.
        assertEquals(2, shelf.remove(select(shelf, "a", "f").getAll()));

        assertEquals("b", ids(shelf.getMainBooks()));
        assertEquals(1, shelf.getDirNum());
        assertEquals(3, shelf.getDir(0).getArea());
        assertNull(shelf.findBook("f"));
    }

    @Test
    public void updateNumCountsNewBooksButFatDirCountsBooksOverThreshold() {
        Config.fatAutoRemoveChapterNum = 50;
        ShelfEntry news = entry("a:0:1");
        news.record.setHasNew(true);
        ShelfEntry favNew = entry("f:2:1");
        favNew.record.setHasNew(true);
        // Per this method's name, area 1 here counts books over the unread threshold rather than
        // books flagged hasNew.
        ShelfEntry fat = unread(entry("x:1:1"), 60);
        ShelfEntry thin = unread(entry("y:1:1"), 10);
        thin.record.setHasNew(true);
        Bookshelf shelf = shelf(news, favNew, fat, thin);

        // 3 is the sum of the per-area counts: 1 in the main list, 1 in area 2 and 1 in area 1.
        assertEquals(3, shelf.getUpdateNum());
        assertEquals(1, shelf.getDirByArea(2).getUpdateNum());
        assertEquals(1, shelf.getDirByArea(1).getUpdateNum());

        Config.fatAutoRemoveChapterNum = 10;
        // The count is recomputed explicitly after the static threshold changes; at 10 both area 1
        // books count.
        shelf.getDirByArea(1).calcFatNum();
        assertEquals(2, shelf.getDirByArea(1).getUpdateNum());
    }

    /**
     * siteChn is set to 100 and cidx to 100 − unread − 1; for example unread 60 gives cidx 39 and
     * unread 10 gives cidx 89.
     */
    private static ShelfEntry unread(ShelfEntry e, int unread) {
        e.meta.setId(e.record.getId(), "");
        e.meta.setName("书" + e.record.getId());
        e.meta.setSiteChn(100);
        e.record.setCidx(100 - unread - 1);
        return e;
    }
}
