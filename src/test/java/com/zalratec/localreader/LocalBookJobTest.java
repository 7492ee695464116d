/*
 * Imports .txt books into the local library and reads them, end to end under Robolectric with
 * native graphics. setUp resets the local book database, clears DisposableRes.instance and mounts
 * external storage, so each test writes its own books into storage through LocalBooks helpers.
 * Files are picked on the browse and scan screens by tapping laid-out list rows, and imports,
 * which finish in the background, are awaited by polling LocalBookDao. The reader tests then open
 * the stored book by id or through a VIEW intent and check what readerView's current chapter
 * holds.
 */
package com.zalratec.localreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.shuqi.contq4.R;
import com.zalratec.localreader.modal.DBLocalBook;
import com.zalratec.localreader.modal.DBLocalBookChapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.ad.feed.BookSourceDialog;
import app.chapter.LocalBookDao;
import app.chapter.LocalBookImporter;
import app.download.DisposableRes;

/** Issue 11: importing .txt books (browse, scan, archives) and reading them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalBookJobTest {

    private Application app;
    private File storage;

    @Before
    public void setUp() {
        // Each test starts with an empty book table, so bookCount() counts only its own imports.
        LocalBooks.resetDatabase();
        DisposableRes.instance = null;     // the reader tests' bookmarks marked its flag
        app = RuntimeEnvironment.getApplication();
        // the device's storage: a mounted sd card
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The mounted storage root is where the browse screen starts and what it passes on as the
        // scan path.
        storage = Environment.getExternalStorageDirectory();
    }

    /**
     * The same text saved as GBK and as UTF-8; the file name minus .txt becomes the book name.
     */
    private File gbk() throws Exception {
        return LocalBooks.write(new File(storage, "竹溪GBK.txt"), LocalBooks.text(), "GBK");
    }

    private File utf8() throws Exception {
        return LocalBooks.write(new File(storage, "竹溪UTF8.txt"), LocalBooks.text(), "UTF-8");
    }

    /**
     * Each round idles the main looper 50 ms of shadow time, checks, then sleeps 20 ms of real
     * time so background threads advance; 200 rounds allow about 4 s of real sleep before failing.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Taps the list row of the named file, as a finger does (the row view carries its holder). */
    private static void tapRow(ListView list, String name) {
        // The list has no child views until it is measured and laid out; 1080x1920 gives it a
        // screen-sized area.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getCount(); i++) {
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) {
                // Selecting the row and laying out again brings it into view; its child index is
                // position minus first visible, e.g. position 12 with 10 first visible is child 2.
                list.setSelection(i);
                list.layout(0, 0, 1080, 1920);
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                // The row view is passed, not null, because the screen reads its holder from it.
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // Fails when no row's File has that name.
        fail("no row " + name);
    }

    private ActivityController<LocalBookBrowseActivity> browse() {
        return Robolectric.buildActivity(LocalBookBrowseActivity.class).setup();
    }

    private int bookCount() {
        return LocalBookDao.getInstance().getBooks(false).size();
    }

    private Intent next() {
        // Each call consumes one started intent, so calls must follow the order of the starts.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Two encodings are imported in one batch, then the GBK row is reopened as an imported book.
     */
    @Test
    public void browseImportsCheckedTxtFilesAndReadNowOpensTheReader() throws Exception {
        gbk();
        utf8();
        // the shelf's "add book" dialog leads here
        BookSourceDialog source = new BookSourceDialog(Robolectric.setupActivity(Activity.class));
        source.show();
        source.findViewById(R.id.textview_import_book).performClick();
        Intent intent = next();
        assertEquals(LocalBookBrowseActivity.class.getName(), intent.getComponent().getClassName());
        // The captured intent builds the browse screen, which starts at the storage root.
        LocalBookBrowseActivity screen = Robolectric.buildActivity(LocalBookBrowseActivity.class, intent).setup().get();
        assertEquals(storage.getAbsolutePath(), screen.currentPathView.getText().toString());

        tapRow(screen.dirListView, "竹溪GBK.txt");
        tapRow(screen.dirListView, "竹溪UTF8.txt");
        // Tapping the two .txt rows checks them and shows the bottom tool bar with the import
        // action.
        assertEquals(View.VISIBLE, screen.bottomToolView.getVisibility());
        screen.importView.performClick();
        // Two stored books and a hidden tool bar together mark the import as finished; the toast
        // then says "导入成功".
        waitFor("import", () -> bookCount() == 2);
        waitFor("import done", () -> screen.bottomToolView.getVisibility() == View.GONE);
        assertEquals("导入成功", ShadowToast.getTextOfLatestToast());
        assertEquals("竹溪GBK", LocalBookDao.getInstance().getBookByPath(new File(storage, "竹溪GBK.txt")).getBname());
        com.zalratec.activity.ScreensFixture.shot(screen, "browse");

        // an imported row now offers "read now"
        tapRow(screen.dirListView, "竹溪GBK.txt");
        ViewGroup items = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_items);
        items.getChildAt(0).performClick();
        Intent read = next();
        assertEquals(LocalBookReaderActivity.class.getName(), read.getComponent().getClassName());
        // The reader is started with the stored bid in the bookid extra.
        assertEquals(LocalBookDao.getInstance().getBookByPath(new File(storage, "竹溪GBK.txt")).getBid(),
                read.getIntExtra("bookid", -1));
    }

    /**
     * Only the two full books may be found: the one-line file, crashlog.txt and the file under the
     * hidden directory must all be left out.
     */
    @Test
    public void scanFindsTxtOverTenKilobytesAndImportsThem() throws Exception {
        gbk();
        LocalBooks.write(new File(storage, "书/竹溪UTF8.txt"), LocalBooks.text(), "UTF-8");
        LocalBooks.write(new File(storage, "短篇.txt"), LocalBooks.line(0, 1), "UTF-8");
        LocalBooks.write(new File(storage, "crashlog.txt"), LocalBooks.text(), "UTF-8");
        LocalBooks.write(new File(storage, ".hidden/藏.txt"), LocalBooks.text(), "UTF-8");
        LocalBookBrowseActivity browser = browse().get();
        ArrayList<View> scanButton = new ArrayList<>();
        // The scan action is found by its visible text "扫描".
        browser.actionBar.findViewsWithText(scanButton, "扫描", View.FIND_VIEWS_WITH_TEXT);
        scanButton.get(0).performClick();
        Intent intent = next();
        // The scan screen gets the browse screen's current directory as scanPath.
        assertEquals(storage.getAbsolutePath(), intent.getStringExtra("scanPath"));

        LocalBookScanActivity screen = Robolectric.buildActivity(LocalBookScanActivity.class, intent).setup().get();
        // The refresh view becomes visible once the scan is done, so the test waits for it before
        // reading the results.
        waitFor("scan", () -> screen.refreshView.getVisibility() == View.VISIBLE);
        List<String> found = new ArrayList<>();
        for (File f : screen.fileAdapter.getListData()) {
            found.add(f.getName());
        }
        // Sorted so the assertion does not depend on the order the scan found the files.
        found.sort(null);
        assertEquals("[竹溪GBK.txt, 竹溪UTF8.txt]", found.toString());
        com.zalratec.activity.ScreensFixture.shot(screen, "scan");

        // Select all, then import, goes through the same import path as browsing and ends with the
        // same toast.
        screen.selectAllView.performClick();
        screen.importView.performClick();
        waitFor("import", () -> bookCount() == 2);
        waitFor("import done", () -> screen.bottomToolView.getVisibility() == View.GONE);
        assertEquals("导入成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each archive holds one .txt in a subfolder and one other file, so the test checks both what
     * is extracted and what is skipped.
     */
    @Test
    public void browseImportsTheTxtInsideZipAndRarArchives() throws Exception {
        File zip = new File(storage, "山居.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("书/竹溪.txt"));
            out.write(LocalBooks.text().getBytes("GBK"));
            out.putNextEntry(new ZipEntry("封面.jpg"));
            out.write(new byte[16]);
        }
        // The rar entry path uses a backslash separator, as rar archives store paths.
        LocalBooks.rar(new File(storage, "夜航.rar"), new String[]{"书\\夜航.txt", "说明.nfo"},
                new byte[][]{LocalBooks.text().getBytes("UTF-8"), new byte[16]});
        LocalBookBrowseActivity screen = browse().get();

        tapRow(screen.dirListView, "山居.zip");
        screen.importView.performClick();
        // The .txt is extracted into a folder named after the archive, its subfolder joined to the
        // name with '-': 山居.zip's 书/竹溪.txt becomes 山居/书-竹溪.txt, and gsrc keeps the archive's name.
        waitFor("zip import", () -> bookCount() == 1);
        DBLocalBook book = LocalBookDao.getInstance().getBookByPath(new File(storage, "山居/书-竹溪.txt"));
        assertNotNull(book);
        assertEquals("山居.zip", book.gsrc);
        // Files that are not .txt are not extracted.
        assertFalse(new File(storage, "山居/封面.jpg").exists());

        // The next tap waits until the first import has hidden the tool bar.
        waitFor("import done", () -> screen.bottomToolView.getVisibility() == View.GONE);
        tapRow(screen.dirListView, "夜航.rar");
        screen.importView.performClick();
        waitFor("rar import", () -> bookCount() == 2);
        assertNotNull(LocalBookDao.getInstance().getBookByPath(new File(storage, "夜航/书-夜航.txt")));
        // The extracted text must match the source exactly when decoded as UTF-8.
        assertEquals(LocalBooks.text(), new String(java.nio.file.Files.readAllBytes(
                new File(storage, "夜航/书-夜航.txt").toPath()), "UTF-8"));
        assertFalse(new File(storage, "夜航/说明.nfo").exists());
    }

    /** Imports the files as the browse screen does and opens one with "read now". */
    private ActivityController<LocalBookReaderActivity> read(File file) throws Exception {
        // A file already in the library is not imported again, so reopening it reuses the same bid
        // and saved place.
        if (LocalBookDao.getInstance().getBookByPath(file) == null) {
            new LocalBookImporter().importFiles(java.util.Collections.singletonList(file), null);
            waitFor("import", () -> LocalBookDao.getInstance().getBookByPath(file) != null);
        }
        // openBookById runs on a throwaway activity; the intent it starts is taken from next() and
        // used to build the reader.
        LocalBookReaderActivity.openBookById(Robolectric.setupActivity(Activity.class), LocalBookDao.getInstance().getBookByPath(file).getBid());
        return open(next());
    }

    private ActivityController<LocalBookReaderActivity> open(Intent intent) throws Exception {
        ActivityController<LocalBookReaderActivity> reader =
                Robolectric.buildActivity(LocalBookReaderActivity.class, intent).setup();
        // The reader is returned only after readerView has a current chapter.
        waitFor("chapter shown", () -> reader.get().readerView.getCurChapter() != null);
        return reader;
    }

    private static String shownText(LocalBookReaderActivity reader) {
        return reader.readerView.getCurChapter().text.toString();
    }

    @Test
    public void gbkAndUtf8BooksReadWithTheirChapterTitles() throws Exception {
        // Both encodings must split into the same three chapters with the same titles and the same
        // text.
        for (File file : new File[]{gbk(), utf8()}) {
            LocalBookReaderActivity reader = read(file).get();
            List<DBLocalBookChapter> chapters = reader.bookController.getChapters();
            assertEquals(3, chapters.size());
            for (int i = 0; i < 3; i++) {
                assertEquals(LocalBooks.TITLES[i], chapters.get(i).getTitle());
            }
            assertTrue(shownText(reader), shownText(reader).contains(LocalBooks.line(0, 50)));
            assertTrue(shownText(reader).contains(LocalBooks.line(0, 70)));
            assertTrue(reader.readerView.getTotalPageNum() > 1);
            com.zalratec.activity.ScreensFixture.shot(reader, file.getName());

            // The menu key shows menuPanel, whose next-chapter button moves to index 1.
            reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            reader.menuPanel.findViewById(R.id.button_next_chapter).performClick();
            waitFor("next chapter", () -> reader.bookController.getChapterIndex() == 1);
            waitFor("next chapter shown", () -> shownText(reader).contains(LocalBooks.line(1, 1)));
            // Chapter 1's text replaces chapter 0's.
            assertFalse(shownText(reader).contains(LocalBooks.line(0, 70)));
        }
    }

    /**
     * A bookmark added in chapter 1 and the reading place must both be restored when the same file
     * is read again.
     */
    @Test
    public void bookmarkAndPlaceSurviveReopening() throws Exception {
        File file = utf8();
        ActivityController<LocalBookReaderActivity> first = read(file);
        LocalBookReaderActivity reader = first.get();
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        reader.menuPanel.findViewById(R.id.button_next_chapter).performClick();
        waitFor("next chapter", () -> reader.bookController.getChapterIndex() == 1);
        // the screen shows the page (a frame is drawn), which keeps the place
        View page = (View) reader.readerView;
        // The bitmap matches the view's size, so the whole page is drawn.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
        // The first bookmark shows its own first-time toast.
        reader.menuPanel.findViewById(R.id.btn_bookmark).performClick();
        assertEquals(app.getString(R.string.message_bookmark_added_first_time), ShadowToast.getTextOfLatestToast());
        // The first reader is fully destroyed before the second opens.
        first.pause().stop().destroy();

        LocalBookReaderActivity again = read(file).get();
        // The reopened reader resumes in chapter 1 and holds the one bookmark, at chapter index 1.
        assertEquals(1, again.bookController.getChapterIndex());
        assertEquals(1, again.bookController.getBookMarks().size());
        assertEquals(1, again.bookController.getBookMarks().get(0).getCidx());
        assertNotNull(again.findCurrentBookmark());
        // from another chapter, the chapter list popup's bookmark tab leads back to it
        again.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Previous chapter moves to index 0; the waitFor's "chapter 1" counts from one.
        again.menuPanel.findViewById(R.id.button_pre_chapter).performClick();
        waitFor("back to chapter 1", () -> shownText(again).contains(LocalBooks.line(0, 1)));
        again.menuPanel.findViewById(R.id.button_chapter_list).performClick();
        ListView marks = again.chapterListPopup.bookmarkListView;
        com.zalratec.activity.ScreensFixture.shot(again.chapterListPopup.getContentView(), "bookmarks");
        assertEquals(1, marks.getAdapter().getCount());
        // The bookmark list's item click works with a null view and jumps back to chapter index 1,
        // where the bookmark is found again.
        marks.performItemClick(null, 0, 0);
        waitFor("bookmarked page", () -> again.bookController.getChapterIndex() == 1);
        assertNotNull(again.findCurrentBookmark());
    }

    @Test
    public void txtHandedOverByAnotherAppOpensInTheReader() throws Exception {
        File file = gbk();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        // The manifest's intent filter must make the reader the first handler for text/plain file
        // Uris.
        List<android.content.pm.ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(view, 0);
        assertEquals(LocalBookReaderActivity.class.getName(), handlers.get(0).activityInfo.name);

        // Opened by explicit class name, the reader names the book after the file without .txt.
        LocalBookReaderActivity reader = open(view.setClassName(app, handlers.get(0).activityInfo.name)).get();
        assertEquals("竹溪GBK", reader.getBookName());
        assertTrue(shownText(reader).contains(LocalBooks.line(0, 1)));

        // a file manager's content:// Uri whose provider tells the file path (_data)
        File other = utf8();
        // The provider returns a cursor with one _data column holding the UTF-8 file's path; the
        // reader is expected to read that column to find the file.
        ShadowContentResolver.registerProviderInternal("files.example", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
                cursor.addRow(new Object[]{other.getAbsolutePath()});
                return cursor;
            }
            public String getType(Uri uri) { return "text/plain"; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String sel, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
        });
        // A content Uri under the registered authority opens the UTF-8 book by that path.
        reader = open(new Intent(Intent.ACTION_VIEW, Uri.parse("content://files.example/1"))
                .setClassName(app, LocalBookReaderActivity.class.getName())).get();
        assertEquals("竹溪UTF8", reader.getBookName());
        assertTrue(shownText(reader).contains(LocalBooks.line(0, 1)));
    }
}
