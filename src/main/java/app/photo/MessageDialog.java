/*
 * Shows a message dialog with a title and up to three optional buttons: confirm, cancel and
 * neutral. The constructor builds all views, so the setters can be called straight after
 * construction. Button text is given as a resource id, or as a CharSequence for confirm and
 * cancel. Each button wraps its listener so the listener runs first and the dialog then dismisses,
 * and each setter makes the button and the button bar visible.
 */
package app.photo;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.shuqi.contq4.R;

public class MessageDialog extends Dialog {

    private TextView titleView;
    private TextView confirmButton, cancelButton, neutralButton;
    private TextView message;
    private View buttonsBar;

    public MessageDialog(Context context) {
        super(context, R.style.CustomDialog);
        initViews();
    }

    private void initViews() {
        // The title feature is removed before setContentView, as the window requires; the layout's
        // own view draws the title instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);

        titleView = findViewById(R.id.title);
        message = findViewById(R.id.message);
        // Long messages scroll inside the TextView rather than enlarge the dialog.
        message.setMovementMethod(ScrollingMovementMethod.getInstance());
        confirmButton = findViewById(R.id.recharge_finish);
        neutralButton = findViewById(R.id.button3);
        cancelButton = findViewById(R.id.button2);
        buttonsBar = findViewById(R.id.buttons_bar);

        // A transparent background and zero decor padding leave the dialog's frame to the layout.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        View decorView = getWindow().getDecorView();
        if (decorView != null)
            decorView.setPadding(0, 0, 0, 0);
    }

    /**
     * Changes only the title's text colour; showColoredAlert uses it for a highlighted alert.
     */
    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    /**
     * Takes a string resource id; setMessage below takes text that is already built, including
     * styled spans.
     */
    public void setMessageRes(int message) {
        this.message.setText(message);
    }

    public void setMessage(CharSequence message) {
        this.message.setText(message);
    }

    /**
     * A null listener makes the neutral button just close the dialog.
     */
    public void setNeutralButton(int buttonText, final View.OnClickListener listener) {
        neutralButton.setText(buttonText);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
        neutralButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.VISIBLE);
    }

    /**
     * CharSequence variant for text built at runtime; otherwise it behaves like setConfirmButton.
     */
    public void setConfirmButtonText(CharSequence buttonText, final View.OnClickListener listener) {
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

    /**
     * CharSequence variant of setCancelButtonRes, with the same wrap-then-dismiss behaviour.
     */
    public void setCancelButtonText(CharSequence buttonText, final View.OnClickListener listener) {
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
        buttonsBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * ConfirmDialogs passes a null listener here, so the button only dismisses.
     */
    public void setCancelButtonRes(int buttonText, final View.OnClickListener listener) {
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
     * The listener runs and then the dialog always dismisses, so unlike InputDialog's validator it
     * cannot keep the dialog open.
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
        // The title resource goes to the layout's view, not the removed window title.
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
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }
}
