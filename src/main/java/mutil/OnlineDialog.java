/*
 * Fetches a notice text off the main thread and shows it at most once per distinct text. The
 * worker thread fetches and compares the trimmed text with the last one stored in
 * SharedPreferences, then posts to the main thread, which records the text and shows the dialog.
 * The text is stored only when the dialog is about to appear, so a notice skipped because the
 * activity was closing is tried again on the next call.
 */
package mutil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.shuqi.contq4.R;

import app.network.HttpUtils;
import app.photo.MessageDialog;
import app.util.StringUtils;

/**
 * Remote notice: the text at the given address is fetched off the main thread and, when it is
 * not blank and differs from the last one shown, shown once in a message dialog.
 */
public class OnlineDialog {

    public static final String PREFS = "online_notice";
    public static final String KEY_LAST = "last_notice";

    public static void show(final Activity activity, final String url) {
        // A null activity or an empty address returns at once, without starting a thread.
        if (activity == null || StringUtils.isEmpty(url)) {
            return;
        }
        // Bound to the main looper, so the posted block runs on the UI thread whichever thread
        // calls show.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = HttpUtils.fetchTextOrNull(url);
                // A null result and a blank one both end the thread with nothing shown and nothing
                // stored.
                if (text == null || text.trim().length() == 0) {
                    return;
                }
                final SharedPreferences prefs = activity.getApplicationContext()
                        .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                // Compared after trimming, so whitespace alone never counts as a new notice; the
                // null default never equals real text, so the first notice always passes.
                if (text.trim().equals(prefs.getString(KEY_LAST, null))) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have closed during the fetch; the dialog is then
                        // skipped and the text stays unrecorded.
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            return;
                        }
                        prefs.edit().putString(KEY_LAST, text.trim()).apply();
                        MessageDialog dialog = new MessageDialog(activity);
                        dialog.setTitle(R.string.alert_title);
                        dialog.setMessage(text.trim());
                        dialog.setConfirmButton(R.string.system_ok, null);
                        dialog.show();
                    }
                });
            }
        }).start();
    }
}
