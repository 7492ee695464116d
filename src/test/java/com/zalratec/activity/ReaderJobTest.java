/*
 * Tests, under Robolectric, of reading an online book: opening it from the intro page, the error
 * view and retry, page turns in every animation mode, toolbar settings, bookmarks, chapter
 * navigation, the end page, and read history. A position is the string "chapter:page" built by at.
 * The turn helper runs a touch or key action, then pumps the main looper and redraws until the
 * position changes and the view's chapter matches contentManager's chapter. Its static helpers are
 * shared with ReaderAutoJobTest. setUp also clears the setting, page, font and theme singletons.
 */
package com.zalratec.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.shuqi.contq4.R;
import com.zalratec.control.ThemeManager;
import com.zalratec.setting.ReadSetting;
import com.zalratec.utils.ChapterPageFactory;
import com.zalratec.view.HorizontalReaderView;
import com.zalratec.view.NoneReaderView;
import com.zalratec.view.VerticalReaderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.util.FontManager;
import standin.StandInData;
import standin.StandInServer;

/** Reading an online book from the stand-in (issue 9). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderJobTest {

    @Before
    public void setUp() throws Exception {
        ScreensFixture.start();
        // The static instances are set to null so that a singleton built by an earlier test is not
        // reused here.
        ReadSetting.instance = null;
        ChapterPageFactory.instance = null;
        FontManager.instance = null;
        ThemeManager.instance = null;
    }

    @After
    public void tearDown() {
        ScreensFixture.stop();
    }

    /** The book as the shelf opens it (its intro fetched and shelved first). */
    static ContentActivity open(String bid) throws Exception {
        // The book is shelved before the reader opens, so it opens as it would from the bookshelf.
        ScreensFixture.shelve(bid);
        return launch(new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra("id", bid).putExtra("srcinfo", "ME"));
    }

    static ContentActivity launch(Intent intent) throws Exception {
        ContentActivity reader = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        // Waits for the first chapter, then draws once so that the view has laid out and painted
        // before the caller asserts.
        ScreensFixture.waitFor("chapter text", () -> reader.readerView.getCurChapter() != null);
        pixels(reader);
        return reader;
    }

    /** Draws the reader (running any page animation to its end) and returns the last frame. */
    static Bitmap pixels(ContentActivity r) {
        View v = (View) r.readerView;
        // Each draw moves any running page animation forward. Eighty draws on a freshly erased
        // bitmap leave it holding only the final frame.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 80; i++) {
            b.eraseColor(0);
            v.draw(new Canvas(b));
        }
        return b;
    }

    /** The same colour, give or take the decoder's rounding. */
    static void assertColor(int expected, int actual) {
        // Compares each of the four bytes at shifts 0, 8, 16 and 24, and allows each to differ by
        // at most 3. For example, expected 0xFFF0E0D0 and actual 0xFFEEE1D2 differ by 2, 1, 2 and
        // 0, so they pass.
        for (int shift = 0; shift < 32; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) <= 3);
        }
    }

    static String at(ContentActivity r) {
        return r.contentManager.getChapterIndex() + ":" + r.readerView.getCurPageIdx();
    }

    /** Does the action, then lets loads and animations run until the position moves. */
    static String turn(ContentActivity r, Runnable action) throws Exception {
        String before = at(r);
        action.run();
        // Runs up to 100 rounds. Each round idles 30 ms of looper time, draws, and sleeps 30 ms of
        // real time for loads on other threads. The loop stops only when the position has changed
        // and the view's chapter matches contentManager's index, so a chapter switch still in
        // progress is not returned. If the position never moves, the unchanged position is
        // returned for the caller to assert against.
        for (int i = 0; i < 100; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
            pixels(r);
            if (r.readerView.getCurChapter() != null && !before.equals(at(r))
                    && r.readerView.getCurChapter().chapterIndex == r.contentManager.getChapterIndex()) {
                break;
            }
            Thread.sleep(30);
        }
        return at(r);
    }

    static Runnable key(ContentActivity r, int code) {
        return () -> {
            // Both the down and the up events are delivered, as a real key press would deliver
            // them.
            r.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
            r.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        };
    }

    /** A tap on the reader at a fraction of its width, half way down. */
    static Runnable tap(ContentActivity r, float fx) {
        return () -> {
            View v = (View) r.readerView;
            long t = SystemClock.uptimeMillis();
            // For example, fx of 0.95 on a view 1000 pixels wide taps at x = 950, at half the
            // view's height.
            float x = v.getWidth() * fx, y = v.getHeight() / 2f;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        };
    }

    /** A drag across the reader from one fraction of its width to another, half way down. */
    static Runnable swipe(ContentActivity r, float from, float to) {
        return drag(r, from, to, 10);
    }

    /** The same drag with a given time between its moves. */
    static Runnable drag(ContentActivity r, float from, float to, int step) {
        return () -> {
            View v = (View) r.readerView;
            long t = SystemClock.uptimeMillis();
            float y = v.getHeight() / 2f;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * from, y, 0));
            // Ten evenly spaced moves, each step ms apart, followed by an up event at step × 11.
            // For example, from 0.8 to 0.2, the fifth move is at 0.5 of the width. A swipe uses 10
            // ms steps, so it lasts 110 ms, while a drag with 200 ms steps lasts 2.2 seconds.
            for (int i = 1; i <= 10; i++) {
                float x = v.getWidth() * (from + (to - from) * i / 10);
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + step * i, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 11, MotionEvent.ACTION_UP, v.getWidth() * to, y, 0));
        };
    }

    @Test
    public void bookFromTheIntroPageOpensAtItsFirstChapter() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookIntroPage.class)
                .putExtra("id", "1001").putExtra("srcinfo", "ME");
        BookIntroPage intro = Robolectric.buildActivity(BookIntroPage.class, intent).setup().get();
        ScreensFixture.waitFor("intro", () -> intro.bookData != null);
        intro.findViewById(R.id.btn_read_book).performClick();
        // The intent the read button started is captured and launched as the reader activity.
        Intent read = shadowOf(intro).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), read.getComponent().getClassName());
        ContentActivity r = launch(read);

        assertEquals("0:0", at(r));
        assertEquals(3, r.contentManager.getChapterCount());
        String body = StandInData.find("1001").chapters[0];
        // The first 30 characters of chapter 0, trimmed, must appear in the loaded chapter's text.
        assertTrue(r.readerView.getCurChapter().text.toString().contains(body.substring(0, 30).trim()));
        ScreensFixture.waitFor("loading hidden", () -> !r.loadingDialog.isShowing());
        ScreensFixture.shot(r, "page");
    }

    @Test
    public void failedChapterShowsTheErrorViewAndRetryLoadsIt() throws Exception {
        ScreensFixture.shelve("1002");
        // The server is stopped before the reader opens, so the first chapter load fails and the
        // error view is shown.
        StandInServer.stop();
        ContentActivity r = Robolectric.buildActivity(ContentActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ContentActivity.class).putExtra("id", "1002").putExtra("srcinfo", "ME")).setup().get();
        ScreensFixture.waitFor("error", () -> r.errorView != null);
        assertEquals(r.getString(R.string.network_error_and_refresh), r.errorView.textView.getText().toString());
        assertEquals(View.VISIBLE, r.errorView.getVisibility());
        // an opaque page: no chapter text shows through it
        assertEquals(255, Color.alpha(((ColorDrawable) r.errorView.getBackground()).getColor()));
        ScreensFixture.shot(r, "error");

        StandInServer.start(0);
        r.errorView.refreshButton.performClick();
        ScreensFixture.waitFor("retry", () -> r.readerView.getCurChapter() != null);
        assertNotEquals(View.VISIBLE, r.errorView.getVisibility());

        // A null chapter with no error produces a single empty page, and the error view stays
        // hidden.
        r.onContentLoaded(null, 0);                  // no chapter without an error: an empty page, no error view
        assertEquals(1, r.readerView.getTotalPageNum());
        assertNotEquals(View.VISIBLE, r.errorView.getVisibility());
    }

    @Test
    public void pagesTurnInEveryModeByTouchAndVolumeKeys() throws Exception {
        // The animation type is set before the book opens, so the reader is built with horizontal
        // pages.
        ReadSetting.getInstance().setAnimationType(ReadSetting.AnimationType.Slide);
        ContentActivity r = open("1001");
        assertTrue(r.readerView instanceof HorizontalReaderView);
        int pages = r.readerView.getTotalPageNum();
        assertTrue("pages " + pages, pages > 1);
        ScreensFixture.shot(r, "Slide");
        // A tap near the right edge goes forward and a tap near the left edge goes back. A swipe
        // from right to left goes forward, and from left to right goes back.
        assertEquals("0:1", turn(r, tap(r, 0.95f)));
        assertEquals("0:0", turn(r, tap(r, 0.05f)));
        assertEquals("0:1", turn(r, swipe(r, 0.8f, 0.2f)));
        assertEquals("0:0", turn(r, swipe(r, 0.2f, 0.8f)));
        // Volume down moves through pages 1 to pages − 1 of chapter 0. The next press opens
        // chapter 1, and volume up returns to chapter 0's last page.
        for (int p = 1; p < pages; p++) {
            assertEquals("0:" + p, turn(r, key(r, KeyEvent.KEYCODE_VOLUME_DOWN)));
        }
        assertEquals("1:0", turn(r, key(r, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals("0:" + (pages - 1), turn(r, key(r, KeyEvent.KEYCODE_VOLUME_UP)));

        // the mode chosen in settings applies when the reader comes back
        for (ReadSetting.AnimationType mode : new ReadSetting.AnimationType[] {ReadSetting.AnimationType.Fangzhen,
                ReadSetting.AnimationType.None}) {
            // Pausing and resuming the reader rebuilds its view for the newly chosen mode while
            // keeping the position. Only the None mode gives a NoneReaderView.
            ReadSetting.getInstance().setAnimationType(mode);
            r.onPause();
            r.onResume();
            assertEquals(mode == ReadSetting.AnimationType.None, r.readerView instanceof NoneReaderView);
            assertEquals("0:" + (pages - 1), at(r));
            assertEquals("0:" + (pages - 2), turn(r, tap(r, 0.05f)));
            if (mode == ReadSetting.AnimationType.Fangzhen) {            // a short slow drag springs back
                // A drag of 0.15 of the width, with 200 ms between moves, is then run for 30
                // frames of 30 ms each, and the page stays where it was.
                drag(r, 0.6f, 0.45f, 200).run();
                for (int i = 0; i < 30; i++) {
                    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
                    pixels(r);
                }
                assertEquals("0:" + (pages - 2), at(r));
            }
            assertEquals("0:" + (pages - 1), turn(r, key(r, KeyEvent.KEYCODE_VOLUME_DOWN)));
            assertEquals("1:0", turn(r, swipe(r, 0.8f, 0.2f)));        // dragged past the last page
            assertEquals("0:" + (pages - 1), turn(r, swipe(r, 0.2f, 0.8f)));
            ScreensFixture.shot(r, mode.name());
        }

        // vertical: the list scrolls the pages; keys and pulls move by chapter
        ReadSetting.getInstance().setAnimationType(ReadSetting.AnimationType.Shangxia);
        r.onPause();
        r.onResume();
        VerticalReaderView v = (VerticalReaderView) r.readerView;
        assertEquals("0:" + (pages - 1), at(r));
        // Jumps straight back to the first page of chapter 0, without going through turn.
        v.goToPage(0, com.zalratec.view.ReaderView.EventType.PRE_PAGE);
        assertEquals("0:0", at(r));
        ScreensFixture.shot(r, "Shangxia");
        // In vertical mode each key press moves a whole chapter, not a page.
        assertEquals("1:0", turn(r, key(r, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals("0:" + (pages - 1), turn(r, key(r, KeyEvent.KEYCODE_VOLUME_UP)));
        // The pull direction is set by hand and the refresh listener is called directly, which
        // stands for a pull at the end or the start of the list.
        v.listView.currentMode = com.zalratec.widget.pull.PullToRefreshBase.Mode.PULL_FROM_END;    // pulled up at the end
        assertEquals("1:0", turn(r, v.listView::callRefreshListener));
        v.listView.currentMode = com.zalratec.widget.pull.PullToRefreshBase.Mode.PULL_FROM_START;  // pulled down at the top
        assertEquals("0:" + (pages - 1), turn(r, v.listView::callRefreshListener));
        // the last page's lines are on screen (the list cannot scroll its last lines to the top)
        ScreensFixture.shadowIdle();
        android.widget.ListView list = v.listView.getRefreshableView();
        // The list's positions are line indexes. The first visible line must not come after the
        // last page's start line, and the last visible line must be the chapter's final line.
        assertTrue(list.getFirstVisiblePosition() <= v.getCurChapter().getPage(v.getTotalPageNum() - 1).startLine);
        assertEquals(v.getCurChapter().lines.length - 1, list.getLastVisiblePosition());
    }

    static void click(ContentActivity r, int id) {
        // Clicks a toolbar control, then idles the looper so that any work the click posted has
        // run before the caller asserts.
        r.readMenu.findViewById(id).performClick();
        ScreensFixture.shadowIdle();
    }

    @Test
    public void toolbarControlsChangeWhatIsDrawn() throws Exception {
        ContentActivity r = open("1001");
        r.showMenu();
        ScreensFixture.shot(r.readMenu, "toolbar");
        int pages = r.readerView.getTotalPageNum();
        Bitmap before = pixels(r);
        // the page is drawn in the chosen mode's colour, as its swatch shows
        assertColor(ReadSetting.getInstance().getColorMode().BgColor, before.getPixel(1, before.getHeight() / 2));
        click(r, R.id.button_inc_font);
        assertTrue("bigger font, more pages", r.readerView.getTotalPageNum() > pages);
        Bitmap bigger = pixels(r);
        assertFalse(before.sameAs(bigger));
        click(r, R.id.button_dec_font);
        // Making the font smaller again restores the original page count exactly.
        assertEquals(pages, r.readerView.getTotalPageNum());

        click(r, R.id.button_inc_spacing_multi);
        assertTrue("wider spacing, more pages", r.readerView.getTotalPageNum() > pages);
        click(r, R.id.button_dec_spacing_multi);
        // Widening and then narrowing the spacing gives a pixel-identical page.
        assertTrue(before.sameAs(pixels(r)));

        click(r, R.id.read_mode_ink);
        assertEquals(ReadSetting.ColorMode.INK, ReadSetting.getInstance().getColorMode());
        Bitmap ink = pixels(r);
        assertFalse(before.sameAs(ink));
        assertColor(ReadSetting.ColorMode.INK.BgColor, ink.getPixel(1, ink.getHeight() / 2));
        click(r, R.id.button_mode);
        assertTrue(ReadSetting.getInstance().isNightTheme());
        assertFalse(ink.sameAs(pixels(r)));
        ScreensFixture.shot(r, "night");
        // The menu is shown again because the theme change rebuilt the toolbar, and views looked
        // up before the change are no longer in use.
        r.showMenu();                                                 // the theme change rebuilt the toolbar

        android.widget.SeekBar brightness = (android.widget.SeekBar) r.readMenu.findViewById(R.id.seek_bar_brightness);
        brightness.setProgress(40);
        // The listener is called directly, with fromUser set to true, because setProgress alone
        // does not count as a change made by the user.
        r.onProgressChanged(brightness, 40, true);
        assertEquals(40, ReadSetting.getInstance().getBrightness());
        assertFalse(ReadSetting.getInstance().isSystemBrightness());
        float level = r.getWindow().getAttributes().screenBrightness;
        assertTrue("window brightness " + level, level > 0 && level < 0.5f);

        // Each press of the rotation button switches the orientation, first to landscape and then
        // back to portrait.
        click(r, R.id.button_rotaion);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, r.getRequestedOrientation());
        click(r, R.id.button_rotaion);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, r.getRequestedOrientation());
    }

    @Test
    public void bookmarkAddedFromTheMenuIsListedAndJumpsBack() throws Exception {
        ContentActivity r = open("1001");
        turn(r, key(r, KeyEvent.KEYCODE_VOLUME_DOWN));
        String marked = turn(r, key(r, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Two page turns from the start leave the reader at chapter 0, page 2, the position that
        // is bookmarked.
        assertEquals("0:2", marked);
        r.showMenu();
        r.readMenu.actionBarHolder.root.findViewById(R.id.btn_menu_actionbar).performClick();
        app.reader.ui.ContentMenuDialog menu = r.readMenu.actionBarHolder.menuDialog;
        assertTrue(menu.isShowing());
        menu.itemContainer.getChildAt(0).performClick();            // add bookmark
        assertEquals(1, app.download.BookshelfManager.getInstance().getBookMarks("1001").size());
        assertNotNull(r.findCurrentBookmark());

        turn(r, key(r, KeyEvent.KEYCODE_VOLUME_DOWN));
        turn(r, key(r, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("1:0", turn(r, () -> r.readMenu.findViewById(R.id.button_next_chapter).performClick()));
        r.readMenu.findViewById(R.id.button_chapter_list).performClick();
        // The popup loads its bookmarks asynchronously, so the test waits until exactly one is
        // listed.
        ScreensFixture.waitFor("list", () -> r.menuPopup.bookmarks.size() == 1);
        android.widget.ListView marks = r.menuPopup.bookmarkList;
        View row = marks.getAdapter().getView(0, null, marks);
        assertEquals(r.contentManager.getChapterMeta(0).title, ((android.widget.TextView) row.findViewById(R.id.chapter_title)).getText().toString());
        // Clicking the bookmark row returns the reader to the exact marked position.
        assertEquals(marked, turn(r, () -> marks.performItemClick(row, 0, 0)));

        // the same menu item now deletes it; the next opens the book's intro page
        r.readMenu.actionBarHolder.showMenu();
        // At a bookmarked position, the first menu item reads as delete rather than add.
        assertEquals(r.getString(R.string.message_bookmark_delete), ((android.widget.TextView) menu.itemContainer.getChildAt(0)).getText().toString());
        menu.itemContainer.getChildAt(0).performClick();
        assertEquals(0, app.download.BookshelfManager.getInstance().getBookMarks("1001").size());
        // Earlier started intents are cleared, so the next check sees only the one the third menu
        // item starts.
        shadowOf(r).clearNextStartedActivities();
        r.readMenu.actionBarHolder.showMenu();
        menu.itemContainer.getChildAt(2).performClick();
        assertEquals(BookIntroPage.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chapterListSeekBarAndChapterButtonsMoveChapters() throws Exception {
        ContentActivity r = open("1002");
        r.showMenu();
        assertEquals("1:0", turn(r, () -> click(r, R.id.button_next_chapter)));
        assertEquals("0:0", turn(r, () -> click(r, R.id.button_pre_chapter)));
        // The seek bar's progress takes effect only when tracking stops, which here moves the
        // reader to chapter 2.
        r.readMenu.chapterSeekBar.setProgress(2);
        assertEquals("2:0", turn(r, () -> r.onStopTrackingTouch(r.readMenu.chapterSeekBar)));

        click(r, R.id.button_chapter_list);
        ScreensFixture.waitFor("chapters", () -> r.menuPopup.chapters != null && r.menuPopup.chapters.size() == 3);
        ScreensFixture.shot(r.menuPopup.getContentView(), "chapter-list");
        android.widget.ListView list = r.menuPopup.chapterListView.getRefreshableView();
        // The position skips the header views and picks the second chapter. The expected "id:0"
        // shows that the item id is used as the chapter index.
        int pos = list.getHeaderViewsCount() + 1;
        long id = list.getAdapter().getItemId(pos);
        assertEquals(id + ":0", turn(r, () -> list.performItemClick(null, pos, id)));
    }

    @Test
    public void pastTheLastChapterTheEndPageOpens() throws Exception {
        ContentActivity r = open("1001");
        // Loads chapter 2, the last of three, and jumps to its final page, so that the next page
        // turn goes past the end of the book.
        r.contentManager.loadChapter(2);
        ScreensFixture.waitFor("last chapter", () -> r.readerView.getCurChapter() != null && r.readerView.getCurChapter().chapterIndex == 2);
        r.readerView.goToPage(r.readerView.getTotalPageNum() - 1, com.zalratec.view.ReaderView.EventType.JUMP_PAGE);
        key(r, KeyEvent.KEYCODE_VOLUME_DOWN).run();
        ScreensFixture.waitFor("end page", () -> {
            View decor = r.getWindow().getDecorView();          // the drawer slides as it is drawn
            // The decor view is drawn on every poll because the drawer advances its slide only as
            // it is drawn.
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.RGB_565)));
            return r.drawerLayout.isDrawerOpen(android.view.Gravity.RIGHT);
        });
        ScreensFixture.waitFor("suggestions", () -> r.endPage.suggestAdapter != null && r.endPage.suggestAdapter.getCount() > 0
                && r.endPage.otherSrcAdapter.getCount() > 0);
        ScreensFixture.shot(r, "end-page");
    }

    static ReadRecordActivity history() throws Exception {
        ReadRecordActivity screen = Robolectric.buildActivity(ReadRecordActivity.class).setup().get();
        // Waits until the screen's load task has finished, so that records and the adapter are
        // filled.
        ScreensFixture.waitFor("records", () -> app.common2.AppUtil.isTaskFinished(screen.loadTask));
        return screen;
    }

    static void clickText(android.view.ViewGroup group, String text) {
        // Only direct children of the group are searched. The first TextView whose text matches
        // exactly is clicked, and the test fails if none matches.
        for (int i = 0; i < group.getChildCount(); i++) {
            View c = group.getChildAt(i);
            if (c instanceof android.widget.TextView && text.equals(((android.widget.TextView) c).getText().toString())) {
                c.performClick();
                return;
            }
        }
        fail("no " + text);
    }

    @Test
    public void readHistoryListsReadBooksDeletesOneAndClears() throws Exception {
        // Opening and then finishing each book leaves two entries in the read history.
        open("1001").finish();
        open("1002").finish();
        ReadRecordActivity screen = history();
        assertEquals(2, screen.adapter.getCount());
        ScreensFixture.shot(screen, "history");
        int pos = screen.listView.getHeaderViewsCount();
        String gone = screen.records.get(0).record.getId();
        // A long press on the first row after the headers opens the options dialog, and its delete
        // item is then clicked.
        screen.listView.getOnItemLongClickListener().onItemLongClick(screen.listView, null, pos, 0);
        clickText(screen.optionsDialog.itemContainer, "删除");
        assertEquals(1, screen.adapter.getCount());
        // A newly built history screen reloads the records, which confirms the deletion was saved
        // and not only removed from the adapter.
        assertEquals(1, history().records.size());
        assertNotEquals(gone, history().records.get(0).record.getId());

        // The last action in the action bar clears the whole history once the dialog's confirm
        // button is clicked.
        screen.actionBar.actionLayout.getChildAt(screen.actionBar.actionLayout.getChildCount() - 1).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        assertEquals(0, screen.adapter.getCount());
        assertEquals(0, history().records.size());
    }
}
