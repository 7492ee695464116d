/*
 * Robolectric tests for the settings, update, profile and code screens. The first test changes
 * settings, resets the secret password, and signs out. It then clears the static singletons and
 * config fields and reruns the application's onCreate as a restart, to show that only saved values
 * come back. The second test runs an update check through VersionUpdateActivity and an
 * UpdateService wired in by hand; it follows the download to a content-URI install intent and
 * covers the cases of a newer and an older downloaded package. The other tests sign in and edit
 * the profile, including a rename against StandInServer and then with that server stopped, and
 * open and close the code page. setUp and tearDown reset the same static instances so that tests
 * do not share them.
 */
package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.InputType;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.TextView;

import com.shuqi.contq4.R;
import com.utils.config.Config;
import com.zalratec.ReaderApplication;
import com.zalratec.control.UCManager;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.service.UpdateService;
import com.zalratec.setting.ReadSetting;
import com.zalratec.uc.UCActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import app.download.BookshelfManager;
import app.download.DownloadManagerCompat;
import app.download.SettingsStore;
import app.download.TaskManager;
import app.download.UpdateManager;
import app.storage2.DownloadStorage;
import standin.StandInData;
import standin.StandInServer;

/** Issue 14: settings kept across a restart, the version update, the personal screens, net info. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobTest {

    /**
     * Launches made through any screen are queued on this application's shadow and read back
     * through next().
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Nulling these static instances makes each test start from a fresh manager, setting, and
        // download state.
        ScreensFixture.start();
        UpdateManager.instance = null;
        UCManager.ucInstance = null;
        TaskManager.instance = null;
        ReadSetting.instance = null;
        DownloadManagerCompat.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        if (main != null) {
            main.pause().stop().destroy();
            // Waits on the main service's thread only when a test built MainActivity; most tests
            // here never do.
            ScreensFixture.join(main.get().mainService.manageThread);
        }
        ScreensFixture.stop();
        UpdateManager.instance = null;
        UCManager.ucInstance = null;
        TaskManager.instance = null;
        // FileProvider keeps its roots (this test's folders) in a static cache: the next test has others
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Takes the oldest queued launch and fails unless it targets the given class; the intent is
     * returned so the test can build that screen from it.
     */
    private Intent next(Class<?> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Dialog items sit at even child indexes of layout_items, so item n is child 2n, as in the
     * menu helper.
     */
    private static void pick(android.app.Dialog dialog, int item) {
        ((android.view.ViewGroup) dialog.findViewById(R.id.layout_items)).getChildAt(item * 2).performClick();
    }

    @Test
    public void settingsChangedOnTheScreenHoldAfterARestart() throws Exception {
        ScreensFixture.shelve("1001");
        ScreensFixture.shelve("1002");
        // Book 1002 is marked secret and saved, so the password reset below has one secret book to
        // delete and one plain book (1001) to keep.
        DBReadRecord secret = BookshelfManager.getInstance().getRecord("1002");
        secret.setSecret(true);
        secret.save();
        SettingsStore.setSecretPasswords("1234");
        SettingsStore.setSecretHidden(true);
        PersonalInfo info = UCManager.getInstance().getPersonalInfo();
        // Signs in before the screen is built so the logout row starts visible; that is checked
        // before it is tapped.
        info.update(UCActivity.login(app, "沈青禾", "pw"));
        info.setLogin(true);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The starting states are recorded because the test only asserts that each switch flipped,
        // whatever its default is.
        boolean volume = settings.volumeKeySwitch.isChecked();
        boolean wifi = settings.picOnlyWifiSwitch.isChecked();
        settings.volumeKeySwitch.performClick();
        settings.picOnlyWifiSwitch.performClick();
        settings.sleepTimeItem.performClick();
        pick(settings.sleepTimeDialog, 1);                     // 5 minutes
        settings.pageAnimationItem.performClick();
        pick(settings.pageAnimationDialog, 2);                 // Shangxia
        // resetting the hidden shelf's password deletes its secret books
        settings.resetPwdView.performClick();
        settings.resetDialog.findViewById(R.id.recharge_finish).performClick();
        // The reset completes off the click, so the test waits for the stored password to become
        // empty before checking the toast and the shelf.
        ScreensFixture.waitFor("reset", () -> "".equals(SettingsStore.getSecretPasswords()));
        assertEquals(app.getString(R.string.reset_secret_pwd_suc), ShadowToast.getTextOfLatestToast());
        assertFalse(BookshelfManager.getInstance().hasRecord("1002"));
        assertTrue(BookshelfManager.getInstance().hasRecord("1001"));
        assertEquals(android.view.View.VISIBLE, settings.logoutView.getVisibility());
        settings.logoutView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        assertFalse(UCManager.getInstance().getPersonalInfo().isLogin());

        // a restart: the process's state is gone, the preferences stay
        ReadSetting.instance = null;
        UCManager.ucInstance = null;
        // These static fields are set back to their values before the changes, so the checks after
        // onCreate can tell saved values apart from leftovers in these fields.
        Config.showPicOnlyInWifi = wifi;
        Config.secretPasswords = "1234";
        ((ReaderApplication) app).onCreate();
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(!volume, again.volumeKeySwitch.isChecked());
        assertEquals(!wifi, again.picOnlyWifiSwitch.isChecked());
        assertEquals(5, ReadSetting.getInstance().getScreenOffMinutes());
        // Option index 1 was picked earlier, so the row's end text must show the same entry from
        // sleepTimeOptions, and the stored minutes must be 5.
        assertEquals(again.sleepTimeOptions[1], again.sleepTimeItem.endText.getText().toString());
        assertEquals(ReadSetting.AnimationType.Shangxia, ReadSetting.getInstance().getAnimationType());
        assertEquals("", SettingsStore.getSecretPasswords());
        assertEquals(android.view.View.GONE, again.logoutView.getVisibility());
        ScreensFixture.shot(again, "settings");

        again.aboutItem.performClick();
        Robolectric.buildActivity(AboutActivity.class, next(AboutActivity.class)).setup();
        again.infoItem.performClick();
        NetInfoActivity net = Robolectric.buildActivity(NetInfoActivity.class, next(NetInfoActivity.class)).setup().get();
        // Runs of whitespace, line breaks included, are collapsed to one space so that the
        // contains check does not depend on how the info text is laid out.
        String text = net.basicInfoText.getText().toString().replaceAll("\\s+", " ");
        assertTrue(text, text.contains("链接配置版本: 1 AD配置版本: 1 size:16"));
    }

    @Test
    public void updateCheckShowsTheNotesDownloadsAndInstallsThroughTheFileProvider() throws Exception {
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = screen.get();
        settings.checkUpdateItem.performClick();
        // Pausing and resuming while the check is in flight makes sure the result still launches
        // the offer screen afterwards.
        screen.pause().resume();                // left briefly while the check runs
        // peekNextStartedActivity only looks at the queue; next() then removes the same intent and
        // checks its class.
        ScreensFixture.waitFor("update info", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent offer = next(VersionUpdateActivity.class);
        assertEquals(StandInData.UPDATE_VERSION_CODE, offer.getIntExtra("versioncode", 0));
        VersionUpdateActivity update = Robolectric.buildActivity(VersionUpdateActivity.class, offer).setup().get();
        assertEquals(StandInData.UPDATE_DESC, update.descView.getText().toString());

        // the phone reads the downloaded package's version
        File apk = new File(DownloadStorage.getInstance().getDownloadDir(), "new.apk");
        PackageInfo newer = new PackageInfo();
        newer.versionCode = StandInData.UPDATE_VERSION_CODE;
        // Registers package info for the apk path, so reading that file's archive info returns the
        // version set here without the file being a real package.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), newer);

        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
        // Binds the service created here to its component name, so a bindService call for
        // UpdateService from the update screen connects to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
                service.get().onBind(null));
        update.updateLayout.performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        // The click only queues the start intent, so it is delivered here by hand with start id 1.
        service.withIntent(start).startCommand(0, 1);
        ScreensFixture.waitFor("download", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("下载完成", update.updateView.getText().toString());
        ScreensFixture.shot(update, "update");
        // The install intent uses ACTION_VIEW with the package-archive MIME type and a content URI
        // under the authority packageName plus ".provider", not a file URI.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals(app.getPackageName() + ".provider", install.getData().getAuthority());
        assertTrue(apk.length() > 0);
        // a package already downloaded and new enough is installed at once
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 2);
        // No wait is needed here: the install intent is already queued once startCommand returns.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        // a package older than the one offered is not installed
        PackageInfo older = new PackageInfo();
        older.versionCode = StandInData.UPDATE_VERSION_CODE - 1;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), older);
        service = Robolectric.buildService(UpdateService.class, start).create();
        // The archive info now reports one version below the offer; this run must end with the apk
        // failure toast and queue no install.
        service.startCommand(0, 3);
        ScreensFixture.waitFor("download failure",
                () -> app.getString(R.string.download_fail_apk_file).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void signInAndANewNicknameShowOnTheProfile() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().selectTab(4);
        ScreensFixture.shadowIdle();
        PersonalFragment personal = (PersonalFragment) main.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PersonalFragment).findFirst().get();
        // Before sign-in the panel shows the not-signed-in label, and tapping the panel opens
        // UCActivity.
        assertEquals("未登陆", personal.personalPanel.nameText.getText().toString());
        personal.personalPanel.panelView.performClick();
        UCActivity login = Robolectric.buildActivity(UCActivity.class, next(UCActivity.class)).setup().get();
        login.nameEdit.setText("沈青禾");
        login.passwordEdit.setText("bamboo");
        login.loginButton.performClick();
        assertTrue(login.isFinishing());
        // The new name is checked only after a pause and resume of MainActivity, which is when the
        // panel is expected to show it.
        main.pause().resume();
        assertEquals("沈青禾", personal.personalPanel.nameText.getText().toString());
        // One task row per entry in TaskManager.taskTitles; the first row is the daily sign-in
        // task.
        assertEquals(TaskManager.taskTitles.length, personal.taskContainer.getChildCount());
        assertEquals("每日登陆", personal.taskViews[0].nameText.getText().toString());
        ScreensFixture.shot(main.get(), "personal");

        personal.personalPanel.panelView.performClick();
        ActivityController<PersonalInfoActivity> infoScreen =
                Robolectric.buildActivity(PersonalInfoActivity.class, next(PersonalInfoActivity.class)).setup();
        PersonalInfoActivity info = infoScreen.get();
        info.findViewById(R.id.layout_personal_name).performClick();
        Intent edit = next(EditorActivity.class);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, edit).setup().get();
        assertEquals("沈青禾", editor.editText.getText().toString());
        editor.editText.setText("");
        editor.saveView.performClick();
        // Saving an empty name shows the empty-input toast and keeps the editor open.
        assertEquals(app.getString(R.string.err_input_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertTrue(editor.validateInput("竹溪山居记里的一位读书写字人", InputType.TYPE_CLASS_TEXT, editor.maxLength));   // 14, the limit
        // One more character, 15 in all, is over maxLength and rejected.
        assertFalse(editor.validateInput("竹溪山居记里的一位读书写字人们", InputType.TYPE_CLASS_TEXT, editor.maxLength));
        editor.editText.setText("竹溪客");
        editor.saveView.performClick();
        assertTrue(editor.isFinishing());
        // The editor's result is handed to the info screen by hand; the shadow does not pass it on
        // by itself.
        shadowOf(info).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ScreensFixture.waitFor("rename", () -> "竹溪客".equals(info.nameView.getText().toString()));
        // the back end took the rename for this account; with no back end the name stays
        assertEquals("竹溪客", StandInServer.NICKNAMES.get(UCManager.getInstance().getPersonalInfo().getId()));
        StandInServer.stop();
        // Calls updateName directly, skipping the editor, now that StandInServer is stopped.
        info.updateName("山中人");
        ScreensFixture.waitFor("no back end", () -> app.getString(R.string.modify_name_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("竹溪客", info.nameView.getText().toString());

        info.findViewById(R.id.layout_personal_sex).performClick();
        // Item 1 of the sex dialog sets the female label.
        pick(info.sexDialog, 1);
        assertEquals(app.getString(R.string.sex_female), info.sexView.getText().toString());
        ScreensFixture.shot(info, "info");
        info.findViewById(R.id.layout_personal_head).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Delivers request code 103 with RESULT_OK and no data intent; the stored head image must
        // then be a file: URI.
        info.onActivityResult(103, Activity.RESULT_OK, null);
        assertTrue(UCManager.getInstance().getPersonalInfo().getHeadImg().startsWith("file:"));

        infoScreen.pause().stop().destroy();
        main.pause().resume();
        // The profile shows the accepted rename, not the name from the failed call.
        assertEquals("竹溪客", personal.personalPanel.nameText.getText().toString());
    }

    @Test
    public void codePageShowsItsImageAndATapClosesIt() throws Exception {
        Activity code = Robolectric.buildActivity(TwoDimenCodeActivity.class).setup().get();
        ScreensFixture.shot(code, "code");
        // A tap anywhere on the content view finishes the page.
        code.findViewById(R.id.content).performClick();
        assertTrue(code.isFinishing());
    }
}
