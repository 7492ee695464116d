/*
 * Tests searching from MainActivity's search entry against StandInServer: typed suggestions,
 * submitted results with the shelf's own match first, paging that stops at the server's last page,
 * history and hot tags, and web hits converted into a readable book. It also covers the refusal of
 * empty or overlong queries and the offset counter of BookListData, which is tested directly
 * without a screen. Each test gets ScreensFixture.start() plus a cleared SearchHistory and
 * repeat-guard keyword. tearDown destroys whichever screens were opened, innermost first, then
 * waits for MainActivity's thread before the server stops.
 */
package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import com.shuqi.contq4.R;
import com.zalratec.modal.Book;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.widget.UpdateListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.common.bookfetch.SearchResultSource;
import app.common2.AppUtil;
import app.download.BookCacheManager;
import app.download.SearchController;
import app.download.SearchHistory;
import standin.StandInData;

/** Issue 7: search from MainActivity's search entry, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchJobTest {

    /**
     * These are set only by the tests that open the matching screen; tearDown skips the null ones.
     */
    ActivityController<MainActivity> main;
    ActivityController<SearchActivity> search;
    ActivityController<BookIntroPage> intro;
    ActivityController<ContentActivity> reader;

    @Before
    public void setUp() throws Exception {
        ScreensFixture.start();
        // ScreensFixture.start() leaves these two alone, so without this a keyword left from an
        // earlier test could count as a repeat and the search would be skipped.
        SearchHistory.instance = null;
        SearchController.lastKeyword = "";
    }

    @After
    public void tearDown() throws Exception {
        if (reader != null) {
            // The screens opened on top are torn down before the ones that opened them.
            reader.pause().stop().destroy();
        }
        if (intro != null) {
            intro.pause().stop().destroy();
        }
        if (search != null) {
            search.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
            // The join comes after destroy because the disk thread does its last flush only after
            // the activity has been released.
            ScreensFixture.join(main.get().mainService.manageThread);
        }
        ScreensFixture.stop();
    }

    /** MainActivity's search button opens SearchActivity. */
    SearchActivity openSearch() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The click only queues an intent; SearchActivity is then built from that intent
        // explicitly.
        main.get().findViewById(R.id.actionbar_imagebutton_search).performClick();
        search = Robolectric.buildActivity(SearchActivity.class, next(SearchActivity.class)).setup();
        return search.get();
    }

    /**
     * This works like ScreensFixture.next but accepts any class, and it discards the other screens
     * started meanwhile in the same way.
     */
    static Intent next(Class<?> screen) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !screen.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(screen.getSimpleName() + " started", intent);
        return intent;
    }

    static ListAdapter rows(SearchResultFragment.SearchFragment tab) {
        // Counts and items are read from the adapter that UpdateListView wraps, not from
        // getAdapter().
        return ((UpdateListView) tab.getView().findViewById(R.id.listView_book)).getWrappedAdapter();
    }

    @Test
    public void typingSuggestsSubmittingListsBooksAndHistoryKeepsTheQuery() throws Exception {
        // Book 1001 is shelved first so that the search has a shelf match to put at the top.
        ScreensFixture.shelve("1001");
        SearchActivity activity = openSearch();
        SearchSuggestFragment suggest = activity.suggestFragment;
        activity.searchEdit.setText("竹溪");
        // As these asserts use it, fragmentIndex 0 is the outline of history and tags, 1 is
        // suggestions and 2 is results.
        assertEquals(1, activity.fragmentIndex);
        // Suggestions arrive asynchronously, so the looper is stepped until the list fills.
        ScreensFixture.waitFor("suggestions", () -> suggest.listView.getAdapter().getCount() > 0);
        assertEquals("竹溪山居记", suggest.suggestLists[suggest.tabIndex].get(0).word);
        ScreensFixture.shot(activity, "suggest");

        activity.submitButton.performClick();
        assertEquals(2, activity.fragmentIndex);
        SearchResultFragment result = activity.resultFragment;
        SearchResultFragment.SearchFragment books = result.fragments[result.getCurrentTab()];
        ScreensFixture.waitFor("results", () -> rows(books).getCount() > 0);
        // the shelf's match heads the list and opens the book on the shelf
        assertEquals("竹溪山居记", ((DBBookMeta) rows(books).getItem(0)).getName());
        // The second row carries the same title but is a Book.BookMeta from the server, not the
        // shelf's DBBookMeta.
        assertEquals("竹溪山居记", ((Book.BookMeta) rows(books).getItem(1)).name);
        ScreensFixture.shot(activity, "results");
        UpdateListView list = (UpdateListView) books.getView().findViewById(R.id.listView_book);
        // The row's layout_btn, not a row click, is what opens the shelved book in MainActivity
        // with extra "bookid" set to 1001.
        rows(books).getView(0, null, list).findViewById(R.id.layout_btn).performClick();
        assertEquals("1001", next(MainActivity.class).getStringExtra("bookid"));
        // the server said this page is the last: scrolling to the end asks for nothing more
        result.onRefresh();
        // The refresh starts no new task, and the list keeps its two rows.
        assertTrue(AppUtil.isTaskFinished(result.searchTask));
        assertEquals(2, rows(books).getCount());

        // Submitting stored the typed keyword as the newest history entry.
        assertEquals("竹溪", SearchHistory.getInstance().getHistory()[0].keyword);
        activity.goBack();
        assertEquals(0, activity.fragmentIndex);
        SearchOutlineFragment outline = activity.outlineFragment;
        // The history and tag adapters load separately, and tagGrid has no adapter until its tags
        // arrive, hence the null check.
        ScreensFixture.waitFor("history and hot tags", () -> outline.historyList.getAdapter().getCount() > 0
                && outline.tagGrid.getAdapter() != null && outline.tagGrid.getAdapter().getCount() > 0);
        assertEquals("竹溪", outline.historyAdapter.getItem(0).keyword);
        ScreensFixture.shot(activity, "history");

        // a hot tag searches the tag tab
        android.widget.GridView tags = outline.tagGrid;
        // A tag click switches the result pager to tab 3 and records the history entry with type
        // 3.
        tags.performItemClick(tags.getAdapter().getView(0, null, tags), 0, 0);
        assertEquals(3, result.getCurrentTab());
        ScreensFixture.waitFor("tag results", () -> rows(result.fragments[3]).getCount() > 0);
        assertEquals("竹溪山居记", ((Book.BookMeta) rows(result.fragments[3]).getItem(0)).name);
        assertEquals(3, SearchHistory.getInstance().getHistory()[0].type);
    }

    @Test
    public void webTabListsHitsAndOpensOneAsABook() throws Exception {
        SearchActivity activity = openSearch();
        // DEFAULT_TYPE serves as both the search type and the index of its tab in fragments.
        activity.searchWithText("星港", SearchActivity.DEFAULT_TYPE);
        SearchResultFragment.SearchFragment web = activity.resultFragment.fragments[SearchActivity.DEFAULT_TYPE];
        ScreensFixture.waitFor("web hits", () -> rows(web).getCount() > 0);
        SearchResultSource.Item hit = (SearchResultSource.Item) rows(web).getItem(0);
        assertTrue(hit.title, hit.title.startsWith("星港夜航"));
        // A non-null match means the hit could be converted into a book.
        assertNotNull("hit converts", hit.match);
        ScreensFixture.shot(activity, "web-hits");
        // the end of the hits asks for the next page; an empty one just ends the list
        int shown = rows(web).getCount();
        // Toasts are cleared so that any toast checked below comes from this refresh.
        ShadowToast.reset();
        activity.resultFragment.onRefresh();
        SearchResultSource.Task task = ((SearchResultWebListViewFragment) web).data;
        ScreensFixture.waitFor("last page", () -> task.finished);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The empty page adds no rows and raises no empty-list toast.
        assertEquals(shown, rows(web).getCount());
        assertFalse(activity.getString(R.string.empty_book_list).equals(ShadowToast.getTextOfLatestToast()));

        UpdateListView list = (UpdateListView) web.getView().findViewById(R.id.listView_book);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent[] opened = new Intent[1];
        // The queue is polled on every round and any other started screen is dropped. The wait
        // ends on a ContentActivity intent or on a toast starting with the prefix given here, and
        // the assertion below reports that toast when the conversion failed.
        ScreensFixture.waitFor("conversion", () -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && ContentActivity.class.getName().equals(intent.getComponent().getClassName())) {
                opened[0] = intent;
            }
            // && binds tighter than ||, so the toast is checked only when no intent has been
            // caught.
            return opened[0] != null || ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("转码");
        });
        assertNotNull(ShadowToast.getTextOfLatestToast(), opened[0]);
        String bid = opened[0].getStringExtra("id");
        // The converted book's id, passed as extra "id", resolves in BookCacheManager to the hit's
        // title.
        assertEquals("星港夜航", BookCacheManager.getInstance().getBookMeta(bid).getName());
        reader = Robolectric.buildActivity(ContentActivity.class, opened[0]).setup();
        ContentActivity content = reader.get();
        ScreensFixture.waitFor("first chapter", () -> content.readerView.getCurChapter() != null);
        // The chapter is matched on the first 20 characters of book 1002's first chapter in
        // StandInData.
        assertTrue(content.readerView.getCurChapter().text.toString()
                .contains(StandInData.find("1002").chapters[0].substring(0, 20)));

        SearchController.lastKeyword = "";                              // past the 3 s repeat guard,
        search.recreate();                                              // a rotation: the shown pages list the hits again
        SearchResultFragment.SearchFragment rotated = search.get().resultFragment.fragments[SearchActivity.DEFAULT_TYPE];
        // The recreated fragment may have no view yet, so getView() is checked before its rows.
        ScreensFixture.waitFor("hits after rotation", () -> rotated.getView() != null && rows(rotated).getCount() > 0);
    }

    @Test
    public void emptyOrTooLongQueriesAreRefusedWithTheirMessages() throws Exception {
        // Built with no intent and without MainActivity: only input validation is exercised.
        search = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity activity = search.get();
        String[][] cases = {
                { "", "内容为空" },
                { "　 ", "请输入搜索内容" },
                { "一二三四五六七八九十一二三四五六", "搜索内容太长" },
        };
        // Each case must raise its own toast and must not reach the result page, index 2; the
        // input itself is the assertion message.
        for (String[] c : cases) {
            activity.searchEdit.setText(c[0]);
            activity.submitButton.performClick();
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            assertNotEquals(2, activity.fragmentIndex);
        }
        // fifteen characters, once trimmed, are searched
        activity.searchEdit.setText(" 一二三四五六七八九十一二三四五 ");
        activity.submitButton.performClick();
        assertEquals(2, activity.fragmentIndex);
        assertEquals("一二三四五六七八九十一二三四五", activity.resultFragment.keyword);
        // The test waits for the search task so that no request is still running when the server
        // stops.
        ScreensFixture.waitFor("search", () -> AppUtil.isTaskFinished(activity.resultFragment.searchTask));
    }

    @Test
    public void pagingAsksForTheNextOffsetUntilTheServerSaysTheEnd() {
        // BookListData is an inner class, so a detached fragment instance is made only to enclose
        // it.
        SearchResultListViewFragment.BookListData data = new SearchResultListViewFragment().new BookListData();
        data.reset("竹溪");
        // nCopies repeats one BookMeta ten times, which is enough for counting.
        java.util.List<Book.BookMeta> page = java.util.Collections.nCopies(10, new Book.BookMeta());
        data.addBooks(page, false);
        // Trace: ten books give offset 10; an empty reply still allows a load and gives 20; three
        // more books with the end flag stop loading at 13 books in all; reset with a new keyword
        // allows loading again.
        assertTrue(data.tryLoadNext());
        assertEquals(10, data.page);
        data.addBooks(java.util.Collections.emptyList(), true);  // an empty reply ends nothing
        assertTrue(data.tryLoadNext());
        assertEquals(20, data.page);
        data.addBooks(page.subList(0, 3), true);
        assertFalse(data.tryLoadNext());
        assertEquals(13, data.books.size());
        data.reset("星港");
        assertTrue(data.tryLoadNext());
    }
}
