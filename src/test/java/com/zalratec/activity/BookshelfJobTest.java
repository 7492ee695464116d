/*
 * Tests the shelf tab of MainActivity and the shelf search screen. Each test puts data straight
 * into storage (shelved books, saved web pages, local text books), opens MainActivity, and reaches
 * its private shelf controller by reflection. It then drives the controller with clicks and long
 * clicks and checks the intents started, the stored records and the shelf model. teardown destroys
 * the activity and joins its service thread before stopping ScreensFixture, so no background work
 * from one test runs into the next.
 */
package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.shuqi.contq4.R;
import com.zalratec.localreader.LocalBookReaderActivity;
import com.zalratec.localreader.modal.DBLocalBook;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.widget.GridView;
import com.zalratec.widget.pull.PullToRefreshListGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;

import app.bookshelf.BookshelfController;
import app.chapter.LocalBookDao;
import app.download.BookCacheManager;
import app.download.BookshelfManager;
import app.download.SettingsStore;
import app.download.WebPageManager;
import standin.StandInServer;

/** Issue 6, shelf part: the shelf tab of MainActivity and the shelf search screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookshelfJobTest {

    /**
     * Stays null when a test never opens the shelf. tearDown then skips the activity.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        ScreensFixture.start();
    }

    @After
    public void tearDown() throws Exception {
        if (main != null) {
            main.pause().stop().destroy();
            // Waits for the service's thread to end, so it does not touch storage after the
            // fixture stops.
            ScreensFixture.join(main.get().mainService.manageThread);
        }
        ScreensFixture.stop();
    }

    private BookshelfController openShelf() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Field presenter = BookShelfFragment.class.getDeclaredField("shelfPresenter");
        presenter.setAccessible(true);
        BookshelfController shelf = (BookshelfController) presenter.get(main.get().bookShelfFragment);
        PullToRefreshListGridView list = shelf.shelfListView;
        // the first load starts a pull refresh by itself, which syncs with the shelf endpoint
        ScreensFixture.waitFor("shelf load and refresh", () -> shelf.bookshelf != null
                && list.getLoadingLayoutProxy().headerText != null && !list.h());
        return shelf;
    }

    /** The cell of a shelf item: grid rows hold one child per column. */
    private static View cell(GridView grid, int item) {
        // The adapter hands out whole rows. With 3 columns, item 4 is child 1 of row 1. With one
        // column the row is the cell.
        View row = grid.getAdapter().getView(item / grid.numColumns, null, grid);
        return grid.numColumns == 1 ? row : ((ViewGroup) row).getChildAt(item % grid.numColumns);
    }

    /**
     * In list layout the item click goes through performItemClick at the item's position. In grid
     * layout the cell's own click is used.
     */
    private static void click(GridView grid, int item) {
        if (grid.numColumns == 1) {
            grid.performItemClick(cell(grid, item), item, item);
        } else {
            cell(grid, item).performClick();
        }
    }


    @Test
    public void booksOpenInTheirReadersInGridAndList() throws Exception {
        // The shelf gets one online book, one saved web page and one local text file, so both
        // folders appear next to the book.
        ScreensFixture.shelve("1001");
        String page = StandInServer.baseUrl + "/site/";
        WebPageManager.getInstance().savePage(page, "青竹书屋");
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "山居.txt");
        Files.write(txt.toPath(), "第一章 归来\n沈青禾回到竹溪村。".getBytes("UTF-8"));
        DBLocalBook local = new DBLocalBook();
        local.setBname("山居");
        local.setBookPath(txt.getPath());
        local.setLastReadTime(new Date());
        LocalBookDao.getInstance().insertBook(local);

        BookshelfController shelf = openShelf();
        GridView grid = shelf.shelfListView.getRefreshableView();
        assertEquals(3, grid.numColumns);
        // Two folders: local books and saved web pages.
        assertEquals(2, shelf.bookshelf.getDirNum());
        ScreensFixture.shot(main.get(), "grid");
        // The book comes after the header cells, so its index is getHeaderCount(). Cells 0 and 1
        // are the local-book folder and the web-page folder, which the clicks below open.
        click(grid, shelf.getHeaderCount());
        assertEquals("1001", ScreensFixture.next(ContentActivity.class).getStringExtra("id"));
        click(grid, 0);
        click(shelf.dirGridView, 0);
        // The local reader gets the book's database id as an int extra.
        assertEquals(local.getBid(), ScreensFixture.next(LocalBookReaderActivity.class).getIntExtra("bookid", -1));
        // The open folder panel is closed before the other folder is opened.
        shelf.hideDirPanel();
        click(grid, 1);
        click(shelf.dirGridView, 0);
        assertEquals(page, ScreensFixture.next(DiscoverWebViewActivity.class).getStringExtra("url"));

        main.get().showMenu();
        // Menu item 0 switches to the one-column list and stores the choice as false under
        // bookshelf-use-gridview.
        main.get().menuDialog.listener.onItemClick(0);
        assertEquals(1, grid.numColumns);
        assertFalse(SettingsStore.getPrefs().getBoolean("bookshelf-use-gridview", true));
        ScreensFixture.shot(main.get(), "list");
    }

    @Test
    public void localBookWhoseFileIsGoneIsDroppedInsteadOfOpened() throws Exception {
        ScreensFixture.shelve("1001");
        DBLocalBook local = new DBLocalBook();
        local.setBname("已删");
        local.setBookPath(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.txt").getPath());
        local.setLastReadTime(new Date());
        LocalBookDao.getInstance().insertBook(local);
        BookshelfController shelf = openShelf();
        // With no saved page, cell 0 is the only folder, the one for local books.
        click(shelf.shelfListView.getRefreshableView(), 0);
        click(shelf.dirGridView, 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Clicking a book whose file is gone starts no reader and deletes its row. The folder, now
        // empty, is removed and the panel leaves folder mode, with a toast of the book name in
        // angle brackets followed by the not-found message.
        assertNull(LocalBookDao.getInstance().getBook(local.getBid()));
        assertEquals(0, shelf.bookshelf.getDirNum());
        assertFalse(shelf.isInDirMode());
        assertEquals("<已删>" + RuntimeEnvironment.getApplication().getString(R.string.message_file_not_exists),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshCountsBooksTheShelfEndpointReportsUpdated() throws Exception {
        ScreensFixture.shelve("1001");
        ScreensFixture.shelve("1002");
        // 1002 was last synced a day before the server's update, with one chapter less
        DBBookMeta meta = BookCacheManager.getInstance().getBookMeta("1002");
        // One chapter less and an older last chapter than StandInServer reports.
        meta.setSiteChn(meta.getSiteChn() - 1);
        meta.setSiteLastChapter("旧章");
        BookCacheManager.getInstance().saveBookMeta("1002", meta);
        DBReadRecord record = BookshelfManager.getInstance().getRecord("1002");
        record.merge(meta.getSiteUpdatetime() - 86400, false);
        record.save();

        BookshelfController shelf = openShelf();
        // The refresh that starts with the first load sets the header to the number of books
        // reported updated, here only 1002. That book is flagged new and gets the server's last
        // chapter title.
        assertEquals("有1本书更新", shelf.shelfListView.getLoadingLayoutProxy().headerText);
        assertTrue(BookshelfManager.getInstance().getRecord("1002").isHasNew());
        assertFalse(BookshelfManager.getInstance().getRecord("1001").isHasNew());
        assertEquals(StandInServer.lastTitle(standin.StandInData.find("1002")),
                BookCacheManager.getInstance().getBookMeta("1002").getSiteLastChapter());
    }

    @Test
    public void editModeMovesToANewFolderAndDeletes() throws Exception {
        ScreensFixture.shelve("1001");
        ScreensFixture.shelve("1002");
        BookshelfController shelf = openShelf();
        GridView grid = shelf.shelfListView.getRefreshableView();
        // A long click enters edit mode with that cell's book selected, the first main-shelf book.
        cell(grid, 0).performLongClick();
        assertTrue(shelf.isInEditMode());
        ScreensFixture.shot(main.get(), "edit");
        String first = shelf.bookshelf.getMainBooks().get(0).record.getId();

        shelf.onClick(shelf.moveButton);
        assertTrue(shelf.moveDialog.isShowing());
        ScreensFixture.shot(shelf.moveDialog, "folder-dialog");
        // Creating the folder also moves the selected book into it. Edit mode ends when the move
        // is done, so the test waits for that.
        shelf.moveDialog.createDir("江边旧事");
        ScreensFixture.waitFor("move", () -> !shelf.isInEditMode());
        int area = BookshelfManager.getInstance().getRecord(first).getBookshelfArea();
        // The moved record gets an area above 10, and getDirByArea maps that area to the new
        // folder.
        assertTrue(area > 10);
        assertEquals(1, shelf.bookshelf.getDirNum());
        assertEquals(first, shelf.bookshelf.getDirByArea(area).get(0).record.getId());
        // the folder shows the name the user typed, on the shelf and in its panel
        assertEquals("江边旧事", ((TextView) cell(grid, 0).findViewById(R.id.shelf_book_name_text)).getText().toString());

        click(grid, 0);
        assertEquals("江边旧事", shelf.dirNameText.getText().toString());
        // In the folder panel, the book is selected, deleted and confirmed. The emptied folder
        // disappears, and one book is left on the main shelf.
        cell(shelf.dirGridView, 0).performLongClick();
        shelf.onClick(shelf.deleteButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        ScreensFixture.waitFor("delete", () -> !shelf.isInEditMode());
        assertFalse(BookshelfManager.getInstance().hasRecord(first));
        assertEquals(0, shelf.bookshelf.getDirNum());
        assertEquals(1, shelf.bookshelf.getMainBooksSize());
    }

    @Test
    public void secretBooksHideAndComeBackBehindThePassword() throws Exception {
        ScreensFixture.shelve("1001");
        ScreensFixture.shelve("1002");
        BookshelfController shelf = openShelf();
        GridView grid = shelf.shelfListView.getRefreshableView();
        cell(grid, 0).performLongClick();
        String secret = shelf.bookshelf.getMainBooks().get(0).record.getId();
        // Making the selected book secret ends edit mode and sets the record's secret flag.
        shelf.onClick(shelf.secretButton);
        ScreensFixture.waitFor("secret", () -> !shelf.isInEditMode());
        assertTrue(BookshelfManager.getInstance().getRecord(secret).getSecret());

        main.get().showMenu();
        main.get().menuDialog.listener.onItemClick(4);        // hide
        // Hiding reloads the shelf without the secret book, so one of the two is left.
        ScreensFixture.waitFor("hidden", () -> shelf.bookshelf != null && shelf.bookshelf.getMainBooksSize() == 1);
        assertNull(shelf.bookshelf.findBook(secret));

        main.get().menuDialog.listener.onItemClick(4);        // unhide: set 1234 twice, as a first password
        for (int round = 0; round < 2; round++) {
            // The digit buttons are indexed by their digit, so pressing 1 to 4 twice stores 1234.
            for (int d : new int[] { 1, 2, 3, 4 }) {
                main.get().passwordHelper.digitButtons[d].performClick();
            }
        }
        assertEquals("1234", SettingsStore.getSecretPasswords());
        // Once the password is set, secret books show again, and the hidden setting is switched
        // off.
        ScreensFixture.waitFor("shown", () -> shelf.bookshelf.getMainBooksSize() == 2);
        assertFalse(SettingsStore.isSecretHidden());
    }

    @Test
    public void savedWebPageMadeSecretInItsFolderIsHiddenWithTheShelf() throws Exception {
        ScreensFixture.shelve("1001");
        WebPageManager.getInstance().savePage(StandInServer.baseUrl + "/site/", "青竹书屋");
        BookshelfController shelf = openShelf();
        click(shelf.shelfListView.getRefreshableView(), 0);                   // the web page folder
        cell(shelf.dirGridView, 0).performLongClick();
        shelf.onClick(shelf.secretButton);
        ScreensFixture.waitFor("secret", () -> !shelf.isInEditMode());
        // The secret flag goes on the saved page itself.
        assertTrue(WebPageManager.getInstance().getPages(false).get(0).isSecret());
        main.get().showMenu();
        main.get().menuDialog.listener.onItemClick(4);
        // Hiding also removes the web-page folder, whose only page is secret. The online book
        // stays on the main shelf.
        ScreensFixture.waitFor("hidden", () -> SettingsStore.isSecretHidden() && shelf.bookshelf.getDirNum() == 0);
        assertEquals(1, shelf.bookshelf.getMainBooksSize());
    }

    @Test
    public void shelfSearchFindsShelvedBooksByNameAndOpensTheirIntro() throws Exception {
        ScreensFixture.shelve("1001");
        ScreensFixture.shelve("1002");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookshelfSearchResultActivity.class)
                .putExtra("query", "星港");
        BookshelfSearchResultActivity search = Robolectric.buildActivity(BookshelfSearchResultActivity.class, intent)
                .setup().get();
        // The query matches only 1002 by name.
        assertEquals(1, search.results.size());
        assertEquals("1002", search.results.get(0).record.getId());
        ScreensFixture.shot(search, "shelf-search");
        ListView list = search.listView;
        // The list has header views, so the first result sits at the header count. The click opens
        // the intro page with that book's id.
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        assertEquals("1002", ScreensFixture.next(BookIntroPage.class).getStringExtra("id"));
    }
}
