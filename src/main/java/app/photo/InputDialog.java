/*
 * Shows a dialog with a title, one text field and optional confirm and cancel buttons. The
 * constructor builds the views, so the setters work right away. Both the confirm button and the
 * keyboard's Done action ignore empty text, and dismiss only when no validator is set or it
 * returns true. The validator may act on the text itself, such as creating an item, before it
 * returns.
 */
package app.photo;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.shuqi.contq4.R;

public class InputDialog extends Dialog {

    private TextView titleView;
    private TextView confirmButton, cancelButton;
    private View buttonsBar;
    private EditText input;
    /**
     * Set by setConfirmButton and read by the Done action. While it is null, Done dismisses on any
     * non-empty text.
     */
    private InputValidator listener;

    public InputDialog(Context context) {
        super(context, R.style.CustomDialog);
        initViews();
    }

    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setHintText(int resId) {
        // The hint shows while the field is empty.
        input.setHint(resId);
    }

    private void initViews() {
        // Must precede setContentView, because the window rejects feature requests after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input);
        titleView = findViewById(R.id.title);
        input = findViewById(R.id.message);
        input.setMovementMethod(ScrollingMovementMethod.getInstance());
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed. It returns true even when the text is empty or
                // rejected and the dialog stays open, so the keyboard's default Done handling does
                // not run. Other actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!TextUtils.isEmpty(input.getText().toString())) {
                        if (listener == null || listener.validate(input.getText().toString())) {
                            dismiss();
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        confirmButton = findViewById(R.id.recharge_finish);
        View neutralButton = findViewById(R.id.button3);
        cancelButton = findViewById(R.id.button2);
        buttonsBar = findViewById(R.id.buttons_bar);

        // A transparent background and zero decor padding let the layout's own background fill the
        // window edge to edge.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        View decorView = getWindow().getDecorView();
        if (decorView != null)
            decorView.setPadding(0, 0, 0, 0);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * A null listener is allowed; cancel always dismisses after calling it.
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

    /**
     * The same validator drives both this button and the Done key. Empty text is ignored without
     * feedback. A false result keeps the dialog open, so the validator can show its own message.
     */
    public void setConfirmButton(int buttonText, final InputValidator listener) {
        confirmButton.setText(buttonText);
        this.listener = listener;
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(input.getText())) {
                    return;
                }

                if (listener != null) {
                    if (!listener.validate(input.getText().toString())) {
                        return;
                    }
                }
                dismiss();
            }
        });
        confirmButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }

    /**
     * Return true to accept the text and close the dialog, or false to keep it open.
     */
    public interface InputValidator {
        boolean validate(String s);
    }
}
