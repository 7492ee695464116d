/*
 * Gives each Robolectric test a fresh app state and then helps the tests drive it. start() drops
 * the static singletons that still hold the previous application's database, files and config,
 * starts StandInServer, reports a connected Wi-Fi network and loads the config synchronously.
 * stop() undoes the parts that outlive a test. The remaining helpers share the main looper: they
 * pull started activities from the application's queue, step the looper clock while polling, and
 * draw a screen, dialog or popup into a PNG under StartApp.SCREENS. Call start() in @Before and
 * stop() in @After, and call join() on MainActivity's thread once the activity has been destroyed.
 */
package com.zalratec.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.utils.config.Config;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalratec.StartApp;
import com.zalratec.modal.CacheNode;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import app.chapter.LocalBookDao;
import app.config.AdConfigManager;
import app.config.BookCategoryManager;
import app.config.ConfigUpdater;
import app.config.ListRuleManager;
import app.config.RuleManager;
import app.config.UrlManager;
import app.config.WapRuleManager;
import app.config.WebConfigManager;
import app.download.BookCacheManager;
import app.download.BookMetaCache;
import app.download.BookshelfManager;
import app.download.CacheDownloadWorker;
import app.download.CacheLoader;
import app.download.CacheManager;
import app.download.DirManager;
import app.download.WebHistory;
import app.download.WebPageManager;
import app.selmerex.BookPageLoader;
import app.selmerex.BookRemoteApi;
import app.selmerex.BookSourceRouter;
import app.storage2.ConfigStore;
import app.storage2.DownloadStorage;
import app.storage2.ReaderStorage;
import standin.StandInServer;

/**
 * Set-up shared by the SCREENS job tests: every test gets a fresh application from Robolectric,
 * so the singletons that hold the previous one's database or files are dropped, then the stand-in
 * server is started and the config loaded the way ConfigUpdater does it.
 */
public final class ScreensFixture {

    /**
     * The old CacheManager's handler looper is quit before the instance is nulled, so its thread
     * stops instead of running on against the previous application's storage while the next
     * instance starts.
     */
    static void start() throws Exception {
        if (CacheManager.instance != null && CacheManager.instance.handler != null) {
            CacheManager.instance.handler.getLooper().quit();
        }
        CacheManager.instance = null;
        CacheManager.thread = null;
        CacheDownloadWorker.instance = null;
        OpenHelperManager.setHelper(null);
        BookshelfManager.instance = null;
        BookCacheManager.instance = null;
        BookMetaCache.instance = null;
        CacheLoader.instance = null;
        WebPageManager.instance = null;
        WebHistory.instance = null;
        LocalBookDao.instance = null;
        ReaderStorage.instance = null;
        DownloadStorage.instance = null;
        ConfigStore.storage = null;
        // DirManager gets a new instance rather than null, set through reflection because its
        // field is not otherwise reachable from this package.
        Field dirs = DirManager.class.getDeclaredField("instance");
        dirs.setAccessible(true);
        dirs.set(null, new DirManager());
        // These are the Config defaults the tests rely on: the secret shelf is shown, no secret
        // password is set, and the bookshelf uses the grid view.
        Config.secretHideFlag = false;
        Config.secretPasswords = "";
        Config.bookshelfUseGridView = true;
        UrlManager.instance = null;
        RuleManager.instance = null;
        ListRuleManager.instance = null;
        WapRuleManager.instance = null;
        WebConfigManager.instance = null;
        BookCategoryManager.instance = null;
        AdConfigManager.instance = null;
        BookPageLoader.instance = null;
        ConfigUpdater.instance = null;
        // The server has to be up and the network reported as connected before the config task
        // runs below.
        StandInServer.start(0);
        network(ConnectivityManager.TYPE_WIFI);
        // doInBackground is called directly on the test thread, not through an executor, so the
        // config is fully loaded when start() returns; a false result fails the set-up.
        assertTrue("config", ConfigUpdater.getInstance().new UpdateTask().doInBackground());
    }

    /** As BookIntroPage does: the intro is fetched (meta cached), then the book is shelved. */
    static void shelve(String bid) {
        // This loads the intro the way BookIntroPage does, with a one-slot CacheNode array and the
        // intro URL for source "ME", so that the book's meta is cached before it is shelved; a
        // null parse result fails the test.
        assertNotNull(BookRemoteApi.getInstance().newBookIntroParser(bid)
                .load(new CacheNode[1], BookSourceRouter.getBookIntroUrl(bid, "ME")));
        // The bookshelf is only added to when the intro was parsed, and addToBookshelf must report
        // success.
        assertTrue(BookshelfManager.getInstance().addToBookshelf(bid, "ME"));
    }

    /**
     * The looper is quit again because the test may have built a new CacheManager after start().
     */
    static void stop() {
        if (CacheManager.instance != null && CacheManager.instance.handler != null) {
            CacheManager.instance.handler.getLooper().quit();
        }
        StandInServer.stop();
    }

    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The given type becomes the active, connected and available network, with subtype 0. For
        // example, TYPE_WIFI here makes the app see Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** MainActivity's disk thread does a last flush after its release: it must not reach the next test. */
    static void join(Thread thread) throws InterruptedException {
        if (thread != null) {
            // The wait is bounded at 5 s and a null thread is ignored; a thread still alive after
            // the timeout does not fail the test.
            thread.join(5000);
        }
    }

    /** The next started screen of that class (others started meanwhile are skipped). */
    static Intent next(Class<? extends Activity> screen) {
        // Each call removes intents from Robolectric's started-activity queue until one for the
        // wanted class turns up, so the skipped intents are lost to later calls; an empty queue
        // fails the assertion.
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !screen.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(screen.getSimpleName() + " started", intent);
        return intent;
    }

    static void shadowIdle() {
        // Only the tasks already due on the main looper are run; the looper clock is not moved
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (its clock too) until the condition holds; background threads get 15 s. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Each round moves the looper clock 50 ms and also sleeps 50 ms of real time, so 300
        // rounds give about 15 s of both. Exceptions thrown by the condition propagate unchanged.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Saves target/screens/<TestClass>-<name>.png: a screen, a dialog, or the window of a view (a popup's). */
    public static void shot(Object screen, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));   // a pager's or a drawer's slide ends
        // An Activity or Dialog is captured through its window's decor view; any other view is
        // captured through its root, so passing one view of a popup captures the popup's whole
        // window.
        View v = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView()
                : screen instanceof Dialog ? ((Dialog) screen).getWindow().getDecorView() : ((View) screen).getRootView();
        if (v.getWidth() == 0 || v.isLayoutRequested()) {   // laid out as the next frame would (unattached: screen wide)
            // Unlaid views take the display size. Width is EXACTLY that size, while height is
            // AT_MOST the display height unless the view already has one, so an unattached popup
            // wraps its content vertically.
            int w = v.getWidth() > 0 ? v.getWidth() : v.getResources().getDisplayMetrics().widthPixels;
            int h = v.getHeight() > 0 ? v.getHeight() : v.getResources().getDisplayMetrics().heightPixels;
            v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, v.getHeight() > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        // a dialog is drawn over the screen that shows it, centred as its window is
        Context owner = screen instanceof Dialog ? ((Dialog) screen).getContext() : null;
        // The dialog's context is unwrapped through ContextWrapper layers until an Activity
        // appears. If none does, owner stays a non-Activity and the dialog is drawn alone.
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        View under = owner instanceof Activity ? ((Activity) owner).getWindow().getDecorView() : v;
        // The bitmap takes the size of the screen underneath, or the view's own size when there is
        // nothing underneath.
        Bitmap b = Bitmap.createBitmap(under.getWidth(), under.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        if (under != v) {
            under.draw(canvas);
            // Integer centring, for example with a 1080-wide screen and a 900-wide dialog: (1080 -
            // 900) / 2 = 90 px from the left.
            canvas.translate((under.getWidth() - v.getWidth()) / 2, (under.getHeight() - v.getHeight()) / 2);
        }
        v.draw(canvas);
        // Frame 1 is the direct caller. For example, com.zalratec.activity.SearchJobTest$1 becomes
        // SearchJobTest, because the regex drops everything up to the last dot and everything from
        // the first '$'. When shot is called through another helper, that helper's class names the
        // file.
        String test = new Throwable().getStackTrace()[1].getClassName().replaceAll(".*\\.|\\$.*", "");
        StartApp.SCREENS.mkdirs();
        // An existing file of the same name is overwritten; the quality argument has no effect on
        // PNG output.
        try (FileOutputStream out = new FileOutputStream(new File(StartApp.SCREENS, test + "-" + name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
