/*
 * Shows a full-width message dialog anchored to the bottom, with a title, a scrollable plain
 * message and optional confirm and cancel buttons. All views are looked up in the constructor, so
 * the setters can be used right after construction, in any order, before show(). Each button calls
 * its listener first and then dismisses; the close view only dismisses.
 */
package app.photo;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.shuqi.contq4.R;

public class BottomMessageDialog extends Dialog {

    private TextView titleView;
    private TextView confirmButton, cancelButton;
    private TextView message;
    private View buttonsBar;

    public BottomMessageDialog(Context context) {
        super(context, R.style.CustomDialog);
        initViews();
    }

    private void initViews() {
        // Must come before setContentView, because the window does not accept feature requests
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message_bottom);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Bottom gravity with MATCH_PARENT width and WRAP_CONTENT height turns the dialog into a
        // sheet across the bottom edge, only as tall as its content.
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.BottomPopupAnimation);
        window.setBackgroundDrawableResource(R.color.transparent);

        titleView = findViewById(R.id.title);
        message = findViewById(R.id.message);
        // Lets a long message scroll inside the TextView instead of stretching the dialog.
        message.setMovementMethod(ScrollingMovementMethod.getInstance());
        confirmButton = findViewById(R.id.recharge_finish);
        View neutralButton = findViewById(R.id.button3);
        cancelButton = findViewById(R.id.button2);
        buttonsBar = findViewById(R.id.buttons_bar);
        // The close view has no callback hook; it just dismisses.
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Zero decor padding removes the theme's inset so the sheet spans the full width.
        View decorView = getWindow().getDecorView();
        if (decorView != null)
            decorView.setPadding(0, 0, 0, 0);
    }

    /**
     * A null listener is allowed; the button then only closes the dialog. The button and the bar
     * are made visible here, so an unset button keeps the layout's visibility.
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
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public void setTitle(int titleId) {
        // Title text is written to the layout's own view, because the system title bar was
        // disabled.
        titleView.setText(titleId);
    }

    @Override
    public void show() {
        super.show();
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

    public void setMessage(CharSequence s) {
        // The text is shown as given, so spans in a CharSequence are kept and markup in a plain
        // String is not parsed.
        message.setText(s);
    }

    /**
     * Wraps the listener the same way as the confirm button: the callback runs first, then the
     * dialog dismisses.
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
