/*
 * Tests, under Robolectric, of the reader's hands-free features and its downloads: auto-scroll,
 * text to speech, the speech plugin, and a font fetched through the system DownloadManager. The
 * tests reuse ReaderJobTest both as an object, to run its setUp and tearDown, and through its
 * static helpers for opening a book, reading the position, tapping and drawing. Timed behaviour is
 * driven by idling the main looper for a set span. The font test swaps in DownloadShadow, so that
 * the download manager's query returns a cursor the app can walk.
 */
package com.zalratec.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.shuqi.contq4.R;
import com.zalratec.tts.TtsServer;
import com.zalratec.view.AutoRefreshReaderView;
import com.zalratec.view.AutoSpeakReaderView;
import com.zalratec.view.HorizontalReaderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

import app.config.UrlManager;
import app.download.FontManager;
import app.download.PluginManager;
import app.storage2.DownloadStorage;

/** Auto-scroll, text to speech, fonts and the speech plugin in the reader (issue 10). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderAutoJobTest {

    /**
     * An instance of the other test class, used only to run its setUp and tearDown, which start
     * and stop the fixture and clear the reader's singletons.
     */
    final ReaderJobTest base = new ReaderJobTest();

    @Before
    public void setUp() throws Exception {
        base.setUp();
        // The font and plugin manager instances are cleared after the base setup, so each test
        // starts without the previous test's instances.
        FontManager.instance = null;
        PluginManager.instance = null;
    }

    @After
    public void tearDown() {
        base.tearDown();
    }

    static void clock(long ms) {
        // The main looper runs only the work that falls due within this span of its own clock.
        // Each call therefore moves auto-scroll and other delayed work forward by exactly ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void autoScrollMovesThePageAndStops() throws Exception {
        ContentActivity r = ReaderJobTest.open("1001");
        r.showMenu();
        r.readMenu.actionBarHolder.root.findViewById(R.id.btn_auto_refresh).performClick();
        AutoRefreshReaderView auto = (AutoRefreshReaderView) r.readerView;
        // The bottom of visibleRect is the edge that reveals the next page. It must grow once a
        // second of looper time has passed.
        int edge = auto.visibleRect.bottom;
        clock(1000);
        assertTrue("the reveal edge moves", auto.visibleRect.bottom > edge);
        // Advances in steps of 100 ms, up to 200 steps (20 seconds of looper time), and stops
        // early once the page index leaves 0.
        for (int i = 0; i < 200 && auto.getCurPageIdx() == 0; i++) {
            clock(100);
        }
        assertEquals("0:1", ReaderJobTest.at(r));

        // With the dialog open, the reveal edge stays the same after another second, which shows
        // that scrolling is paused.
        ReaderJobTest.tap(r, 0.5f).run();                              // a tap opens its dialog, which pauses it
        assertTrue(r.autoRefreshDialog.isShowing());
        edge = auto.visibleRect.bottom;
        clock(1000);
        assertEquals(edge, auto.visibleRect.bottom);
        // Accelerate raises the stored speed by one and decelerate lowers it by one. For example,
        // a speed of 3 goes to 4 and then back to 3.
        int speed = com.zalratec.setting.ReadSetting.getInstance().getRefreshSpeed();
        r.autoRefreshDialog.findViewById(R.id.text_view_accelerate).performClick();
        assertEquals(speed + 1, com.zalratec.setting.ReadSetting.getInstance().getRefreshSpeed());
        r.autoRefreshDialog.findViewById(R.id.text_view_decelerate).performClick();
        assertEquals(speed, com.zalratec.setting.ReadSetting.getInstance().getRefreshSpeed());
        r.autoRefreshDialog.findViewById(R.id.text_view_exit).performClick();
        assertTrue(r.readerView instanceof HorizontalReaderView);
        assertFalse(r.autoRefreshDialog.isShowing());
        // After exiting, three more seconds leave the position at chapter 0, page 1, so nothing is
        // still scrolling.
        clock(3000);
        assertEquals("0:1", ReaderJobTest.at(r));
    }

    @Test
    public void speechSpeaksThePageSentencesInOrderAndStops() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The service is built directly, and its binder is registered, so that the activity's
        // bindService connects to this instance.
        TtsServer server = Robolectric.buildService(TtsServer.class).create().get();
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, TtsServer.class),
                server.onBind(null));
        ShadowTextToSpeech tts = shadowOf(server.tts);
        // The shadow never calls its init listener by itself, so success is reported by hand
        // before the reader starts speaking.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);          // the platform engine is ready
        ContentActivity r = ReaderJobTest.open("1001");
        String text = r.readerView.getCurChapter().text.toString();
        String title = r.readerView.getCurChapter().title.toString();
        r.enterAutoSpeak();
        ScreensFixture.shadowIdle();
        ReaderJobTest.pixels(r);
        assertTrue(r.readerView instanceof AutoSpeakReaderView);
        // the engine stand-in finishes each utterance at once, so the view reads on through the chapter
        List<String> spoken = tts.getSpokenTextList();
        // at holds the index of the last sentence found in the chapter text, and inChapter counts
        // the matches. Each sentence is searched for after the previous match, and the loop stops
        // at the first one not found, such as a sentence from the next chapter. For example,
        // matches at 0, 12 and 40 leave at at 40 and inChapter at 3.
        int at = -1, inChapter = 0;
        for (String sentence : spoken) {
            int next = text.indexOf(sentence, at + 1);
            if (next < 0) {
                break;
            }
            assertTrue("in order: " + sentence, next > at);
            at = next;
            inChapter++;
        }
        assertTrue(spoken.get(0).startsWith(title));
        assertTrue("spoke " + inChapter, inChapter > 5);
        // The last matched sentence must end within one character of the text's end. For example,
        // a text of length 500 with the last match at 480 and 19 characters long gives 499, which
        // meets the bound of 499.
        assertTrue("up to the chapter's end", at + spoken.get(inChapter - 1).length() >= text.length() - 1);
        assertNotEquals("0:0", ReaderJobTest.at(r));
        r.showMenu();                                                   // a tap opens the speech dialog
        ReaderJobTest.tap(r, 0.5f).run();
        assertTrue(r.autoSpeakDialog.isShowing());
        r.autoSpeakDialog.findViewById(R.id.text_view_exit).performClick();
        assertTrue(r.readerView instanceof HorizontalReaderView);
        // Either a stop or a shutdown of the engine counts as speech having ended.
        assertTrue(tts.isStopped() || tts.isShutdown());
    }

    @Test
    public void speechPluginFromTheStandInFailsItsHashCheck() throws Exception {
        // Points plugin 5001 at a file served under the resource path, so the download itself
        // succeeds.
        PluginManager.plugins.get(5001).filePath = UrlManager.getInstance().getUrl("APP_RESOURCE_PATH") + "/plugin/speakV1.irf";
        ContentActivity r = ReaderJobTest.open("1001");
        r.showMenu();
        // what the speech button's confirm dialog starts (the dialog needs the longer notice strings)
        r.readMenu.autoSpeakHelper.startDownload();
        File plugin = new File(DownloadStorage.getInstance().getPluginDir(), "speakV1.irf");
        // Waits for the failure toast. The file's nonzero length then shows that the failure came
        // from the integrity check and not from the transfer.
        ScreensFixture.waitFor("plugin check", () -> r.getString(R.string.more_setting_plugin_download_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue("downloaded", plugin.length() > 0);
        assertFalse(PluginManager.getInstance().isPluginIntact(5001));
        assertFalse(r.readerView instanceof AutoSpeakReaderView);
    }

    /** Robolectric's download cursor has no isAfterLast: the same row, in a MatrixCursor. */
    @Implements(DownloadManager.class)
    public static class DownloadShadow extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Each row of the shadow's cursor is copied into a MatrixCursor with only the four
            // columns the app reads, all as longs.
            Cursor c = super.query(query);
            String[] cols = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};
            MatrixCursor rows = new MatrixCursor(cols);
            while (c.moveToNext()) {
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    int at = c.getColumnIndex(cols[i]);
                    // getColumnIndex returns -1 for a column the source cursor lacks, and such a
                    // column is filled with 0L.
                    row[i] = at < 0 ? 0L : c.getLong(at);
                }
                rows.addRow(row);
            }
            return rows;
        }
    }

    @Test
    @Config(shadows = DownloadShadow.class)
    public void fontDownloadedThroughTheSystemManagerIsCheckedAndAChosenFontRedrawsTheText() throws Exception {
        ContentActivity r = ReaderJobTest.open("1001");
        Bitmap before = ReaderJobTest.pixels(r);
        r.showMenu();
        r.readMenu.findViewById(R.id.button_font_setting).performClick();
        Intent intent = shadowOf(r).getNextStartedActivity();
        FontSettingActivity fonts = Robolectric.buildActivity(FontSettingActivity.class, intent).setup().get();
        ListView list = fonts.fontList;
        // Row 1 is a font that has not been downloaded yet, so its button shows the download
        // label.
        assertEquals(22, fonts.fontAdapter.getCount());
        TextView button = (TextView) list.getChildAt(1).findViewById(R.id.btn);
        assertEquals("下载", button.getText().toString());
        button.performClick();

        // the system download manager: fetch the request from the stand-in, then report it done
        DownloadManager dm = (DownloadManager) fonts.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        // The click queues exactly one request, and its id is found through FontManager by file
        // name.
        assertEquals(1, shadowDm.getRequestCount());
        long id = FontManager.getInstance().getDownloadId("fzxkt.ttf");
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowDm.getRequest(id));
        assertEquals(UrlManager.getInstance().getUrl("APP_RESOURCE_PATH") + "/fonts/fzxkt.ttf", request.getUri().toString());
        File dest = new File(request.getDestination().getPath());
        // The test performs the system's part itself: it copies the URL's body into the request's
        // destination, marks the request successful, and then broadcasts the completion with the
        // download id.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        fonts.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ScreensFixture.shadowIdle();
        // After completion the file's md5 is checked. The served file's md5 differs from the
        // listed one, so a failure toast appears and the row's button goes back to the download
        // label.
        assertEquals(fonts.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());   // its md5 is not the listed one
        assertEquals("下载", ((TextView) list.getChildAt(1).findViewById(R.id.btn)).getText().toString());

        // a usable font is applied as the row's button does, and the reader draws with it on return
        app.util.FontManager.changeFont("fzxkt.ttf");
        assertNotNull(app.util.FontManager.getInstance().getTypeface());
        fonts.finish();
        // Pausing and resuming the reader makes it pick up the new typeface, so the page's pixels
        // differ from the earlier frame.
        r.onPause();
        r.onResume();
        assertFalse(before.sameAs(ReaderJobTest.pixels(r)));
    }
}
