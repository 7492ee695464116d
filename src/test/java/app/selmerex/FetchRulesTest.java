/*
 * Checks, with the config StandInServer serves, the rules behind three jobs.
 * BookPageParser.buildListUrl maps any page of a book on either site to its list page, and
 * parseBookMeta reads the book from fetched pages. BookSourceRouter builds and loads intro and
 * change-source URLs for ME and SO. setUp clears the config singletons, starts the server, and
 * reports an active Wi-Fi connection through the shadow ConnectivityManager. It then loads the
 * config synchronously. match is the shared entry point for URL conversion.
 */
package app.selmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.utils.JNIUtils;
import com.zalratec.modal.BookIntroData;
import com.zalratec.modal.CacheNode;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.view.SourceListDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.common2.AppUtil;
import app.config.ConfigUpdater;
import app.config.ListRuleManager;
import app.config.RuleManager;
import app.config.UrlManager;
import app.config.WapRuleManager;
import app.storage2.ConfigStore;
import standin.StandInData;
import standin.StandInServer;

/** The rules the intro, web conversion and change-source jobs rest on, with the served config. */
@RunWith(RobolectricTestRunner.class)
public class FetchRulesTest {

    @Before
    public void setUp() throws Exception {
        ConfigStore.storage = null;
        UrlManager.instance = null;
        RuleManager.instance = null;
        WapRuleManager.instance = null;
        ListRuleManager.instance = null;
        ConfigUpdater.instance = null;
        StandInServer.start(0);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, so code that checks the active network sees a connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue("config", ConfigUpdater.getInstance().new UpdateTask().doInBackground());
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    static BookPageParser.BookUrlMatch match(String url) {
        // The host passed to the parser is taken from the same URL.
        return BookPageParser.buildListUrl(AppUtil.getUrlHost(url), url, true);
    }

    @Test
    public void bothSitesBookPagesConvertToOneBookWithTheServedListRules() {
        StandInData.Book book = StandInData.find("1001");
        String listPage = StandInServer.siteBookUrl(StandInServer.SITE_A, book);
        String chapter = StandInServer.chapterUrl(StandInServer.SITE_A, book, 2);
        String mobile = StandInServer.siteBookUrl(StandInServer.SITE_B, book);

        BookPageParser.BookUrlMatch a = match(listPage);
        assertEquals("1001", a.id);
        assertEquals(listPage, a.url);
        // A list page has no chapterUrl; a chapter page maps to the same list URL and keeps its
        // own URL as chapterUrl.
        assertNull(a.chapterUrl);
        BookPageParser.BookUrlMatch fromChapter = match(chapter);
        assertEquals(listPage, fromChapter.url);
        assertEquals(chapter, fromChapter.chapterUrl);
        BookPageParser.BookUrlMatch b = match(mobile);
        assertEquals("the mobile site's book page leads to the list page", listPage, b.url);
        // A URL that no rule matches as a book gives null.
        assertNull("the site's front page is no book", match(StandInServer.baseUrl + "/site/"));

        DBBookMeta meta = BookPageParser.parseBookMeta(a.rule, a.url, PageFetcher.fetchPage(a.url), a.id);
        assertEquals(book.name, meta.getName());
        assertEquals(book.author, meta.getAuthor());
        assertEquals(StandInServer.coverUrl(book), meta.getCover());
        // The sid is the list-page URL.
        assertEquals(listPage, meta.getSid());
        DBBookMeta other = BookPageParser.parseBookMeta(b.rule, b.url, PageFetcher.fetchPage(mobile), b.id);
        // Parsing from the mobile page yields the same id, so both sites resolve to one book.
        assertEquals("one book whichever site", meta.getId(), other.getId());
    }

    @Test
    public void soPathIsSignedAndGivesTheSameBookAndSourcesAsTheMePath() throws Exception {
        String me = BookSourceRouter.getBookIntroUrl("1002", "ME");
        String so = BookSourceRouter.getBookIntroUrl("1002", "SO");
        // ME URLs are never signed.
        assertFalse(me.contains("encode_sign"));
        Uri signed = Uri.parse(so);
        String id = signed.getQueryParameter("encode_id");
        // encode_id starts with today's yyyyMMdd date, and its remaining digits are the stamp
        // passed to JNIUtils.getEncrpt.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), id.substring(0, 8));
        // The signature is recomputed over the decoded URL up to the signing parameters, showing
        // that encode_sign covers exactly that prefix.
        String unsigned = so.substring(0, so.indexOf("&encode_id="));
        assertEquals(JNIUtils.getEncrpt(URLDecoder.decode(unsigned, "UTF-8"), id.substring(8)),
                signed.getQueryParameter("encode_sign"));

        // Each loader gets a fresh one-element CacheNode array and is called directly with the
        // URL, without CacheLoader.
        BookIntroData fromMe = BookSourceRouter.loadBookIntro("1002", "ME").load(new CacheNode[1], me);
        BookIntroData fromSo = BookSourceRouter.loadBookIntro("1002", "SO").load(new CacheNode[1], so);
        for (BookIntroData intro : new BookIntroData[] { fromMe, fromSo }) {
            assertEquals("星港夜航", intro.mBookMeta.getName());
            assertEquals(StandInData.find("1002").author, intro.mBookMeta.getAuthor());
        }

        for (String src : new String[] { "ME", "SO" }) {
            String url = BookSourceRouter.getChangeSourceUrl("1002", src, 9, "0", "第一章", "127.0.0.1");
            // Only SO change-source URLs are signed; src is the message that tells the two runs
            // apart.
            assertEquals(src, "SO".equals(src), url.contains("encode_sign="));
            SourceListDialog.SourceResult sources = BookSourceRouter.loadSourceList(src, 9).load(new CacheNode[1], url);
            assertNotNull(src, sources);
            assertEquals(src, 2, sources.chapterItems.size());
            assertEquals(src, 2, sources.sourceItems.size());
            // Both back ends serve two chapters and two sources, and the first chapter's index is
            // the "0" passed in.
            assertEquals(src, "0", sources.chapterItems.get(0).mCidx);
        }
    }
}
