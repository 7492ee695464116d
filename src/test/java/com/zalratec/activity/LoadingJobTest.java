/*
 * Tests LoadingActivity's start from a clean install through the permission screen, the privacy
 * dialog and the splash path to MainActivity. follow() builds whatever activity the application
 * started last, answerPrompt answers the platform permission prompt of a PermissionActivity, and
 * reachMain waits for LoadingActivity to finish before building MainActivity into main, which
 * tearDown then destroys. UpdateManager.instance is cleared on both sides of each test so no
 * singleton carries over between tests.
 */
package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;

import com.shuqi.contq4.R;
import com.utils.permission.PermissionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.config.AdConfigManager;
import app.download.UpdateManager;
import app.storage2.ConfigStore;
import proto.ReaderConfig;

/**
 * Issues 2 and 15: from a clean install LoadingActivity asks for the permissions, shows the
 * privacy notice and, with the stand-in's ad config (place 1 names providers 2 and 1), goes
 * through the splash path, whose ad stand-ins answer "no ad", to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // The config of an earlier run is stored, the preferences are a fresh install's.
        ScreensFixture.start();
        // Cleared so the update singleton is built fresh inside this test.
        UpdateManager.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        if (main != null) {
            main.pause().stop().destroy();
            ScreensFixture.join(main.get().mainService.manageThread);
        }
        ScreensFixture.stop();
        UpdateManager.instance = null;
    }

    /** Builds the screen that the last activity intent names. */
    private <T extends Activity> ActivityController<T> follow(Class<T> screen) {
        // Pops the oldest intent the application was asked to start; the assertions fail if none
        // is left or it names another screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private void answerPrompt(Activity screen, int result) {
        // The runtime permission request shows up as a started-for-result intent whose names extra
        // lists the permissions asked for.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("system prompt", asked);
        String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertTrue(java.util.Arrays.asList(names).contains(Manifest.permission.READ_PHONE_STATE));
        // Every asked permission gets the same result.
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting them in the shadow application makes later permission checks see them as
            // held.
            shadowOf(app).grantPermissions(names);
        }
        // Pops the prompt's own intent from the application's queue so a later follow() does not
        // read it.
        shadowOf(app).getNextStartedActivity();
        // The result callback is called directly with the prompt's request code, as the platform
        // would after the user answers.
        screen.onRequestPermissionsResult(asked.requestCode, names, results);
    }

    private void reachMain(LoadingActivity loading) throws Exception {
        // LoadingActivity finishing is the sign that it has started MainActivity.
        ScreensFixture.waitFor("main screen", loading::isFinishing);
        main = follow(MainActivity.class);
        assertNotNull(main.get().bookShelfFragment);
    }

    @Test
    public void cleanInstallGoesThroughPermissionsPrivacyAndSplashToMain() throws Exception {
        // the stand-in's splash place names providers 2 and 1, each drawn at 50%: 2 is made sure
        ReaderConfig.AdConfig.Builder config = ReaderConfig.AdConfig.parseFrom(ConfigStore.read("ad.config", "config")).toBuilder();
        ReaderConfig.AdPlace.Builder place = config.getAdplacesBuilder(0);
        assertEquals(1, place.getPlaceid());
        assertEquals(2, place.getAddetail(0).getProviderid());
        place.setAddetail(0, place.getAddetail(0).toBuilder().setPri(100));
        ConfigStore.write("ad.config", "config", config.build().toByteArray());
        // Cleared so the manager reads the config just written.
        AdConfigManager.instance = null;

        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        PermissionActivity permissions = follow(PermissionActivity.class).get();
        answerPrompt(permissions, PackageManager.PERMISSION_GRANTED);
        assertTrue(permissions.isFinishing());

        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        // The recharge_finish button accepts the privacy notice.
        privacy.findViewById(R.id.recharge_finish).performClick();
        // the splash stand-ins answer no ad, so the start waits out its minimum time and goes on
        reachMain(loading);
        assertEquals(View.VISIBLE, loading.skipView.getVisibility());
        // A null splashAd and an empty container show the no-ad answer was taken and nothing was
        // added.
        assertNull("the no-ad answer was taken", loading.splashAd);
        assertEquals(0, loading.splashContainer.getChildCount());
    }

    @Test
    public void deniedPermissionAndBackDoNotHangTheStart() throws Exception {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // onKeyDown returning true means the key is used up, so Back cannot leave the start
        // screen.
        assertTrue("Back is held during the start",
                loading.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ActivityController<PermissionActivity> permissions = follow(PermissionActivity.class);
        answerPrompt(permissions.get(), PackageManager.PERMISSION_DENIED);
        assertEquals("请点击始终允许或打开允许修改开关", ShadowToast.getTextOfLatestToast());
        // After a denial PermissionActivity stays open, so the user can grant the permission from
        // there.
        assertFalse(permissions.get().isFinishing());

        permissions.get().onBackPressed();
        assertTrue(permissions.get().isFinishing());
        // Back closes PermissionActivity; after it is destroyed, LoadingActivity must still reach
        // the main screen.
        permissions.pause().stop().destroy();
        reachMain(loading);
    }
}
