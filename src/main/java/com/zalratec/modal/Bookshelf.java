/*
 * In-memory model of the bookshelf, built from a flat list of ShelfEntry records. Entries in the
 * base area go to mainBooks, and every other area becomes a DirBooks, kept sorted by area number.
 * Callers locate books with findBook and pass the resulting Position map to remove or move, which
 * edit only these lists and drop directories left empty. Positions hold directory indices that may
 * go stale after an edit, but both operations find entries by the entry itself.
 */
package com.zalratec.modal;

import com.shuqi.contq4.R;
import com.zalratec.ReaderApplication;

import app.download.BookshelfManager.ShelfEntry;
import app.download.DirManager;
import app.download.SettingsStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 书架：区域 0 的书直接放在主列表里，其它每个有书的区域是一个目录
 * （1 养肥区，2 藏经阁，3 本地书籍，4 网页收藏），目录按区域号排列。
 */
public class Bookshelf {

    public enum DIR_TYPE {
        DIR_TYPE_MAIN,
        DIR_TYPE_FAT,
        DIR_TYPE_CJ,
        DIR_TYPE_LOCAL,
        DIR_TYPE_WEBPAGE,
        DIR_TYPE_NORMAL
    }

    /**
     * 书架上一本书的位置：所在目录序号（主列表为 -1）、在列表中的位置和区域
     */
    public static class Position {
        /**
         * dirNo and pos are indices as of the findBook call. insertDir and dropEmptyDirs can shift
         * them afterwards.
         */
        public ShelfEntry book;
        public int dirNo;
        public int pos;
        public int area;

        public Position(ShelfEntry book, int dirNo, int pos, int area) {
            this.book = book;
            this.dirNo = dirNo;
            this.pos = pos;
            this.area = area;
        }

        public ShelfEntry getBook() {
            return book;
        }

        public int getDirNo() {
            return dirNo;
        }

        public int getPos() {
            return pos;
        }

        public int getArea() {
            return area;
        }

        public String getBid() {
            return book.record.getId();
        }
    }

    /**
     * 一个区域的书
     */
    public static class DirBooks {
        public int area;
        /**
         * Stored as passed in, not copied, so the per-area lists built by parseFrom become the
         * directories' own lists.
         */
        public List<ShelfEntry> books;
        /** 养肥区：未读章节达到阈值的书数 */
        public int fatNum = 0;

        public DirBooks(int area) {
            this(area, new ArrayList<ShelfEntry>());
        }

        public DirBooks(int area, List<ShelfEntry> books) {
            this.area = area;
            this.books = books;
            // Only the fat area computes fatNum at construction. For other areas it stays 0, and
            // getUpdateNum counts new books instead.
            if (area == DBReadRecord.E_BOOKSHELF_AREA_FAT) {
                calcFatNum();
            }
        }

        public ShelfEntry get(int index) {
            if (index < 0 || index >= books.size()) {
                return null;
            }
            return books.get(index);
        }

        public int size() {
            return books.size();
        }

        public int getArea() {
            return area;
        }

        public List<ShelfEntry> getBooks() {
            return books;
        }

        public String getDirName() {
            return DirManager.getInstance().getGroupName(area);
        }

        /** 只有养肥区有说明（当前的养肥阈值），其它为空 */
        public String getDirDesc() {
            if (area == DBReadRecord.E_BOOKSHELF_AREA_FAT) {
                // Formats fat_setting_msg with the threshold, which is read from SettingsStore on
                // each call.
                return ReaderApplication.getAppContext().getString(R.string.fat_setting_msg,
                        SettingsStore.getFatRemoveChapterNum());
            }
            return "";
        }

        /** 养肥区为已养肥的书数，其它目录为有更新的书数 */
        public int getUpdateNum() {
            if (area == DBReadRecord.E_BOOKSHELF_AREA_FAT) {
                return fatNum;
            }
            return countNew(books);
        }

        /**
         * Counts books whose unread count reaches the threshold, inclusive: threshold 50 and
         * unread counts 30, 50 and 80 give 2. The result is cached, so it must be recomputed after
         * the books or the threshold change.
         */
        public void calcFatNum() {
            int threshold = SettingsStore.getFatRemoveChapterNum();
            int num = 0;
            for (ShelfEntry entry : books) {
                if (entry.getUnreadCount() >= threshold) {
                    num++;
                }
            }
            fatNum = num;
        }
    }

    public List<ShelfEntry> mainBooks = new ArrayList<ShelfEntry>();
    public List<DirBooks> dirs = new ArrayList<DirBooks>();

    /**
     * 按记录的书架区域分组，保持原有顺序
     */
    public void parseFrom(ArrayList<ShelfEntry> entries) {
        // Both lists are replaced, so any earlier DirBooks and Positions no longer refer to this
        // shelf's lists.
        mainBooks = new ArrayList<ShelfEntry>();
        dirs = new ArrayList<DirBooks>();
        // Parallel lists: areas records each non-base area in first-seen order, and lists holds
        // that area's entries at the same index. This keeps the entry order within each area.
        ArrayList<Integer> areas = new ArrayList<Integer>();
        ArrayList<List<ShelfEntry>> lists = new ArrayList<List<ShelfEntry>>();
        for (ShelfEntry entry : entries) {
            int area = entry.record.getBookshelfArea();
            if (area == DBReadRecord.E_BOOKSHELF_AREA_BASE) {
                mainBooks.add(entry);
                continue;
            }
            int index = areas.indexOf(area);
            if (index == -1) {
                areas.add(area);
                lists.add(new ArrayList<ShelfEntry>());
                index = areas.size() - 1;
            }
            lists.get(index).add(entry);
        }
        // Directories are inserted sorted by area: areas seen as 3 then 1 end up as dirs [1, 3].
        for (int i = 0; i < areas.size(); i++) {
            insertDir(new DirBooks(areas.get(i), lists.get(i)));
        }
    }

    /** 按区域号插入目录 */
    public void insertDir(DirBooks dir) {
        int i = 0;
        // Stops at the first directory whose area is not smaller, so a new directory goes before
        // any existing one with the same area.
        while (i < dirs.size() && dirs.get(i).getArea() < dir.getArea()) {
            i++;
        }
        dirs.add(i, dir);
    }

    public boolean isEmpty() {
        return mainBooks.isEmpty() && dirs.isEmpty();
    }

    /** 有更新的书数 */
    public int getUpdateNum() {
        // Counts hasNew across every list, including the fat directory, unlike
        // DirBooks.getUpdateNum, which reports fatNum for that directory.
        int num = countNew(mainBooks);
        for (DirBooks dir : dirs) {
            num += countNew(dir.getBooks());
        }
        return num;
    }

    public static int countNew(List<ShelfEntry> books) {
        int num = 0;
        for (ShelfEntry entry : books) {
            if (entry.record.isHasNew()) {
                num++;
            }
        }
        return num;
    }

    public List<ShelfEntry> getMainBooks() {
        return mainBooks;
    }

    public int getMainBooksSize() {
        return mainBooks.size();
    }

    public int getDirNum() {
        return dirs.size();
    }

    public DirBooks getDir(int index) {
        if (index < 0 || index >= dirs.size()) {
            return null;
        }
        return dirs.get(index);
    }

    public DirBooks getDirByArea(int area) {
        for (DirBooks dir : dirs) {
            if (dir.getArea() == area) {
                return dir;
            }
        }
        return null;
    }

    public boolean containsArea(int area) {
        return getDirByArea(area) != null;
    }

    /** 按书籍id查找，找不到返回 null */
    public Position findBook(String bookId) {
        // Searches the main list first, then the directories in order. The first matching id wins,
        // and dirNo is -1 for the main list.
        for (int i = 0; i < mainBooks.size(); i++) {
            if (bookId.equals(mainBooks.get(i).record.getId())) {
                return new Position(mainBooks.get(i), -1, i, DBReadRecord.E_BOOKSHELF_AREA_BASE);
            }
        }
        for (int d = 0; d < dirs.size(); d++) {
            DirBooks dir = dirs.get(d);
            for (int i = 0; i < dir.size(); i++) {
                if (bookId.equals(dir.get(i).record.getId())) {
                    return new Position(dir.get(i), d, i, dir.getArea());
                }
            }
        }
        return null;
    }

    /**
     * 从书架上移除选中的书（只改内存中的书架），空了的目录一并去掉。
     *
     * @return 移除的书数
     */
    public int remove(Map<String, Position> positions) {
        int removed = 0;
        // Map keys are ignored. Null positions, and entries no longer on the shelf, are skipped
        // and not counted.
        for (Position position : positions.values()) {
            if (position != null && removeEntry(position.getBook())) {
                removed++;
            }
        }
        // Keeps every remaining DirBooks holding at least one book, as parseFrom and move also
        // leave them.
        dropEmptyDirs();
        return removed;
    }

    /**
     * 把选中的书移到另一个区域（只改内存中的书架）。本地书籍和网页收藏不能移动，也不能移入它们的区域。
     *
     * @return 移动（或已在目标区域）的书数
     */
    public int move(Map<String, Position> positions, int area) {
        int moved = 0;
        // A target of the local or webpage area rejects every book, so the result is 0.
        boolean fixedTarget = area == DBReadRecord.E_BOOKSHELF_AREA_LOCAL
                || area == DBReadRecord.E_BOOKSHELF_AREA_WEBPAGE;
        for (Position position : positions.values()) {
            if (position == null) {
                continue;
            }
            int from = position.getArea();
            if (fixedTarget || from == DBReadRecord.E_BOOKSHELF_AREA_LOCAL
                    || from == DBReadRecord.E_BOOKSHELF_AREA_WEBPAGE) {
                continue;
            }
            if (from != area) {
                ShelfEntry entry = position.getBook();
                // An entry that is no longer on the shelf is skipped and not counted.
                if (!removeEntry(entry)) {
                    continue;
                }
                List<ShelfEntry> target;
                if (area == DBReadRecord.E_BOOKSHELF_AREA_BASE) {
                    target = mainBooks;
                } else {
                    DirBooks dir = getDirByArea(area);
                    // A missing target directory is created and inserted in area order. For the
                    // fat area it starts with fatNum 0 until it is recomputed below.
                    if (dir == null) {
                        dir = new DirBooks(area);
                        insertDir(dir);
                    }
                    target = dir.getBooks();
                }
                insertByReadTime(target, entry);
            }
            moved++;
        }
        // Empty directories are dropped before the fat count is refreshed, and the refresh covers
        // books moved into or out of the fat directory.
        dropEmptyDirs();
        DirBooks fat = getDirByArea(DBReadRecord.E_BOOKSHELF_AREA_FAT);
        if (fat != null) {
            fat.calcFatNum();
        }
        return moved;
    }

    /** 最近阅读的在前 */
    public static void insertByReadTime(List<ShelfEntry> list, ShelfEntry entry) {
        int i = 0;
        // Entries with an equal timestamp stay ahead of the new one: timestamps [900, 500, 100]
        // plus 500 inserts at index 2, giving [900, 500, 500, 100]. The list must already be in
        // descending order for this to hold.
        while (i < list.size() && list.get(i).record.getReadTimestamp() >= entry.record.getReadTimestamp()) {
            i++;
        }
        list.add(i, entry);
    }

    /**
     * Relies on List.remove(Object), which removes the first element equal to entry, and stops at
     * the first list that held it.
     */
    public boolean removeEntry(ShelfEntry entry) {
        if (mainBooks.remove(entry)) {
            return true;
        }
        for (DirBooks dir : dirs) {
            if (dir.getBooks().remove(entry)) {
                return true;
            }
        }
        return false;
    }

    public void dropEmptyDirs() {
        // Removing through the iterator avoids a ConcurrentModificationException while deleting
        // during the walk.
        Iterator<DirBooks> it = dirs.iterator();
        while (it.hasNext()) {
            if (it.next().size() == 0) {
                it.remove();
            }
        }
    }
}
