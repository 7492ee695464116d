/*
 * Walks the book intro page in one long test, reusing SearchJobTest's setup and teardown and its
 * main, intro and reader controllers. From a search result it opens the intro and checks the
 * title, author, tag links and author link. It then shelves the book and checks that the shelf
 * fragment sees it, reads the first chapter, switches that chapter to another site and moves the
 * whole book to another source. Last, it opens the reader at a chapter picked in the chapter
 * popup. Robolectric launches no activity by itself, so each screen is built from the intent the
 * previous click started, which SearchJobTest.next returns.
 */
package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.shuqi.contq4.R;
import com.zalratec.modal.Book;
import com.zalratec.view.SourceListDialog;
import com.zalratec.widget.TagGroup;
import com.zalratec.widget.UpdateListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import app.bookshelf.BookshelfController;
import app.download.BookshelfManager;
import proto.ReaderConfig;
import standin.StandInData;
import standin.StandInServer;

/** Issue 8: the intro page from a search result, the shelf, reading and changing source. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookIntroJobTest {

    /**
     * Used as a helper object, not a superclass. The activities built here are stored in its intro
     * and reader fields.
     */
    final SearchJobTest search = new SearchJobTest();

    @Before
    public void setUp() throws Exception {
        search.setUp();
    }

    @After
    public void tearDown() throws Exception {
        search.tearDown();
    }

    @Test
    public void introFromASearchResultShelvesReadsAndChangesSource() throws Exception {
        SearchActivity activity = search.openSearch();
        activity.searchWithText("竹溪", 0);
        SearchResultFragment.SearchFragment books = activity.resultFragment.fragments[0];
        ScreensFixture.waitFor("results", () -> SearchJobTest.rows(books).getCount() > 0);
        UpdateListView list = (UpdateListView) books.getView().findViewById(R.id.listView_book);
        // Clicking the first row starts the intro page. The intent is picked up on the next line.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        search.intro = Robolectric.buildActivity(BookIntroPage.class, SearchJobTest.next(BookIntroPage.class)).setup();
        BookIntroPage page = search.intro.get();
        // The book data arrives from StandInServer in the background, so the page is polled until
        // it is set.
        ScreensFixture.waitFor("intro", () -> page.bookData != null);
        assertEquals("竹溪山居记", ((TextView) page.findViewById(R.id.textview_book_name)).getText().toString());
        assertEquals("作者：林照溪", ((TextView) page.findViewById(R.id.textview_book_author)).getText().toString());
        ScreensFixture.shot(page, "intro");

        // each tag is its own link, and each opens its own list
        TagGroup tags = (TagGroup) page.findViewById(R.id.tag_group);
        assertEquals(3, tags.getChildCount());
        // The second of three tags is clicked. Its list is expected to carry the query 田园 and to
        // list the one book 1001.
        tags.getChildAt(1).performClick();
        BookTagsListActivity tagList = Robolectric.buildActivity(BookTagsListActivity.class, SearchJobTest.next(BookTagsListActivity.class)).setup().get();
        assertEquals("田园", ((ReaderConfig.Item) tagList.getIntent().getSerializableExtra("item")).getQuery());
        ScreensFixture.waitFor("tag list", () -> tagList.items.size() == 1);
        assertEquals("1001", ((Book.BookMeta) tagList.items.get(0)).getId());

        page.findViewById(R.id.textview_book_author).performClick();
        android.content.Intent author = SearchJobTest.next(SearchActivity.class);
        assertEquals("林照溪", author.getStringExtra("search_word"));
        // The author link opens a search for the author's name with search type 2.
        assertEquals(2, author.getIntExtra("search_type", -1));

        // MainActivity is paused while the book is shelved, as it would be behind the intro page.
        // After it resumes, its shelf is expected to list 1001.
        search.main.pause();
        page.addShelfButton.performClick();
        // The button is disabled once pressed, and the record exists at once, before the shelf
        // reloads.
        assertFalse(page.addShelfButton.isEnabled());
        assertTrue(BookshelfManager.getInstance().hasRecord("1001"));
        search.main.resume();
        // shelfPresenter is private, so the controller is reached by reflection.
        Field presenter = BookShelfFragment.class.getDeclaredField("shelfPresenter");
        presenter.setAccessible(true);
        BookshelfController shelf = (BookshelfController) presenter.get(search.main.get().bookShelfFragment);
        ScreensFixture.waitFor("seen on the shelf", () -> shelf.bookshelf != null && shelf.bookshelf.findBook("1001") != null);

        page.readButton.performClick();
        search.reader = Robolectric.buildActivity(ContentActivity.class, SearchJobTest.next(ContentActivity.class)).setup();
        ContentActivity content = search.reader.get();
        ScreensFixture.waitFor("first chapter", () -> content.readerView.getCurChapter() != null);
        assertEquals(0, content.contentManager.getChapterIndex());
        String first = StandInData.find("1001").chapters[0];
        // The first 20 characters of the StandInData chapter are enough to show the right chapter
        // text was loaded.
        assertTrue(content.readerView.getCurChapter().text.toString().contains(first.substring(0, 20)));

        String before = content.contentManager.getCurrentChapter().url;
        // Page 1 of the source dialog lists the sites for the current chapter. Page 0, used below,
        // lists sources for the whole book.
        content.showSourceList(1);
        SourceListDialog dialog = content.sourceDialog;
        ScreensFixture.waitFor("chapter sites", () -> dialog.isShowing() && dialog.chapterItems != null);
        ListView sites = ((SourceListDialog.ListResultView) dialog.resultViews[1]).listView;
        // Picks whichever of the first two sites is not serving the chapter now: if row 0 has the
        // current URL, row 1 is used.
        int other = dialog.chapterItems.get(0).getUrl().equals(before) ? 1 : 0;
        sites.performItemClick(sites.getAdapter().getView(other, null, sites), other, other);
        ScreensFixture.waitFor("chapter from the other site", () -> content.readerView.getCurChapter() != null
                && !before.equals(content.contentManager.getCurrentChapter().url));
        // the same chapter, now read from the other site
        assertEquals(0, content.contentManager.getChapterIndex());
        assertTrue(content.readerView.getCurChapter().text.toString().contains(first.substring(0, 20)));

        // the whole book moves to the other site: its chapters come from there
        String sid = content.contentManager.getBookInfo().mBookMeta.getSid();
        Thread.sleep(5000);     // a book info younger than 5 s is not fetched again
        content.showSourceList(0);
        ScreensFixture.waitFor("sources", () -> dialog.isShowing() && dialog.sourceItems != null);
        ScreensFixture.shot(dialog, "sources");
        // The same choice as for chapters: the first source that is not the book's current sid.
        int pick = dialog.sourceItems.get(0).getSourceId().equals(sid) ? 1 : 0;
        String chosen = dialog.sourceItems.get(pick).getSourceId();
        ListView sources = ((SourceListDialog.UpdateResultView) dialog.resultViews[0]).refreshList;
        sources.performItemClick(sources.getAdapter().getView(pick, null, sources), pick, pick);
        // Moving the book asks for confirmation, answered with the recharge_finish button.
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        // Each site serves chapters under its own path, so the URL shows which site the chapter
        // came from.
        String path = StandInServer.SITE_B.equals(chosen) ? "/m/" : "/site/book/";
        ScreensFixture.waitFor("book on " + chosen, () -> chosen.equals(content.contentManager.getBookInfo().mBookMeta.getSid())
                && content.contentManager.getCurrentChapter().url.contains(path));
        assertEquals(0, content.contentManager.getChapterIndex());
        // The reader is destroyed before the chapter popup opens a new one.
        search.reader.pause().stop().destroy();

        // the chapter popup opens the reader at the chapter picked
        page.showChapterList();
        ScreensFixture.waitFor("chapter list", () -> page.chapterListPopup.chapters != null
                && page.chapterListPopup.chapters.size() == 3);
        ScreensFixture.shot(page.chapterListPopup.getContentView(), "chapters");
        // Index 2 is the third chapter. The reader is expected to open there, with text that
        // starts with that chapter's title.
        page.chapterListPopup.selectListener.onChapterSelected(2);
        search.reader = Robolectric.buildActivity(ContentActivity.class, SearchJobTest.next(ContentActivity.class)).setup();
        ContentActivity third = search.reader.get();
        ScreensFixture.waitFor("third chapter", () -> third.readerView.getCurChapter() != null);
        assertEquals(2, third.contentManager.getChapterIndex());
        assertTrue(third.readerView.getCurChapter().text.toString().startsWith(StandInData.find("1001").titles[2]));
    }
}
