/*
 * Robolectric tests drive MainActivity's discovery tabs (categories at index 1, tags at 2, web at
 * 3), BookTagsListActivity and DiscoverWebViewActivity against StandInServer, with ScreensFixture
 * started before and stopped after each test. Tests that go through tab() keep the MainActivity
 * controller in main, so tearDown can destroy it and join its manage thread before the fixture
 * stops. Browser tests replay a page load through load(), which fetches the real HTML so
 * PageTitleWebView can report its title. Assertions read the intents ScreensFixture.next hands
 * back, pages in WebPageManager, book metadata in BookCacheManager and queued DownloadManager
 * requests.
 */
package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.shuqi.contq4.R;
import com.zalratec.modal.Book;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBWebPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ad.feed.FeedAdLoader;
import app.common2.AppUtil;
import app.download.BookCacheManager;
import app.download.WebHistory;
import app.download.WebPageManager;
import proto.ReaderConfig;
import standin.StandInData;
import standin.StandInServer;

/** Issue 13: the categories, tags and web tabs, a tag's book list, and the discovery browser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverJobTest {

    /** Robolectric's WebView reports its URL as title; this one reports the page's own title. */
    @Implements(WebView.class)
    public static class PageTitleWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates the shadow instances itself, so load() can only reach
         * them through a shared field; it holds whatever title load() parsed last.
         */
        static String title;

        @Implementation
        protected String getTitle() {
            // Answers with the same value for every WebView; it is null until load() has run.
            return title;
        }
    }

    /**
     * Set only by tab(); tests that build their activities directly leave it null, so tearDown
     * skips the MainActivity shutdown for them.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        ScreensFixture.start();
    }

    @After
    public void tearDown() throws Exception {
        if (main != null) {
            // The activity is taken through its full lifecycle first, then its manage thread is
            // joined, so none of that thread's work is still running when ScreensFixture.stop()
            // follows.
            main.pause().stop().destroy();
            ScreensFixture.join(main.get().mainService.manageThread);
        }
        ScreensFixture.stop();
    }

    /**
     * Builds a fresh MainActivity into main, switches to the page at index, lets pending work run,
     * then returns the first top-level fragment of the given type; a second call in one test would
     * replace main and leave the first activity undestroyed.
     */
    private <T extends Fragment> T tab(int index, Class<T> type) {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().selectTab(index);
        // Without this idle the page switch has not attached its fragment yet, and the search
        // below would find nothing.
        ScreensFixture.shadowIdle();
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }


    /** The first view in the list's rows showing the text (with that id, or any for 0). */
    private static View find(ListView list, int id, CharSequence text) {
        // getView is called with a null convert view, so every adapter row is built fresh, not
        // only those laid out on screen; the lowest row index with a match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row the adapter returns as null is skipped, not searched.
            View v = row == null ? null : findText(row, id, text);
            if (v != null) {
                return v;
            }
        }
        // Failing here, instead of returning null, makes a missing entry fail at the lookup and
        // not at a later click.
        throw new AssertionError("no " + text);
    }

    /**
     * Depth-first and parent before children: a TextView (Buttons included) matches when id is 0
     * or equals its id and its text equals text exactly; for example find(list,
     * R.id.tag_grid_view_button1, "山居") ignores a "山居" shown in any other view.
     */
    private static View findText(View v, int id, CharSequence text) {
        if ((id == 0 || v.getId() == id) && v instanceof android.widget.TextView
                && text.toString().contentEquals(((android.widget.TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void categoriesTabShowsTheConfigCategoriesAndOpensTheirList() throws Exception {
        BookCategoryFragment categories = tab(1, BookCategoryFragment.class);
        assertEquals("古风", categories.a(0).get(0).getItem().getName());
        // The first child fragment is the page of the first category, the one whose list is
        // checked below.
        BookCategoryListViewFragment page = (BookCategoryListViewFragment) categories.getChildFragmentManager()
                .getFragments().get(0);
        ListView list = (ListView) page.getView().findViewById(R.id.list_view);
        assertEquals(StandInData.BOOKS.size(), list.getAdapter().getCount());
        ((FeedAdLoader.FeedAdListener) page.footerLayout.getTag()).onLoaded();   // a footer ad with fewer than 3 rows
        // The count is unchanged after the ad listener fires, so a loaded footer ad does not add
        // rows to the adapter.
        assertEquals(StandInData.BOOKS.size(), list.getAdapter().getCount());
        ScreensFixture.shot(main.get(), "categories");
        // Position 1 is the second row; its item must carry the query 科幻 into
        // BookTagsListActivity.
        list.performItemClick(null, 1, 1);
        ReaderConfig.Item item = (ReaderConfig.Item) ScreensFixture.next(BookTagsListActivity.class).getSerializableExtra("item");
        assertEquals("科幻", item.getQuery());
    }

    @Test
    public void tagsTabOpensATagListAndASiteInTheBrowser() throws Exception {
        BookTagFragment tags = tab(2, BookTagFragment.class);
        ListView list = (ListView) tags.getView().findViewById(R.id.list_view);
        ScreensFixture.shot(main.get(), "tags");
        // The button id limits the match to that grid cell, so a same-text view elsewhere in the
        // row cannot be clicked instead.
        find(list, R.id.tag_grid_view_button1, "山居").performClick();
        assertEquals("山居", ((ReaderConfig.Item) ScreensFixture.next(BookTagsListActivity.class).getSerializableExtra("item")).getQuery());
        // Id 0 matches any TextView with that text, here the site entry.
        find(list, 0, "青竹书屋").performClick();
        // A site entry opens DiscoverWebViewActivity on the server's /site/ page.
        assertEquals(StandInServer.baseUrl + "/site/", ScreensFixture.next(DiscoverWebViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void tagListFiltersAndPagesThroughTheCategoryEndpoint() throws Exception {
        // One tag gives the header two tag buttons: index 0 for all and index 1 for 科幻.
        ReaderConfig.Item item = ReaderConfig.Item.newBuilder().setName("古风").setQuery("古风")
                .addTags(ReaderConfig.Tag.newBuilder().setName("科幻").setQuery("科幻")).build();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookTagsListActivity.class).putExtra("item", item);
        BookTagsListActivity list = Robolectric.buildActivity(BookTagsListActivity.class, intent).setup().get();
        ScreensFixture.waitFor("first page", () -> list.items.size() == 1);
        assertEquals("1001", ((Book.BookMeta) list.items.get(0)).getId());
        // After the first page, page reads 20, and the onRefresh below must leave it there once
        // the end has been reached.
        assertEquals(20, list.page);
        ScreensFixture.shot(list, "tag-list");
        list.onRefresh();                                      // the end was reached: no more pages
        assertEquals(20, list.page);
        list.headerHolder.tagButtons.get(1).setChecked(true);   // 科幻, then back to all before its page came:
        list.headerHolder.tagButtons.get(0).setChecked(true);   // the books of all show
        // Waiting for both flags makes sure the last request, the one for all, has finished, so
        // the check below does not see a late 科幻 page.
        ScreensFixture.waitFor("back to all", () -> !list.refreshing && AppUtil.isTaskFinished(list.task));
        assertEquals("1001", ((Book.BookMeta) list.items.get(0)).getId());

        list.headerHolder.tagButtons.get(1).setChecked(true);   // tag 科幻
        ScreensFixture.waitFor("tag", () -> list.items.size() == 1
                && "1002".equals(((Book.BookMeta) list.items.get(0)).getId()));
        list.headerHolder.statusButtons.get(1).setChecked(true); // 连载 (status 0): 1002 still
        ScreensFixture.waitFor("status", () -> list.page == 20 && !list.refreshing);
        assertEquals("1002", ((Book.BookMeta) list.items.get(0)).getId());
        // The current task is kept so the wait below can tell that the status change started a new
        // request and that it ended.
        Object before = list.task;
        list.headerHolder.statusButtons.get(2).setChecked(true); // 完结: nothing for 科幻, the rows stay
        ScreensFixture.waitFor("empty status", () -> list.task != before && AppUtil.isTaskFinished(list.task));
        assertEquals("1002", ((Book.BookMeta) list.items.get(0)).getId());
        // An empty answer to a filter keeps the old rows and does not show the error view.
        assertFalse(list.errorView.isShown());
        list.headerHolder.statusButtons.get(0).setChecked(true);
        ScreensFixture.waitFor("all status", () -> list.items.size() == 1 && !list.refreshing);
        list.headerHolder.chapterButtons.get(2).setChecked(true); // 3 chapters
        ScreensFixture.waitFor("3 chapters", () -> list.items.size() == 1 && !list.refreshing);
        list.headerHolder.sortButtons.get(3).setChecked(true);    // newest first
        ScreensFixture.waitFor("sorted", () -> list.items.size() == 1 && !list.refreshing);
        // The summary text follows the chosen sort button.
        assertTrue(list.summary.contains("按最新"));

        // no server: an empty list shows the error page with its message
        StandInServer.stop();
        // A new list built while the server is down, with only a query and no tags, so its first
        // load fails with no rows to keep.
        BookTagsListActivity failed = Robolectric.buildActivity(BookTagsListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BookTagsListActivity.class).putExtra("item", ReaderConfig.Item.newBuilder().setQuery("田园").build())).setup().get();
        ScreensFixture.waitFor("error page", () -> failed.errorView.isShown());
        assertEquals(failed.getString(R.string.network_error_and_refresh), failed.errorView.textView.getText().toString());
        ScreensFixture.shot(failed, "tag-list-error");
    }

    @Test
    public void webTabShortcutsOpenSitesAndFillTheHistoryBar() throws Exception {
        BookWebFragment web = tab(3, BookWebFragment.class);
        // The history bar starts hidden while there is no browsing history.
        assertEquals(View.GONE, web.historyBar.getVisibility());
        find(web.listView, 0, "墨香阁").performClick();
        assertEquals("http://localhost:" + StandInServer.port + "/m/",
                ScreensFixture.next(DiscoverWebViewActivity.class).getStringExtra("url"));
        find(web.listView, 0, "青竹书屋").performClick();
        // The intent is taken so that the next ScreensFixture.next call reads the one after it.
        ScreensFixture.next(DiscoverWebViewActivity.class);
        assertEquals("青竹书屋", web.historyButtons[0].getText().toString());   // newest first
        assertEquals("墨香阁", web.historyButtons[1].getText().toString());
        // Only two sites were opened, so the third history button stays hidden.
        assertEquals(View.GONE, web.historyButtons[2].getVisibility());
        web.historyButtons[1].performClick();
        assertEquals("http://localhost:" + StandInServer.port + "/m/",
                ScreensFixture.next(DiscoverWebViewActivity.class).getStringExtra("url"));
        // Reopening an older entry moves it to the front, and the size check below shows it is not
        // added a second time.
        assertEquals("墨香阁", web.historyButtons[0].getText().toString());
        assertEquals(2, WebHistory.getInstance().getHistory().size());
        ScreensFixture.shot(main.get(), "web");
    }

    /** The browser's callbacks for one stand-in page: started, progress 100, finished. */
    private static void load(DiscoverWebViewActivity browser, String url) throws Exception {
        // Fetches the page body from the server over HTTP, since the Robolectric WebView loads
        // nothing itself.
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buf = new byte[8192];
            // The loop ends when read returns -1 at end of stream; the buffer is never empty, so a
            // return of 0 cannot happen.
            for (int n; (n = in.read(buf)) > 0; ) {
                html.write(buf, 0, n);
            }
        }
        // The page is decoded as UTF-8 and the first title is taken non-greedily; the dot does not
        // cross line breaks, so a title spread over lines would fail the assertion below.
        Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(html.toString("UTF-8"));
        assertTrue(m.find());
        // Set before the callbacks run so the title view and any saved page read this page's
        // title.
        PageTitleWebView.title = m.group(1);
        // Records url as the WebView's loaded page before its callbacks are called.
        browser.webView.loadUrl(url);
        ShadowWebView web = shadowOf(browser.webView);
        // The callbacks are called by hand in the order of a real load (started, progress 100,
        // finished), because the activity's handling depends on that sequence.
        web.getWebViewClient().onPageStarted(browser.webView, url, null);
        web.getWebChromeClient().onProgressChanged(browser.webView, 100);
        web.getWebViewClient().onPageFinished(browser.webView, url);
    }

    @Test
    @Config(shadows = PageTitleWebView.class)
    public void bookPageBecomesAReadableBookAndASavedShelfPage() throws Exception {
        StandInData.Book book = StandInData.find("1001");
        String url = StandInServer.siteBookUrl(StandInServer.SITE_A, book);
        DiscoverWebViewActivity browser = browse(url, DiscoverWebViewActivity.FROM_SEARCH);
        load(browser, url);
        assertEquals(PageTitleWebView.title, browser.titleView.getText().toString());
        // A non-null convertInfo after the finished callback means the page was recognized as one
        // that can be transcoded.
        assertNotNull("transcode offered", browser.convertInfo);

        browser.transReadView.performClick();
        // convertTask becomes null when the transcode has ended, and only then is the reader
        // intent expected.
        ScreensFixture.waitFor("transcode", () -> browser.convertTask == null);
        Intent read = ScreensFixture.next(ContentActivity.class);
        assertTrue(read.getBooleanExtra("fromweb", false));
        ScreensFixture.shot(browser, "converted");
        // The reader's id extra is the key under which the transcoded book's metadata was stored.
        DBBookMeta meta = BookCacheManager.getInstance().getBookMeta(read.getStringExtra("id"));
        assertNotNull("meta of " + read.getExtras(), meta);
        assertEquals(book.name, meta.getName());
        assertEquals(book.author, meta.getAuthor());

        browser.addShelfView.performClick();
        // Adding to the shelf saves the page under its URL with the title load() set.
        DBWebPage page = WebPageManager.getInstance().findByUrl(url);
        assertEquals(PageTitleWebView.title, page.getTitle());
    }

    /**
     * Opens the browser on url with the given from source; main is not set, so tearDown only stops
     * the fixture.
     */
    private static DiscoverWebViewActivity browse(String url, int from) {
        return Robolectric.buildActivity(DiscoverWebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DiscoverWebViewActivity.class).putExtra("url", url).putExtra("from", from)).setup().get();
    }

    @Test
    @Config(shadows = PageTitleWebView.class)
    public void mobileChapterPageConvertsThroughTheHostReplaceRule() throws Exception {
        // Chapter 2 of book 1002 on SITE_B; the transcode must still resolve to that book, whose
        // name is checked below.
        String chapter = StandInServer.chapterUrl(StandInServer.SITE_B, StandInData.find("1002"), 2);
        DiscoverWebViewActivity browser = browse(chapter, DiscoverWebViewActivity.FROM_SEARCH);
        load(browser, chapter);
        assertNotNull("transcode offered", browser.convertInfo);
        browser.transReadView.performClick();
        ScreensFixture.waitFor("transcode", () -> browser.convertTask == null);
        Intent read = ScreensFixture.next(ContentActivity.class);
        assertEquals("星港夜航", BookCacheManager.getInstance().getBookMeta(read.getStringExtra("id")).getName());
    }

    @Test
    @Config(shadows = PageTitleWebView.class)
    public void shelfPageLeftForAnotherIsReplacedOnClose() throws Exception {
        String saved = StandInServer.siteBookUrl(StandInServer.SITE_A, StandInData.find("1001"));
        String other = StandInServer.siteBookUrl(StandInServer.SITE_A, StandInData.find("1002"));
        WebPageManager.getInstance().savePage(saved, "竹溪山居记");
        // The saved page's id is kept to show below that the same record is reused for the other
        // URL.
        int id = WebPageManager.getInstance().findByUrl(saved).getId();
        // FROM_HTML opens the browser as if from the saved shelf page.
        DiscoverWebViewActivity browser = browse(saved, DiscoverWebViewActivity.FROM_HTML);
        load(browser, saved);
        // Navigating to another book leaves the saved page behind, which is what makes closing ask
        // about replacing it.
        load(browser, other);
        browser.closeButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();   // replace
        assertTrue(browser.isFinishing());
        // Replacing moves the record: the old URL is gone, while the new URL keeps the old id and
        // takes the title of the page last loaded.
        assertNull(WebPageManager.getInstance().findByUrl(saved));
        DBWebPage page = WebPageManager.getInstance().findByUrl(other);
        assertEquals(id, page.getId());
        assertEquals(PageTitleWebView.title, page.getTitle());
    }

    @Test
    public void webDownloadIsQueuedUnderAFreeNameAndBlacklistedOnesAreDropped() throws Exception {
        DiscoverWebViewActivity browser = browse(StandInServer.baseUrl + "/site/", DiscoverWebViewActivity.FROM_SEARCH);
        DownloadListener downloads = shadowOf(browser.webView).getDownloadListener();
        ShadowDownloadManager manager = shadowOf((DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE));
        // This package download from another host is dropped before any dialog is shown.
        downloads.onDownloadStart("http://x.example/app.apk", "", "", "application/vnd.android.package-archive", 10);
        assertNull(ShadowDialog.getLatestDialog());
        String url = StandInServer.baseUrl + "/files/shanju.txt";
        String disposition = "attachment; filename=\"shanju.txt\"";
        // The Content-Disposition filename gives the name the file is saved under.
        downloads.onDownloadStart(url, "", disposition, "text/plain", 2048);
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        assertEquals(1, manager.getRequestCount());
        File dir = new File(browser.storagePaths.getHsreaderDownloadDir());
        // The request goes into the storage paths' download directory under the name from the
        // header.
        assertEquals(new File(dir, "shanju.txt").getPath(),
                shadowOf(manager.getRequest(0)).getDestination().getPath());

        // Creating the file makes that name taken, so the next download of it must be renamed.
        assertTrue(new File(dir, "shanju.txt").createNewFile());                // the first one arrived
        downloads.onDownloadStart(url, "", disposition, "text/plain", 2048);
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        // The second confirmation belongs to the dialog shown when the name is taken.
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();   // under a new name
        assertEquals(2, manager.getRequestCount());
        // The first free name puts (1) before the extension: shanju.txt becomes shanju(1).txt.
        assertEquals("shanju(1).txt", shadowOf(manager.getRequest(1)).getDestination().getLastPathSegment());

        CacheEbookManagerActivity files = Robolectric.buildActivity(CacheEbookManagerActivity.class).setup().get();
        // The file manager lists the file that arrived in the download directory.
        assertEquals("shanju.txt", files.files.get(0).getName());
    }

    @Test
    public void browserBlocksBlacklistedAndHostFilteredRequests() throws Exception {
        String site = StandInServer.baseUrl + "/site/";
        DiscoverWebViewActivity browser = browse(site, DiscoverWebViewActivity.FROM_SEARCH);
        WebViewClient client = shadowOf(browser.webView).getWebViewClient();
        // The start callback sets the page whose host the request filter below applies to.
        client.onPageStarted(browser.webView, site, null);
        // A null answer lets the request go to the network; a non-null one replaces it with the
        // browser's own response.
        assertNull(client.shouldInterceptRequest(browser.webView, site + "style.css"));
        assertNotNull(client.shouldInterceptRequest(browser.webView, StandInServer.baseUrl + "/ads/a.js"));
        assertNotNull(client.shouldInterceptRequest(browser.webView, "http://x.example/app.apk"));
        // The same file name is let through under this server's update path, unlike the package
        // from the other host.
        assertNull(client.shouldInterceptRequest(browser.webView, StandInServer.baseUrl + "/update/app.apk"));
        // A URL with this non-HTTP scheme is handled by the browser and not loaded.
        assertTrue(client.shouldOverrideUrlLoading(browser.webView, "weixin://open"));
        // another host has no filter: its ads load
        client.onPageStarted(browser.webView, "http://localhost:" + StandInServer.port + "/m/", null);
        assertNull(client.shouldInterceptRequest(browser.webView, "http://localhost:" + StandInServer.port + "/ads/a.js"));
    }
}
