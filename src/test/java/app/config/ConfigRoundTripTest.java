/*
 * Runs the config round trip against StandInServer. UpdateManager.checkUpdate starts
 * ConfigUpdater's UpdateTask, which fetches the served config and passes each section to its
 * manager: URLs, page rules, list rules, WAP rules, web config, categories and ads. restart clears
 * every manager singleton, so the next getInstance call rebuilds from what ConfigStore holds, as a
 * new process would. assertManagers checks each manager's answers against the served config. The
 * second test covers UrlManager formatting, version-gated replacement, list-rule host borrowing
 * and URL signing.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.protobuf.ByteString;
import com.zalratec.activity.BookTagFragment;
import com.zalratec.activity.BookWebFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.common2.AppUtil;
import app.download.CacheLoader;
import app.download.UpdateManager;
import app.selmerex.BookPageParser;
import app.selmerex.UrlSigner;
import app.storage2.ConfigStore;
import proto.Packet;
import proto.ReaderConfig;
import standin.StandInServer;

/** Issue 4: the config load from the server, the managers answering from it, and the URL rules. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRoundTripTest {

    /**
     * Base URL returned by StandInServer.start; relative entries in the served config are expected
     * to come back prefixed with it.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        // ConfigStore is cleared before the managers are, so rebuilt managers find nothing stored
        // by an earlier test.
        ConfigStore.storage = null;
        restart();
        UpdateManager.instance = null;
        CacheLoader.instance = null;
        ConfigUpdater.instance = null;
        base = StandInServer.start(0);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** A new process: every manager is made again and loads what ConfigStore holds. */
    private static void restart() {
        UrlManager.instance = null;
        RuleManager.instance = null;
        ListRuleManager.instance = null;
        WapRuleManager.instance = null;
        WebConfigManager.instance = null;
        BookCategoryManager.instance = null;
        AdConfigManager.instance = null;
    }

    @Test
    public void configFetchedStoredAndAnsweredAfterRestart() throws Exception {
        // A one-slot array lets the anonymous listener write its answer; null means nothing has
        // arrived yet.
        final String[] answer = { null };
        UpdateManager.UpdateListener listener = new UpdateManager.UpdateListener() {
            public void onUpToDate() { answer[0] = "up to date"; }
            public void onUpdateFound(UpdateManager.UpdateInfo info) { answer[0] = "found " + info.versionName; }
            public void onError(String message) { answer[0] = "error " + message; }
        };
        // MainActivity.onResume's automatic check: update info, then the config update.
        UpdateManager updates = UpdateManager.getInstance(RuntimeEnvironment.getApplication());
        updates.checkUpdate(true, listener, false);
        // Waits for both the listener and ConfigUpdater's task, because the config update follows
        // the update-info answer; it gives up after 200 looper rounds.
        for (int i = 0; i < 200 && (answer[0] == null || !AppUtil.isTaskFinished(ConfigUpdater.getInstance().updateTask)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertNotNull("update info", answer[0]);
        assertFalse(answer[0], answer[0].startsWith("error"));
        // The task's result, which stays true only when the config update succeeded.
        assertTrue("config task", ConfigUpdater.getInstance().updateTask.get());
        assertManagers();
        // the next resume within 12 hours asks nothing
        ConfigUpdater.UpdateTask task = ConfigUpdater.getInstance().updateTask;
        // A second check within 12 hours must not start a new config task, so the same task object
        // is still in place.
        updates.checkUpdate(true, listener, false);
        assertSame(task, ConfigUpdater.getInstance().updateTask);
        // the parser reads the rules through the maps the updates handed it
        assertSame(RuleManager.getInstance().getRules(), BookPageParser.ruleMap);
        assertSame(ListRuleManager.getInstance().getRulesBySecondaryHost(), BookPageParser.listRuleMapExtra);

        // After restart the managers must give the same answers from ConfigStore alone, with no
        // fetch.
        restart();
        assertManagers();
        // known versions are posted: the server has nothing newer, nothing changes
        assertTrue(ConfigUpdater.getInstance().new UpdateTask().doInBackground());
        assertEquals(1, RuleManager.getInstance().getVersion());
    }

    private void assertManagers() {
        UrlManager urls = UrlManager.getInstance();
        assertEquals(1, urls.getVersion());
        // The served table holds relative paths, which getUrl returns joined to the base.
        assertEquals(base + "/me/intro?bid=%s", urls.getUrl("BOOKINTRO_URL_ME"));
        ReaderConfig.Rule rule = RuleManager.getInstance().getRules().get("127.0.0.1");
        assertEquals("<div id=\"content\">", rule.getIncludebetween().getStart());
        assertTrue(WapRuleManager.getInstance().getRules().get("localhost").getDestPattern().endsWith("/site/book/$1/$2.html"));
        ListRuleManager lists = ListRuleManager.getInstance();
        assertEquals("localhost", lists.getRulesByHost().get("127.0.0.1").getSecondaryhost());
        // One list rule is indexed under its host and under its secondary host, and both keys
        // return the same object.
        assertSame(lists.getRulesByHost().get("127.0.0.1"), lists.getRulesBySecondaryHost().get("localhost"));
        BookCategoryManager categories = BookCategoryManager.getInstance();
        assertEquals("全部分类", categories.getCategories().get(0).getName());
        // The first tag row is a header, and the rows after it carry items.
        BookTagFragment.TagRow header = (BookTagFragment.TagRow) categories.getTags().get(0);
        assertTrue(header.isHeader);
        assertEquals("热门标签", header.title);
        assertNotNull(((BookTagFragment.TagRow) categories.getTags().get(1)).items[0]);
        WebConfigManager web = WebConfigManager.getInstance();
        BookWebFragment.BookWebRow group = (BookWebFragment.BookWebRow) web.getTags().get(0);
        assertEquals("书源站点", group.title);
        assertEquals(base + "/site/", ((BookWebFragment.BookWebRow) web.getTags().get(1)).tagItems[0].getItem().getQuery());
        assertTrue(web.getWhiteSiteList().contains("localhost"));
        assertEquals("/ads/", web.getFilters().get("127.0.0.1").getFilterstr(0));
        AdConfigManager ads = AdConfigManager.getInstance();
        // Ad details are keyed by place id; place 1 keeps the served order, with provider 2 first.
        ReaderConfig.AdDetail[] splash = ads.getAdPlaces().get(1);
        assertEquals(2, splash[0].getProviderid());
        assertEquals(1, splash[1].getProviderid());
        // appIds maps provider 2 to the id AppUtil derives from the first detail's appplaceid.
        assertEquals(AppUtil.getTencentAppId(splash[0].getAppplaceid()), ads.appIds.get(2));
    }

    @Test
    public void urlTableVersionsAndSigning() throws Exception {
        // Loads the config synchronously, since every URL below depends on the served table.
        assertTrue(ConfigUpdater.getInstance().new UpdateTask().doInBackground());
        UrlManager urls = UrlManager.getInstance();
        // The placeholders are filled in argument order: bid first, then uid.
        assertEquals(base + "/so/intro?bid=1001&uid=u9", urls.formatUrl("BOOKINTRO_URL_SO", "1001", "u9"));
        String withParams = urls.getUrlWithParams("BOOKINTRO_URL_ME", "1001");
        // getUrlWithParams appends common parameters, beginning with ver and ending with
        // os=android.
        assertTrue(withParams, withParams.startsWith(base + "/me/intro?bid=1001&ver="));
        assertTrue(withParams, withParams.endsWith("&os=android"));
        assertTrue(urls.getFullUrl("BOOKSHELF_URL_ME").startsWith(base + "/me/shelf?ver="));
        // Unknown keys return null rather than an empty string.
        assertNull(urls.getUrl("NO_SUCH_KEY"));

        // a newer config replaces the table (an absolute entry is used as it is), an older one not
        urls.update(urlAction(2, "http://notice.example/n"));
        // Version 2 beats the stored version 1, so the new entry is taken, and an absolute URL is
        // returned without the base prefix.
        assertEquals("http://notice.example/n", UrlManager.getInstance().getUrl("NOTICE_URL"));
        // Version 1 is below the current 2, so this update is ignored and NOTICE_URL keeps its
        // newer value.
        UrlManager.getInstance().update(urlAction(1, "/old"));
        assertEquals(2, UrlManager.getInstance().getVersion());
        assertEquals("http://notice.example/n", UrlManager.getInstance().getUrl("NOTICE_URL"));
        // Keys missing from the version-2 action still answer, so CONFIG_URL keeps its
        // base-relative value.
        assertEquals(base + "/config", UrlManager.getInstance().getUrl("CONFIG_URL"));
        // a list rule's redirect host without a rule of its own borrows its main host's rule
        ReaderConfig.ListRuleTranConfig lists = ReaderConfig.ListRuleTranConfig.newBuilder().setConfigversion(2)
                .addRules(ReaderConfig.ListRule.newBuilder().setHost("127.0.0.1").setSecondary301Host("m.example")).build();
        // m.example has no page rule of its own, so RuleManager maps it to the same rule object as
        // 127.0.0.1.
        ListRuleManager.getInstance().update(Packet.Action.newBuilder().setName("ListRuleConfig").setVersion(2)
                .setData(ByteString.copyFrom(lists.toByteArray())).build());
        assertNotNull(RuleManager.getInstance().getRules().get("m.example"));
        assertSame(RuleManager.getInstance().getRules().get("127.0.0.1"), RuleManager.getInstance().getRules().get("m.example"));
        // The parser's extra map is shared by reference, so it sees the new host at once.
        assertTrue(BookPageParser.listRuleMapExtra.containsKey("m.example"));
        // no server: the update fails and the stored table stays
        StandInServer.stop();
        // With the server down the task returns false, and the stored version-2 table stays.
        assertFalse(ConfigUpdater.getInstance().new UpdateTask().doInBackground());
        assertEquals(2, UrlManager.getInstance().getVersion());

        // a signed url: yyyyMMdd and the stamp in encode_id, then the signature
        String url = urls.formatUrl("BOOKINTRO_URL_SO", "1001", "a%20b");
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String signed = UrlSigner.signUrl(url);
        // encode_id is the 8-digit date followed by a numeric stamp, and encode_sign must be the
        // last parameter.
        Matcher m = Pattern.compile("&encode_id=(\\d{8})(\\d+)&encode_sign=(\\w+)$").matcher(signed);
        assertTrue(signed, m.find() && signed.startsWith(url + "&encode_id="));
        assertEquals(today, m.group(1));
    }

    /**
     * Builds a UrlConfig action whose action version matches its config version, carrying the
     * serialized config as its data.
     */
    private static Packet.Action urlAction(int version, String notice) {
        ReaderConfig.UrlConfig config = ReaderConfig.UrlConfig.newBuilder().setConfigversion(version)
                .addUrls(ReaderConfig.UrlItem.newBuilder().setKey("NOTICE_URL").setUrl(notice)).build();
        return Packet.Action.newBuilder().setName("UrlConfig").setVersion(version)
                .setData(ByteString.copyFrom(config.toByteArray())).build();
    }
}
