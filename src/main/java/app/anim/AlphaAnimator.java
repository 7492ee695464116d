/*
 * Fades the host Activity's window while a popup shows or hides. The animator registers itself as
 * its own update listener, and each frame copies the animated float into the window's layout
 * params alpha. A frame is skipped when the popup has no content view or that view's context is
 * not an Activity.
 */
package app.anim;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * 弹出窗口显示/隐藏时, 让其所在 Activity 的窗口透明度从 from 渐变到 to.
 */
public class AlphaAnimator extends ValueAnimator implements ValueAnimator.AnimatorUpdateListener {

    public final PopupWindow owner;

    public AlphaAnimator(PopupWindow owner, float from, float to) {
        this.owner = owner;
        setFloatValues(from, to);
        addUpdateListener(this);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        View content = owner.getContentView();
        if (content == null) {
            return;
        }
        Context context = content.getContext();
        if (!(context instanceof Activity)) {
            return;
        }
        Window window = ((Activity) context).getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = (Float) animation.getAnimatedValue();
        window.setAttributes(params);
    }
}
