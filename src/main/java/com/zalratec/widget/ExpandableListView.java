/*
 * Extends FixedListView by hiding every child row past the first three until expanded. After the
 * parent fills its rows, visibility is reapplied to every child. When attached, the view looks for
 * a toggle view by id anywhere in its root view and wires its click to toggle. The state-change
 * listener is called once when set, and again after each toggle.
 */
package com.zalratec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.shuqi.contq4.R;

/**
 * FixedListView that shows only its first rows until expanded. The view with id
 * expand_collapse_view in the same window (the label under the list) switches between the two
 * states; each switch is reported to the OnStateChangeListener.
 */
public class ExpandableListView extends FixedListView {

    /**
     * With 5 rows while collapsed, rows 0 to 2 stay visible and rows 3 and 4 are GONE.
     */
    public static final int COLLAPSED_COUNT = 3;

    /**
     * Starts collapsed.
     */
    public boolean expanded = false;
    public OnStateChangeListener stateChangeListener = null;

    public interface OnStateChangeListener {
        void onStateChanged(boolean expanded);
    }

    public ExpandableListView(Context context) {
        super(context);
    }

    public ExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.stateChangeListener = listener;
        if (listener != null) {
            // Reports the current state immediately so the caller can sync its label.
            listener.onStateChanged(expanded);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Looked up again on every attach and replaces any click listener the toggle view had. If
        // the view is absent, only calling toggle from code changes the state.
        View toggle = getRootView().findViewById(R.id.expand_collapse_view);
        if (toggle != null) {
            toggle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle();
                }
            });
        }
    }

    public void toggle() {
        expanded = !expanded;
        // Visibility is updated before the listener hears of the change.
        applyState();
        if (stateChangeListener != null) {
            stateChangeListener.onStateChanged(expanded);
        }
    }

    @Override
    public void fillViews() {
        super.fillViews();
        // Rows rebuilt by the parent would otherwise all be visible, whatever the state.
        applyState();
    }

    /**
     * Rows past the first COLLAPSED_COUNT are gone while collapsed.
     */
    public final void applyState() {
        for (int i = 0; i < getChildCount(); i++) {
            // Visibility is set on every child each time, so rows hidden earlier reappear on
            // expand.
            getChildAt(i).setVisibility(expanded || i < COLLAPSED_COUNT ? View.VISIBLE : View.GONE);
        }
    }
}
