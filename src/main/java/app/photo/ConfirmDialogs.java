/*
 * Static helpers that build and show standard alert-titled dialogs in one call. Each creates a
 * fresh dialog, sets its title, message or hint and buttons, then shows it. The cancel buttons get
 * a null listener, so they only dismiss.
 */
package app.photo;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.shuqi.contq4.R;

public class ConfirmDialogs {

    /**
     * The hint resource appears in the empty input field. On confirm, the validator decides
     * whether the dialog closes.
     */
    public static void showInputDialog(Context context, int hint, InputDialog.InputValidator listener) {
        InputDialog inputDialog = new InputDialog(context);
        inputDialog.setTitle(R.string.alert_title);
        inputDialog.setHintText(hint);
        inputDialog.setConfirmButton(R.string.confirm, listener);
        inputDialog.setCancelButton(R.string.cancel, null);
        inputDialog.show();
    }

    /**
     * The message is a string resource id. Confirm runs the listener, then dismisses.
     */
    public static void showConfirmDialog(Context context, int message, View.OnClickListener listener) {
        MessageDialog messageDialog = new MessageDialog(context);
        messageDialog.setTitle(R.string.alert_title);
        messageDialog.setMessageRes(message);
        messageDialog.setConfirmButton(R.string.confirm, listener);
        messageDialog.setCancelButtonRes(R.string.cancel, null);
        messageDialog.show();
    }

    /**
     * Same as showConfirmDialog, but takes text that is already built.
     */
    public static void showConfirmMessage(Context context, String message, View.OnClickListener listener) {
        MessageDialog messageDialog = new MessageDialog(context);
        messageDialog.setTitle(R.string.alert_title);
        messageDialog.setMessage(message);
        messageDialog.setConfirmButton(R.string.confirm, listener);
        messageDialog.setCancelButtonRes(R.string.cancel, null);
        messageDialog.show();
    }

    /**
     * A single-button notice with a green title. Confirm has no listener, so it only dismisses.
     */
    public static void showColoredAlert(Context context, int message) {
        MessageDialog messageDialog = new MessageDialog(context);
        messageDialog.setTitle(R.string.alert_title);
        messageDialog.setTitleColor(ContextCompat.getColor(context, R.color.green));
        messageDialog.setMessageRes(message);
        messageDialog.setConfirmButton(R.string.confirm, null);
        messageDialog.show();
    }
}
