/*
 * Drives the app's shared widgets and dialogs through real screens under Robolectric: the
 * bookshelf's pull-to-refresh list and view pager, the read-record and settings dialogs, the book
 * intro error overlay, the end page's other-source list, the photo selector, and a sweep that
 * opens screens and inflates every layout. Tests that need served data call start() first, and
 * tests that build MainActivity keep its controller in main, so tearDown knows what to undo.
 * Gestures go through drag, which dispatches real MotionEvents, so the widgets' own touch
 * interception decides the outcome.
 */
package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.shuqi.contq4.R;
import com.zalratec.activity.readview.EndPage;
import com.zalratec.localreader.LocalBookBrowseActivity;
import com.zalratec.localreader.LocalBookScanActivity;
import com.zalratec.setting.ReadSetting;
import com.zalratec.widget.ExpandableListView;
import com.zalratec.widget.GridView;
import com.zalratec.widget.pull.PullToRefreshBase;
import com.zalratec.widget.pull.PullToRefreshListGridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.ad.feed.BottomSelectDialog;
import app.bookshelf.BookshelfController;
import app.download.BookshelfManager;
import app.photo.InputDialog;
import app.photo.MessageDialog;
import standin.StandInServer;

/** Issue 5: the shared widgets and dialogs as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsJobTest {

    /**
     * Set only by tests that build MainActivity; null tells tearDown there is no activity to
     * destroy or service thread to join.
     */
    private ActivityController<MainActivity> main;
    /**
     * True once start() has returned, so tearDown stops ScreensFixture only in tests that started
     * it.
     */
    private boolean server;

    /**
     * The activity is paused, stopped and destroyed before its service's manageThread goes to
     * ScreensFixture.join, and both happen before the server is stopped.
     */
    @After
    public void tearDown() throws Exception {
        if (main != null) {
            main.pause().stop().destroy();
            ScreensFixture.join(main.get().mainService.manageThread);
        }
        if (server) {
            ScreensFixture.stop();
        }
    }

    /**
     * The flag is set after ScreensFixture.start returns, so if starting throws, tearDown does not
     * try to stop it.
     */
    private void start() throws Exception {
        ScreensFixture.start();
        server = true;
    }

    /** A finger from (x0,y0) to (x1,y1) in ten moves, as real MotionEvents. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // Every event shares downTime t and moves are 20 ms apart; from (100,40) to (100,300),
        // move 5 lands at y = 40 + 260*5/10 = 170, and the up at t+220 comes 20 ms after the last
        // move.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * Throws if the id is absent from the dialog or the view is not a TextView.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * One book on the shelf gives the grid a first cell for the long click that enters edit mode.
     */
    @Test
    public void shelfPullRefreshesAndRestsEditModeStopsPullAndSwipeNewFolderByInput() throws Exception {
        start();
        ScreensFixture.shelve("1001");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // shelfPresenter is private and read by reflection, so renaming the field breaks this test
        // at runtime rather than at compile time.
        Field presenter = BookShelfFragment.class.getDeclaredField("shelfPresenter");
        presenter.setAccessible(true);
        BookshelfController shelf = (BookshelfController) presenter.get(main.get().bookShelfFragment);
        PullToRefreshListGridView list = shelf.shelfListView;
        // Waits until the shelf is loaded, the first refresh has written header text, h() is false
        // and the list has scrolled back to 0, so the test's pull never overlaps the startup
        // refresh.
        ScreensFixture.waitFor("first load and refresh", () -> shelf.bookshelf != null
                && list.getLoadingLayoutProxy().headerText != null && !list.h() && list.getScrollY() == 0);
        // Clearing the header text lets the later waitFor on headerText != null see only text
        // written by this pull.
        list.getLoadingLayoutProxy().setHeaderText(null);

        // pull down past the header: the fragment's listener syncs, then the header says so and closes
        drag(list, 100, 40, 100, 300);
        // A 260 px pull passes the header's threshold, so h() is already true right after the up
        // event, before any idling.
        assertTrue("refreshing after the pull", list.h());
        assertEquals(main.get().getString(R.string.pull_to_refresh_refreshing_label),
                list.headerLayout.textView.getText().toString());
        ScreensFixture.waitFor("header text", () -> list.getLoadingLayoutProxy().headerText != null);
        // The header shows "没有更新" after the sync, then the list scrolls back and the state returns
        // to RESET.
        assertEquals("没有更新", list.headerLayout.textView.getText().toString());
        ScreensFixture.waitFor("back at rest", () -> !list.h() && list.getScrollY() == 0);
        assertEquals(PullToRefreshBase.State.RESET, list.state);
        // a short pull only springs back
        drag(list, 100, 40, 100, 120);
        // An 80 px pull stays under the threshold, so it only scrolls back to 0 and h() never
        // becomes true.
        ScreensFixture.waitFor("short pull rests", () -> list.getScrollY() == 0);
        assertFalse(list.h());

        View pager = main.get().viewPager;
        // A 280 px leftward swipe moves the pager to page 1, and the tab indicator marks the
        // matching tab selected.
        drag(pager, 300, 200, 20, 200);
        assertEquals(1, main.get().viewPager.getCurrentItem());
        assertTrue(main.get().tabIndicator.tabViews.get(1).isSelected());
        main.get().tabIndicator.tabViews.get(0).performClick();
        assertEquals(0, main.get().viewPager.getCurrentItem());
        assertFalse(main.get().tabIndicator.tabViews.get(1).isSelected());

        // edit mode: neither pulls nor swipes do anything
        GridView grid = list.getRefreshableView();
        ((ViewGroup) grid.getChildAt(0)).getChildAt(0).performLongClick();
        // Long-clicking the first cell's first child puts the controller in edit mode.
        assertTrue(shelf.isInEditMode());
        drag(list, 100, 40, 100, 300);
        // Flushes posted work, so a refresh started by the drag would show up in the asserts
        // below.
        ScreensFixture.shadowIdle();
        assertFalse(list.h());
        assertEquals(0, list.getScrollY());
        drag(pager, 300, 200, 20, 200);
        // The pager stays on page 0: edit mode blocks swiping as well as pulling.
        assertEquals(0, main.get().viewPager.getCurrentItem());

        // moving to a new folder goes through the input dialog, which leaves edit mode
        shelf.onClick(shelf.moveButton);
        shelf.moveDialog.findViewById(R.id.tv_new_dir).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        assertTrue(input instanceof InputDialog);
        assertEquals(main.get().getString(R.string.alert_title), text(input, R.id.title));
        assertEquals(main.get().getString(R.string.notice_please_input_dir_name),
                ((EditText) input.findViewById(R.id.message)).getHint().toString());
        // recharge_finish is the dialog's confirm button; with no name typed the dialog stays up.
        input.findViewById(R.id.recharge_finish).performClick();
        assertTrue("empty name keeps it open", input.isShowing());
        EditText name = input.findViewById(R.id.message);
        // Twenty characters, which the validator refuses; the IME done action goes through the
        // same check as the confirm button.
        name.setText("一二三四五六七八九十一二三四五六七八九十");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue("a name the validator refuses keeps it open", input.isShowing());
        // No folder is created while a name is refused.
        assertEquals(0, shelf.bookshelf.getDirNum());
        name.setText("收藏");
        input.findViewById(R.id.recharge_finish).performClick();
        assertFalse(input.isShowing());
        // The move finishes asynchronously, so the test polls until edit mode ends before checking
        // the folder count.
        ScreensFixture.waitFor("moved", () -> !shelf.isInEditMode());
        assertEquals(1, shelf.bookshelf.getDirNum());
        // Leaving edit mode restores PULL_FROM_START and swiping works again.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());
        drag(pager, 300, 200, 20, 200);
        assertEquals(1, main.get().viewPager.getCurrentItem());
    }

    /**
     * Two shelved books give two read records, so hiding one leaves one for the clear step.
     */
    @Test
    public void readRecordsSelectDialogHidesOneMessageDialogClearsBackFinishes() throws Exception {
        start();
        ScreensFixture.shelve("1001");
        ScreensFixture.shelve("1002");
        ReadRecordActivity screen = Robolectric.buildActivity(ReadRecordActivity.class).setup().get();
        ScreensFixture.waitFor("records", () -> screen.records.size() == 2);
        // Name and id are read before hiding, because hiding removes the row from records.
        String name = screen.records.get(0).meta.getName();
        String id = screen.records.get(0).record.getId();

        // The long click takes position 0 with a null view, which is enough to open optionsDialog
        // titled with that book's name.
        screen.onItemLongClick(screen.listView, null, 0, 0);
        Dialog select = ShadowDialog.getLatestDialog();
        assertSame(screen.optionsDialog, select);
        assertEquals(name, screen.optionsDialog.titleView.getText().toString());
        // The first option hides the record: the row leaves the list, while BookshelfManager still
        // holds it with mIsHideReadRecord set.
        screen.optionsDialog.itemContainer.getChildAt(0).performClick();
        assertFalse(select.isShowing());
        assertEquals(1, screen.records.size());
        assertTrue(BookshelfManager.getInstance().getRecord(id).mIsHideReadRecord);

        // The first child of the action bar's action layout is the clear action.
        View clear = screen.actionBar.actionLayout.getChildAt(0);
        clear.performClick();
        MessageDialog ask = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.readrecord_clear_tips), text(ask, R.id.message));
        assertEquals(screen.getString(R.string.alert_title), text(ask, R.id.title));
        // button2 dismisses the question without clearing anything.
        ask.findViewById(R.id.button2).performClick();
        assertFalse(ask.isShowing());
        assertEquals(1, screen.records.size());
        clear.performClick();
        // Confirming clears every remaining record.
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        assertEquals(0, screen.records.size());

        screen.findViewById(R.id.btn_back_actionbar).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * Needs no server: it works only on ReadSetting and the settings screen.
     */
    @Test
    public void settingsBottomSelectSetsTheChosenAnimationAndTheSwitchTogglesVolumeKeys() {
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Starting from Slide puts the highlight on option 0, child 0.
        ReadSetting.getInstance().setAnimationType(ReadSetting.AnimationType.Slide);
        screen.pageAnimationItem.performClick();
        BottomSelectDialog dialog = screen.pageAnimationDialog;
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // Options alternate with separators, so n options give 2n-1 children and option k sits at
        // child 2k; option 3 is child 6.
        assertEquals(screen.pageAnimationOptions.length * 2 - 1, dialog.itemContainer.getChildCount());
        assertEquals(dialog.highlightColor, ((TextView) dialog.itemContainer.getChildAt(0)).getCurrentTextColor());
        assertEquals(dialog.normalColor, ((TextView) dialog.itemContainer.getChildAt(6)).getCurrentTextColor());
        dialog.itemContainer.getChildAt(6).performClick();
        assertFalse(dialog.isShowing());
        // Choosing option 3 sets None, closes the dialog and shows that option's label at the
        // row's end.
        assertEquals(ReadSetting.AnimationType.None, ReadSetting.getInstance().getAnimationType());
        assertEquals(screen.pageAnimationOptions[3], screen.pageAnimationItem.endText.getText().toString());

        screen.pageAnimationItem.performClick();
        // Reopening the dialog highlights the option now in effect.
        assertEquals(dialog.highlightColor, ((TextView) dialog.itemContainer.getChildAt(6)).getCurrentTextColor());
        // Cancel closes the dialog and leaves the setting unchanged.
        dialog.cancelView.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(ReadSetting.AnimationType.None, ReadSetting.getInstance().getAnimationType());

        // The current value is read rather than assumed, so the switch check holds whatever an
        // earlier test left behind.
        boolean volumeKey = ReadSetting.getInstance().isUseVolumeKey();
        assertEquals(volumeKey, screen.volumeKeySwitch.isChecked());
        screen.volumeKeySwitch.performClick();
        assertEquals(!volumeKey, ReadSetting.getInstance().isUseVolumeKey());
    }

    /**
     * The server is started then stopped, keeping its port, so the intro load fails and the same
     * port can be served again for the retry.
     */
    @Test
    public void bookIntroErrorOverlayShowsOverThePageAndRetryLoads() throws Exception {
        start();
        int port = StandInServer.port;
        StandInServer.stop();
        BookIntroPage screen = Robolectric.buildActivity(BookIntroPage.class,
                new Intent(RuntimeEnvironment.getApplication(), BookIntroPage.class).putExtra("id", "1001"))
                .setup().get();
        ScreensFixture.waitFor("error", () -> screen.errorView.getVisibility() == View.VISIBLE);
        // The overlay is added to android.R.id.content as its last child, so it draws over the
        // page.
        ViewGroup content = screen.findViewById(android.R.id.content);
        assertSame(content, screen.errorView.getParent());
        assertSame(screen.errorView, content.getChildAt(content.getChildCount() - 1));
        String shown = screen.errorView.textView.getText().toString();
        // Either message passes; both are the overlay's error texts.
        assertTrue(shown, shown.equals(screen.getString(R.string.network_error_and_refresh))
                || shown.equals(screen.getString(R.string.server_error)));

        // Restarting on the old port lets the retry reach the server again.
        StandInServer.start(port);
        screen.errorView.findViewById(R.id.button_error_refresh).performClick();
        ScreensFixture.waitFor("intro", () -> screen.bookData != null);
        // Once bookData is loaded the overlay is GONE.
        assertEquals(View.GONE, screen.errorView.getVisibility());
    }

    /**
     * A plain Activity is enough: activity_content supplies the EndPage, and the test fills its
     * list directly.
     */
    @Test
    public void endPageOtherSourcesShowThreeRowsUntilExpanded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_content);
        EndPage page = activity.findViewById(R.id.end_page);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            rows.add("来源" + i);
        }
        ExpandableListView list = page.otherSrcList;
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        // Five rows with the list collapsed: three are visible and the toggle offers to show more.
        assertEquals(3, shown(list));
        assertEquals(activity.getString(R.string.end_page_other_src_more), page.expandCollapseText.getText().toString());
        page.expandCollapseText.performClick();
        // Expanding shows all five and turns the toggle text to the close label; a second click
        // collapses back to three.
        assertEquals(5, shown(list));
        assertEquals(activity.getString(R.string.end_page_other_src_close), page.expandCollapseText.getText().toString());
        page.expandCollapseText.performClick();
        assertEquals(3, shown(list));
    }

    /**
     * Counts children whose visibility is VISIBLE, so rows the list hides count as not shown even
     * though they are still children.
     */
    private static int shown(ViewGroup list) {
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            n += list.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }

    @Test
    public void avatarRowOpensThePhotoSelectorWhoseRowsAskForAPictureOrAPhoto() throws Exception {
        start();
        // The avatar row opens the photo selector dialog.
        PersonalInfoActivity screen = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        screen.findViewById(R.id.layout_personal_head).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("从相册选择", text(dialog, R.id.textview_from_albums));
        dialog.findViewById(R.id.textview_from_albums).performClick();
        // The album row starts ACTION_PICK with request code 100.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(100, pick.requestCode);
        // FileProvider keeps the roots of the first app it served in a static cache: drop them
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The camera row starts ACTION_IMAGE_CAPTURE with request code 101, and its EXTRA_OUTPUT
        // Uri ends with head.jpg.
        dialog.findViewById(R.id.textview_from_camera).performClick();
        ShadowActivity.IntentForResult photo = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
        assertEquals(101, photo.requestCode);
        assertTrue(photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().endsWith("head.jpg"));
    }

    /** The screens that name the widgets open, and every layout, with the widgets it names, inflates. */
    @Test
    public void screensNamingTheWidgetsOpenAndEveryLayoutInflates() throws Exception {
        start();
        // Each screen is built through setup and then idled, so work it posts at startup also
        // runs.
        Class<?>[] screens = {AboutActivity.class, CacheEbookManagerActivity.class, LocalBookBrowseActivity.class,
                LocalBookScanActivity.class, ReaderWebActivity.class, BookTagsListActivity.class, NetInfoActivity.class,
                VersionUpdateActivity.class, EditorActivity.class, SearchActivity.class, PersonalInfoActivity.class,
                FontSettingActivity.class, CacheManagerActivity.class, DiscoverWebViewActivity.class,
                WebViewActivity.class, BookshelfSearchResultActivity.class};
        // Failures are collected instead of thrown, so one broken screen or layout does not hide
        // the rest; the single assert at the end lists them all.
        List<String> failed = new ArrayList<>();
        for (Class<?> screen : screens) {
            try {
                Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
                ScreensFixture.shadowIdle();
            } catch (RuntimeException e) {
                failed.add(screen.getSimpleName() + ": " + e);
            }
        }
        // get() without setup creates the activity without running its lifecycle; it serves only
        // as the inflation context.
        Activity activity = Robolectric.buildActivity(MainActivity.class).get();
        // The app theme is applied so theme attributes in the layouts resolve.
        activity.setTheme(activity.getApplicationInfo().theme);
        // Every public static int field of R.layout is a layout id, so f.getInt(null) needs no
        // instance.
        for (Field f : R.layout.class.getFields()) {
            try {
                // Inflating into a fresh FrameLayout with attachToRoot true gives root-level
                // layout params a parent and lets layouts with a merge root inflate.
                activity.getLayoutInflater().inflate(f.getInt(null), new FrameLayout(activity), true);
            } catch (RuntimeException e) {
                failed.add(f.getName() + ": " + e);
            }
        }
        assertEquals(failed.toString(), 0, failed.size());
    }
}
