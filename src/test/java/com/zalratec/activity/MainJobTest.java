/*
 * Robolectric tests for the main screen. The first test drives MainActivity as a user would: the
 * shelf, the notice dialog, the five tabs, the overflow menu's screen launches, unlocking the
 * hidden shelf by password, and the double Back to quit. The second test checks that opening the
 * screen starts the cache worker and the service's manage thread, and that it fetches an ad config
 * that was never stored. Each test builds its own activity into the main field, and tearDown uses
 * that field to shut the screen down and wait on its thread before the fixture stops.
 */
package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.shuqi.contq4.R;
import com.zalratec.localreader.LocalBookBrowseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import app.bookshelf.BookshelfController;
import app.config.AdConfigManager;
import app.download.CacheManager;
import app.download.SettingsStore;
import app.download.UpdateManager;
import app.storage2.ConfigStore;
import standin.StandInData;

/** Issue 6, main screen part: tabs, menu, notice, double Back, and the work it starts. */
@RunWith(RobolectricTestRunner.class)
public class MainJobTest {

    /**
     * The Robolectric application; shadowOf(app) reads the activities it was asked to start, which
     * is how menu() and the openTab step observe launches.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until a test builds MainActivity; tearDown checks it so that a test failing before
     * setup does not throw a second error.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        ScreensFixture.start();
        // Clears the static singleton so one test's update state does not carry into the next
        // through this field.
        UpdateManager.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        if (main != null) {
            // The thread is handed to ScreensFixture.join only after destroy. main.get() still
            // returns the same instance, whose mainService holds the thread.
            main.pause().stop().destroy();
            ScreensFixture.join(main.get().mainService.manageThread);
        }
        ScreensFixture.stop();
        UpdateManager.instance = null;
    }

    /**
     * Opens the overflow menu and taps one entry, then checks that the next queued launch targets
     * the given class. getNextStartedActivity removes that intent from the queue, so consecutive
     * calls each see their own launch.
     */
    private void menu(int item, Class<?> screen) {
        main.get().findViewById(R.id.actionbar_imagebutton_more).performClick();
        // Items sit at even child indexes, so item n is child 2n; the lock entry read later at
        // child 8 is item 4.
        main.get().menuDialog.itemContainer.getChildAt(item * 2).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void tabsMenuNoticeAndDoubleBack() throws Exception {
        // Seeds a shelved book, password "1234", and a hidden secret shelf before the activity
        // exists, so the first load already sees them.
        ScreensFixture.shelve("1001");
        SettingsStore.setSecretPasswords("1234");
        SettingsStore.setSecretHidden(true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity screen = main.get();
        // the shelf and a list show their content, their ad slots stay empty
        Field presenter = BookShelfFragment.class.getDeclaredField("shelfPresenter");
        // The presenter field is private, so it is read by reflection; the waitFor below relies on
        // its bookshelf being filled in later, not during setup.
        presenter.setAccessible(true);
        BookshelfController shelf = (BookshelfController) presenter.get(screen.bookShelfFragment);
        ScreensFixture.waitFor("shelf", () -> shelf.bookshelf != null && shelf.bookshelf.getMainBooksSize() == 1);
        ScreensFixture.waitFor("notice", () -> ShadowDialog.getLatestDialog() != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(StandInData.NOTICE, ((TextView) notice.findViewById(R.id.message)).getText().toString());
        // The notice must be dismissed here, or its dialog stays the latest one while later steps
        // open the menu and password dialogs.
        notice.findViewById(R.id.recharge_finish).performClick();

        assertEquals(5, screen.viewPager.getAdapter().getCount());
        // titles set again replace the tabs instead of adding to them
        screen.tabIndicator.setTitle(screen.buildTabItems());
        assertEquals(5, screen.tabIndicator.getChildCount());
        // selectTab only schedules the fragment change; shadowIdle runs the pending main-looper
        // work so the category fragment is attached before it is looked up.
        screen.selectTab(1);
        ScreensFixture.shadowIdle();
        BookCategoryFragment categories = (BookCategoryFragment) screen.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof BookCategoryFragment).findFirst().get();
        BookCategoryListViewFragment list = (BookCategoryListViewFragment) categories.getChildFragmentManager()
                .getFragments().get(0);
        ScreensFixture.waitFor("list", () -> ((ListView) list.getView().findViewById(R.id.list_view)).getAdapter()
                .getCount() == StandInData.BOOKS.size());
        assertFalse(shelf.adLoaded || list.headerLoaded || list.footerLoaded);
        assertEquals(0, shelf.adLayout.getChildCount() + list.headerLayout.getChildCount()
                + list.footerLayout.getChildCount());
        // other screens come back to a tab through openTab, which reaches the running screen
        MainActivity.openTab(Robolectric.buildActivity(AboutActivity.class).setup().get(), 3);
        // openTab's launch is taken from the queue and delivered as a new intent to the
        // MainActivity already running, not to a second instance; tab 3 must then be showing.
        main.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals(3, screen.viewPager.getCurrentItem());
        screen.selectTab(4);
        ScreensFixture.shadowIdle();
        assertTrue(screen.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof PersonalFragment && f.isAdded()));
        screen.selectTab(0);

        menu(1, CacheManagerActivity.class);
        menu(2, ReadRecordActivity.class);
        menu(3, LocalBookBrowseActivity.class);
        menu(5, SettingActivity.class);
        // the hidden shelf comes back only with its password
        TextView lock = (TextView) screen.menuDialog.itemContainer.getChildAt(8);
        // With the shelf hidden, item 4 offers to show it; after a correct password its label
        // switches to the lock text, checked below.
        assertEquals(app.getString(R.string.menu_unlock_show), lock.getText().toString());
        screen.findViewById(R.id.actionbar_imagebutton_more).performClick();
        lock.performClick();
        // Against the password 1234, the digits 4,3,2,1 form one wrong four-digit entry and bring
        // up the fail toast. 1,2,3 then start the next entry, and the tap on 4 below completes it
        // as 1234.
        for (int d : new int[] { 4, 3, 2, 1, 1, 2, 3 }) {
            screen.passwordHelper.digitButtons[d].performClick();
        }
        assertEquals(app.getString(R.string.password_window_login_fail_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(SettingsStore.isSecretHidden());
        screen.passwordHelper.digitButtons[4].performClick();
        assertFalse(SettingsStore.isSecretHidden());
        assertEquals(app.getString(R.string.menu_lock_hideen), lock.getText().toString());

        // The first Back only shows the quit hint and leaves the activity open; the second Back
        // finishes it.
        screen.onBackPressed();
        assertEquals(app.getString(R.string.system_quit_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mainStartsTheCacheWorkerAndRefreshesTheConfig() throws Exception {
        // an install whose ad config was never fetched
        ConfigStore.clear("ad.config", "config");
        // Clearing both the stored config and the static instance makes getInstance build from an
        // empty store, which reads as version 0.
        AdConfigManager.instance = null;
        assertEquals(0, AdConfigManager.getInstance().getVersion());

        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(CacheManager.thread.isAlive());
        assertTrue(main.get().mainService.manageThread.isAlive());
        // Version 1 and an ad place at index 1 can only come from the fetch started by opening the
        // main screen.
        ScreensFixture.waitFor("config refresh", () -> AdConfigManager.getInstance().getVersion() == 1);
        assertNotNull(AdConfigManager.getInstance().getAdPlaces().get(1));
    }
}
