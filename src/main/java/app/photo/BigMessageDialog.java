/*
 * Shows a full-width dialog pinned to the bottom of the screen, with a title, a scrollable HTML
 * message, optional confirm and cancel buttons and a close button. The constructor inflates the
 * layout and sizes the window, so every setter can be called right after construction and before
 * show(). One cancel action, stored in cancelListener, serves both the back key and the
 * framework's cancel path. Each button wraps its own listener and dismisses after calling it.
 */
package app.photo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.shuqi.contq4.R;

public class BigMessageDialog extends Dialog {

    private View closeButton;
    private TextView titleView;
    private TextView confirmButton, cancelButton;
    private TextView message;
    private View buttonsBar;
    private View.OnClickListener cancelListener;

    public BigMessageDialog(Context context) {
        super(context, R.style.CustomDialog);
        initViews();
    }

    private void initViews() {
        // The title feature must be requested before setContentView, because the window rejects
        // feature requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message_bottom_big);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Bottom gravity with MATCH_PARENT width and WRAP_CONTENT height makes the dialog a sheet
        // along the bottom edge whose height follows its content.
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.BottomPopupAnimation);
        // A transparent window background lets the layout's own background show instead of the
        // theme's dialog frame.
        window.setBackgroundDrawableResource(R.color.transparent);

        titleView = findViewById(R.id.title);
        message = findViewById(R.id.message);
        // ScrollingMovementMethod lets a long message scroll inside the TextView rather than
        // stretch the dialog past the screen.
        message.setMovementMethod(ScrollingMovementMethod.getInstance());
        confirmButton = findViewById(R.id.recharge_finish);
        View neutralButton = findViewById(R.id.button3);
        cancelButton = findViewById(R.id.button2);
        buttonsBar = findViewById(R.id.buttons_bar);
        closeButton = findViewById(R.id.close);
        // Runs the stored cancel action whenever the framework cancels the dialog. The action
        // receives a null view, so it must not rely on its argument.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (cancelListener != null) {
                    cancelListener.onClick(null);
                }
            }
        });

        // Clearing the decor view padding removes the theme's inset so the sheet reaches both
        // screen edges.
        View decorView = getWindow().getDecorView();
        if (decorView != null)
            decorView.setPadding(0, 0, 0, 0);
    }

    /**
     * The close button runs the given listener, if any, and then always dismisses. A null listener
     * simply closes the dialog.
     */
    public void setCloseListener(final View.OnClickListener listener) {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Only the back key is handled here. If a cancel action is set, back runs it with a null
        // view, dismisses directly and returns true, which skips the superclass back handling.
        // Otherwise the default handling cancels the dialog, and the cancel listener above finds
        // no action.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (cancelListener != null) {
            cancelListener.onClick(null);
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public void setTitle(int titleId) {
        // Title text goes to the layout's own view, because the window title bar was removed in
        // initViews.
        titleView.setText(titleId);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * The button and the bar are made visible only here, so a button that is never set keeps the
     * visibility the layout gives it. A null listener makes the button just close the dialog.
     */
    public void setConfirmButton(int buttonText, final View.OnClickListener listener) {
        confirmButton.setText(buttonText);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
        confirmButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }

    public void setMessage(String s) {
        // The string is parsed as HTML, so tags become styled text, and literal angle brackets or
        // ampersands in plain text must be escaped.
        message.setText(Html.fromHtml(s));
    }

    /**
     * This only stores the action. The back key and the cancel listener read it later, so it can
     * be set or replaced any time before the user cancels.
     */
    public void setCancelAction(View.OnClickListener listener) {
        cancelListener = listener;
    }

    /**
     * Works the same way as setConfirmButton: the listener runs first, then the dialog dismisses,
     * whatever the listener did.
     */
    public void setCancelButton(int buttonText, final View.OnClickListener listener) {
        cancelButton.setText(buttonText);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
        cancelButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }
}
