/*
 * Runs the whole app in one Robolectric test as a loop of at most 40 steps. Each step launches the
 * pending intent on top of an activity stack, answers a permission request, pops a finishing
 * screen, saves and confirms a newly shown dialog, then takes the next started intent from the
 * application shadow. The stack, the last dialog seen and the shot counter carry state between
 * steps. The loop stops once nothing is pending and MainActivity is on top, after one last
 * screenshot.
 */
package com.zalratec;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start: does the host's part and no more. It starts the stand-in server, launches
 * the manifest's launcher activity, keeps the activity stack (pausing a screen when it opens
 * another, resuming it when that one finishes), answers the system permission prompt with
 * "allow", and follows every activity intent that a screen fires, saving a PNG of each screen and
 * of each dialog it shows under target/screens/. A dialog that waits for the user (the privacy
 * notice) is answered with its confirm button, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * A relative path, so the images land under the working directory of the test run.
     */
    public static final File SCREENS = new File("target/screens");
    /**
     * Numbers the images in capture order: the third image saved for a screen named X becomes
     * 03-X.png.
     */
    public int shot = 0;

    @Test
    public void start() throws Exception {
        // The server runs before any activity is built, so screens that load data when created can
        // reach it. It is stopped after the loop.
        System.out.println("stand-in server: " + StandInServer.start(0));
        SCREENS.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        // The head of the deque is the foreground activity: push, peek and pop all work on the
        // head.
        ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Dialog seen = null;
        // The step limit bounds the run if MainActivity is never reached with nothing pending.
        for (int step = 0; step < 40; step++) {
            if (intent != null) {
                if (!stack.isEmpty()) {
                    // The current screen is paused before the new one is set up, the order in
                    // which the system switches activities.
                    stack.peek().pause();
                }
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup takes the new activity through create, start and resume before its first
                // screenshot.
                stack.push(Robolectric.buildActivity(cls, intent).setup());
                idle();
                save(stack.peek().get().getWindow().getDecorView(), cls.getSimpleName());
            }
            Activity current = stack.peek().get();
            // Robolectric's requestPermissions records the system prompt as an activity started
            // for a result with this action. This call reads that record.
            ShadowActivity.IntentForResult asked = shadowOf(current).getNextStartedActivityForResult();
            if (asked != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(asked.intent.getAction())) {
                // The system's permission prompt, answered with "allow".
                String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                host.grantPermissions(names);
                int[] results = new int[names.length];
                for (int i = 0; i < results.length; i++) {
                    results[i] = PackageManager.PERMISSION_GRANTED;
                }
                host.getNextStartedActivity();
                // The result is delivered directly, as the system would after the user taps allow
                // for every permission.
                current.onRequestPermissionsResult(asked.requestCode, names, results);
                idle();
            }
            // A finishing screen is taken down, and the one below it is restarted and resumed, as
            // on back navigation.
            if (current.isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked. Keeping it in seen stops the same dialog from
            // being saved again on later steps.
            if (dialog != null && dialog != seen && dialog.isShowing()) {
                seen = dialog;
                save(dialog.getWindow().getDecorView(), current.getClass().getSimpleName() + "-dialog");
                View confirm = findConfirm(dialog.getWindow().getDecorView());
                // A dialog without the confirm text is saved but left open.
                if (confirm != null) {
                    confirm.performClick();
                }
            }
            // Lets clicks and callbacks from this step post their activity starts before the queue
            // is read.
            idle();
            intent = host.getNextStartedActivity();
            // Intents with no component, such as those for the system's own screens, are logged
            // and skipped. Only explicit intents for the app's activities are launched.
            while (intent != null && intent.getComponent() == null) {
                System.out.println("not ours, left to the system: " + intent);
                intent = host.getNextStartedActivity();
            }
            // An extra idle gives MainActivity's background loads time to fill the screen before
            // the final image.
            if (intent == null && !stack.isEmpty() && stack.peek().get().getClass().getSimpleName().equals("MainActivity")) {
                idle();
                save(stack.peek().get().getWindow().getDecorView(), "MainActivity-loaded");
                break;
            }
        }
        StandInServer.stop();
    }

    /** Runs the main looper for a while, letting the app's background threads answer. */
    public void idle() throws InterruptedException {
        // Each call advances the main looper by 2 s of virtual time in total, with 0.5 s of real
        // sleep in between. The real sleep lets background threads post their results to the
        // looper.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    /** The button that carries the privacy notice's confirm text. */
    public View findConfirm(View root) {
        ArrayList<View> found = new ArrayList<View>();
        // The text comes from the app's resources, so it matches whatever language the test runs
        // in.
        String ok = RuntimeEnvironment.getApplication().getString(com.shuqi.contq4.R.string.privacy_ok);
        root.findViewsWithText(found, ok, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (ok.equals(((android.widget.TextView) view).getText().toString())) {
                return view;
            }
        }
        return null;
    }

    public void save(View view, String name) throws Exception {
        // A view not yet laid out has zero size, and a bitmap cannot be made for it. Such views
        // are skipped without using a number.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The counter is raised before use, so the first file is 01.
        File file = new File(SCREENS, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
