/*
 * Robolectric tests for LocalBookImporter: title splitting against 130-line bookmark splitting,
 * the two-pass split of a file past 200000 bytes, including cancellation, charset detection, and
 * the refusals in archive import. Every ChapterLoadCallback outcome is appended to the shared
 * events list, and idleUntil runs the main looper so each AsyncTask's onPostExecute can deliver
 * it. The split helper then checks that the stored chapters cover the file end to end.
 */
package app.chapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalratec.localreader.LocalBooks;
import com.zalratec.localreader.modal.DBLocalBook;
import com.zalratec.localreader.modal.DBLocalBookChapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules the local-book import rests on: chapter splitting, charsets, archive refusals. */
@RunWith(RobolectricTestRunner.class)
public class LocalBookImporterTest {

    private File dir;
    private final List<String> events = new ArrayList<>();

    private final LocalBookImporter.ChapterLoadCallback callback = new LocalBookImporter.ChapterLoadCallback() {
        public void onLoaded() { events.add("loaded"); }
        public void onFailure(String message) {
            // The prefix is added only when the call comes off the main looper, so an assertion on
            // the bare "failure " text also proves the failure reached the main thread.
            events.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "off the main thread: ") + "failure " + message);
        }
        public void onBatchLoaded() { }
        public void onInitialLoaded() { events.add("initial"); }
    };

    @Before
    public void setUp() {
        LocalBooks.resetDatabase();
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * Each pass idles the main looper for 50 ms and sleeps 20 ms so the background task can
     * progress, for at most 200 passes; the final assertEquals fails on a missing event and on an
     * extra one.
     */
    private void idleUntil(int count) throws Exception {
        for (int i = 0; i < 200 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(count, events.size());
    }

    /** Splits the book as the reader does and checks the chapters tile the file without gaps. */
    private List<DBLocalBookChapter> split(DBLocalBook book, String... expected) throws Exception {
        // One loadChapters call is made per expected event, so passing "initial" and then "loaded"
        // runs a first split followed by a resumed one.
        for (String event : expected) {
            new LocalBookImporter().loadChapters(book, callback);
            idleUntil(events.size() + 1);
            assertEquals(event, events.get(events.size() - 1));
        }
        List<DBLocalBookChapter> chapters = LocalBookDao.getInstance().getChapters(book.getBid());
        long end = 0;
        // Indexes must run 0, 1, 2…, and each start offset must equal the sum of all earlier
        // lengths, so any gap, overlap or repeated chapter breaks the chain before the total is
        // compared with the file length.
        for (int i = 0; i < chapters.size(); i++) {
            assertEquals(i, chapters.get(i).getCidx());
            assertEquals(end, chapters.get(i).getStartOffset());
            end += chapters.get(i).getLength();
        }
        assertEquals(new File(book.getBookPath()).length(), end);
        return chapters;
    }

    private DBLocalBook book(String name, String text, String charset) throws Exception {
        return new LocalBookImporter().findOrCreateBook(LocalBooks.write(new File(dir, name), text, charset));
    }

    private static String chapterText(DBLocalBook book, DBLocalBookChapter chapter) throws Exception {
        byte[] all = Files.readAllBytes(new File(book.getBookPath()).toPath());
        // The slice is decoded with the charset stored on the book, which is the one the import
        // detected.
        return new String(all, (int) chapter.getStartOffset(), (int) chapter.getLength(), book.getCharset());
    }

    @Test
    public void titledTextSplitsAtTitlesAndUntitledTextInBlocksOf130Lines() throws Exception {
        DBLocalBook titled = book("titled.txt", LocalBooks.text(), "GBK");
        List<DBLocalBookChapter> chapters = split(titled, "initial");
        assertEquals(0, titled.getChapterType());
        assertEquals(3, chapters.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(LocalBooks.TITLES[i], chapters.get(i).getTitle());
            assertTrue(chapterText(titled, chapters.get(i)).startsWith(LocalBooks.TITLES[i]));
        }

        // a title-like line fewer than 4 lines after the last title does not split
        StringBuilder plain = new StringBuilder("第一章 开篇\n第二章 太近\n");
        for (int i = 1; i <= 400; i++) {
            plain.append(LocalBooks.line(0, i)).append('\n');
        }
        DBLocalBook untitled = book("plain.txt", plain.toString(), "UTF-8");
        chapters = split(untitled, "initial");
        assertEquals(1, untitled.getChapterType());
        assertEquals(4, chapters.size());
        assertEquals("书签1", chapters.get(0).getTitle());
        assertEquals("书签4", chapters.get(3).getTitle());
        assertTrue(chapterText(untitled, chapters.get(1)).startsWith(LocalBooks.line(0, 128) + "\n"));
    }

    @Test
    public void bookOver200KbIsSplitInTwoPassesWithoutGapsOrRepeats() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int c = 1; c <= 60; c++) {
            text.append("第").append(c).append("章 山行\n");
            for (int i = 1; i <= 70; i++) {
                text.append(LocalBooks.line(0, i)).append('\n');
            }
        }
        DBLocalBook book = book("long.txt", text.toString(), "UTF-8");
        assertTrue(new File(book.getBookPath()).length() > 200000);

        // a first split cancelled (the import dialog closed) fails once, on the main thread
        LocalBookImporter cancelled = new LocalBookImporter();
        // Cancelling before the load makes the first split return false without saving anything,
        // which loadChapters reports as code 1002 and an empty failure message.
        cancelled.cancel();
        cancelled.loadChapters(book, callback);
        idleUntil(1);
        assertEquals("failure ", events.remove(0));

        new LocalBookImporter().loadChapters(book, callback);
        idleUntil(1);
        assertEquals("initial", events.get(0));
        // The book is read back from the DAO so the resumed split sees import status 1 and the
        // chapters saved by the partial pass.
        DBLocalBook stored = LocalBookDao.getInstance().getBook(book.getBid());
        assertEquals(1, stored.getImportStatus());
        int firstPass = stored.getTotalChapter();
        // The first pass stops near 200000 bytes and drops its last, unfinished chapter, so fewer
        // than all 60 are stored.
        assertTrue(firstPass > 0 && firstPass < 60);

        List<DBLocalBookChapter> chapters = split(stored, "loaded");
        assertEquals(0, LocalBookDao.getInstance().getBook(book.getBid()).getImportStatus());
        // The resumed split starts at the dropped chapter's title line, so all 60 titles appear
        // once each, in order.
        assertEquals(60, chapters.size());
        for (int c = 0; c < 60; c++) {
            assertEquals("第" + (c + 1) + "章 山行", chapters.get(c).getTitle());
        }
    }

    @Test
    public void charsetIsFoundForGbkUtf8AndPlainAscii() throws Exception {
        String text = LocalBooks.text();
        LocalBookImporter importer = new LocalBookImporter();
        String gbk = importer.detectCharset(LocalBooks.write(new File(dir, "g.txt"), text, "GBK"));
        // A round trip is checked instead of a name, because GBK text must decode to the same
        // string under whatever name is returned.
        assertEquals(text, new String(text.getBytes("GBK"), Charset.forName(gbk)));
        assertEquals("UTF-8", importer.detectCharset(LocalBooks.write(new File(dir, "u.txt"), text, "UTF-8")));
        assertEquals("ASCII", importer.detectCharset(LocalBooks.write(new File(dir, "a.txt"), "Chapter 1\n", "UTF-8")));
    }

    @Test
    public void archiveImportRefusesRepeatsArchivesWithoutTxtAndOtherTypes() throws Exception {
        File zip = new File(dir, "pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write(LocalBooks.text().getBytes("UTF-8"));
        }
        File empty = LocalBooks.rar(new File(dir, "empty.rar"), new String[]{"readme.nfo"}, new byte[][]{new byte[8]});
        File other = LocalBooks.write(new File(dir, "book.7z"), "x", "UTF-8");

        final List<String> results = new ArrayList<>();
        LocalBookImporter.ImportCallback cb = new LocalBookImporter.ImportCallback() {
            public void onSuccess() { results.add("ok"); }
            public void onFailure(String msg) { results.add(msg); }
        };
        // The same zip goes in twice: the first import succeeds and the second must be refused as
        // already imported. The rar holds no .txt entry, and a .7z path fails the extension check.
        for (File file : new File[]{zip, zip, empty, other}) {
            new LocalBookImporter().importFile(file, cb, null);
            // Each import is awaited before the next starts, so the answers are appended to events
            // in input order.
            for (int i = 0; i < 200 && results.size() < 1; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            if (results.isEmpty()) {
                fail("no answer for " + file);
            }
            events.add(results.remove(0));
        }
        assertEquals("[ok, 该文件已经导入过, 压缩文件中没有可读内容, 暂时不支持这种文件类型]", events.toString());
    }
}
