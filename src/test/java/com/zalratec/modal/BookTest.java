/*
 * Checks how Book.BookInfo.mergeFromNewest folds a freshly fetched chapter list into the stored
 * one. A full list, or any list merged into an empty one, replaces the stored list object
 * outright. An onlyNewest list is spliced in from the position of its first cidx, or appended when
 * that cidx is absent. In that case the old book meta is kept, the reading position and last index
 * are taken from the new list, and the running memory size stays equal to a full recount.
 */
package com.zalratec.modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BookTest {

    /**
     * chapterListMemSizePlus keeps the list's running memory size in step with each added chapter,
     * which the recount check below relies on.
     */
    private static Book.BookInfo info(boolean onlyNewest, String... cidxs) {
        Book.BookInfo info = new Book.BookInfo();
        info.mChapterList.setOnlyNewest(onlyNewest);
        for (String cidx : cidxs) {
            Book.ChapterMeta cm = new Book.ChapterMeta();
            cm.id = "c" + cidx;
            cm.cidx = cidx;
            cm.title = "第" + cidx + "章";
            info.mChapterList.mChapters.add(cm);
            info.mChapterList.chapterListMemSizePlus(cm);
        }
        return info;
    }

    private static String cidxs(Book.ChapterList list) {
        StringBuilder sb = new StringBuilder();
        for (Book.ChapterMeta cm : list.mChapters) {
            sb.append(cm.cidx).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void fullListOrFirstListReplacesWhole() {
        Book.BookInfo info = info(false, "1", "2", "3");
        Book.BookInfo newest = info(false, "1", "2");
        newest.mBookMeta = new DBBookMeta();
        info.mergeFromNewest(newest);
        // assertSame: the new list and meta are adopted as the same objects, not copied.
        assertSame(newest.mChapterList, info.mChapterList);
        assertSame(newest.mBookMeta, info.mBookMeta);

        // An empty stored list counts as a first list, so even an onlyNewest list replaces it
        // whole.
        Book.BookInfo empty = info(false);
        Book.BookInfo partial = info(true, "5", "6");
        empty.mergeFromNewest(partial);
        assertSame(partial.mChapterList, empty.mChapterList);
    }

    @Test
    public void onlyNewestListReplacesFromItsFirstChapterOrAppends() {
        Book.BookInfo info = info(false, "1", "2", "3");
        DBBookMeta meta = new DBBookMeta();
        info.mBookMeta = meta;
        Book.BookInfo newest = info(true, "3", "4");
        // The changed title shows that chapter 3 in the result comes from the new list rather than
        // the old one.
        newest.mChapterList.mChapters.get(0).title = "第3章（修订）";
        newest.mChapterList.setReadingChn(2);
        newest.mChapterList.setLastChapterIndex("4");
        info.mergeFromNewest(newest);

        // "3" sits at index 2 of the old list, so everything from there on is replaced: old 1 and
        // 2, then new 3 and 4.
        assertEquals("1 2 3 4", cidxs(info.mChapterList));
        assertEquals("第3章（修订）", info.mChapterList.getChapter(2).title);
        assertSame(meta, info.mBookMeta);
        assertEquals(2, info.mChapterList.getReadingChn());
        assertEquals("4", info.mChapterList.getLastChapterIndex());
        int mem = info.mChapterList.getChapterListMemSize();
        // The size after the merge must equal a fresh recount, so the merge adjusts it
        // incrementally without drift.
        info.mChapterList.recountMemSize();
        assertEquals(info.mChapterList.getChapterListMemSize(), mem);

        // "6" is not in the list, so it is appended after 4 and no entry is made for 5.
        info.mergeFromNewest(info(true, "6"));
        assertEquals("1 2 3 4 6", cidxs(info.mChapterList));
    }
}
