/*
 * FrameLayout that passes the system window insets to a listener. Setting the listener requests a
 * fresh inset pass so it hears the current values. The listener's return value decides whether the
 * insets are consumed before the children see them. Without a listener the normal FrameLayout
 * handling runs.
 */
package com.zalratec.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * FrameLayout that hands the system window insets (status bar, navigation bar) to a listener,
 * so an activity drawn under a translucent status bar can size its own spacer.
 */
public class FitSystemWindowsLayout extends FrameLayout {

    /**
     * Null means default inset handling.
     */
    public OnFitSystemWindowsListener fitsListener = null;

    public interface OnFitSystemWindowsListener {
        /**
         * Returns true when the insets are handled and should not go on to the children.
         */
        boolean onFitSystemWindows(Rect insets);
    }

    public FitSystemWindowsLayout(Context context) {
        super(context);
    }

    public FitSystemWindowsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitSystemWindowsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFitsListener(OnFitSystemWindowsListener listener) {
        this.fitsListener = listener;
        // Asks for a new inset pass so the new listener receives the current insets at once.
        requestApplyInsets();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (fitsListener != null) {
            // Left, top, right and bottom system window insets in pixels, for example top equal to
            // the status bar height.
            Rect rect = new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            if (fitsListener.onFitSystemWindows(rect)) {
                // Consumed insets reach the children as zero.
                return insets.consumeSystemWindowInsets();
            }
            // Returning the insets without calling super skips this layout's own default handling,
            // such as fitsSystemWindows padding, while the children still receive them.
            return insets;
        }
        return super.onApplyWindowInsets(insets);
    }
}
