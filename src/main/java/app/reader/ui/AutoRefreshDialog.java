/*
 * A settings panel that slides up from the bottom of the screen and adjusts the automatic
 * page-refresh speed. The speed is stored in the shared ReadSetting and kept between 1 and 20 by
 * the two step buttons. Each click reads the stored value again, writes the new value back and
 * updates the label. The listener is told on show (onShown2), on stop (onHidden2) and when the
 * exit button is pressed (onExit2), just before the dialog dismisses itself.
 */
package app.reader.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalratec.setting.ReadSetting;
import com.shuqi.contq4.R;

/**
 * 自动刷新速度设置
 */
public class AutoRefreshDialog extends Dialog {

    public String speedText;
    public TextView speedView;


    // 事件监听
    public Listener listener = null;
    public interface Listener {
        void onExit2();
        void onShown2();
        void onHidden2();
    }
    public void setListener(Listener listener) { this.listener = listener; }

    /**
     * 构造
     * @param context 上下文
     */
    public AutoRefreshDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_auto_refresh);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The window spans the full width, is only as tall as its content and sits at the bottom
        // centre; onWindowAttributesChanged applies the edited params to the window.
        onWindowAttributesChanged(lp);

        window.setBackgroundDrawableResource(R.color.transparent);
        window.setWindowAnimations(R.style.BottomPopupAnimation);

        setCanceledOnTouchOutside(true);

        speedText = context.getString(R.string.auto_refresh_speed);

        speedView = (TextView) findViewById(R.id.text_view_speed);
        findViewById(R.id.text_view_decelerate).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            // Lower bound is 1, so a click at speed 1 does nothing. Otherwise, for example, 5
            // becomes 4, 4 is saved, and the label shows speedText followed by 4.
            int speed = ReadSetting.getInstance().getRefreshSpeed();
            if (speed <= 1) return;
            ReadSetting.getInstance().setRefreshSpeed(--speed);
            speedView.setText(speedText + speed);
        }});
        findViewById(R.id.text_view_accelerate).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            int speed = ReadSetting.getInstance().getRefreshSpeed();
            // The upper bound of 20 matches the decrement check, so this dialog can only move the
            // speed within 1..20.
            if (speed >= 20) return;
            ReadSetting.getInstance().setRefreshSpeed(++speed);
            speedView.setText(speedText + speed);
        }});
        findViewById(R.id.text_view_exit).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            listener.onExit2();
            dismiss();
        }});

        View view = getWindow().getDecorView();
        // Clearing the decor view's padding lets the layout reach the screen edges instead of
        // sitting inside the default dialog inset.
        if (view != null) view.setPadding(0, 0, 0, 0);
    }

    @Override
    public void show() {
        if (isShowing()) return;

        super.show();

        // The label is refreshed on every show because the stored speed may have changed while the
        // dialog was hidden.
        if (speedView != null)
            speedView.setText(speedText + ReadSetting.getInstance().getRefreshSpeed());

        if (listener != null) listener.onShown2();
    }

    /**
     * onStop runs when the dialog stops showing, whether through exit, back or an outside tap, so
     * onHidden2 fires for every way of closing.
     */
    @Override public void onStop() {
        if (listener != null) listener.onHidden2();
    }
}
