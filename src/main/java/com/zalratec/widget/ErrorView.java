/*
 * Full-screen error page. It inflates its own layout, starts hidden and opaque, and absorbs
 * touches. The first showError attaches it to the activity's content frame at full size. Every
 * show makes it visible and raises it above sibling views. hideError only changes visibility, so
 * later shows reuse the attached view.
 */
package com.zalratec.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.shuqi.contq4.R;

/**
 * Full-screen error page with a message and a retry button. It is not part of any layout: the
 * first showError lays it over the activity's content view; hideError hides it again.
 */
public class ErrorView extends FrameLayout {

    public Context context;
    public TextView textView;
    public View refreshButton;
    public View backButton;
    public View changesourceButton;

    public ErrorView(Context context) {
        super(context);
        this.context = context;
        // Inflates the layout directly into this FrameLayout, so the four child views found below
        // belong to it.
        inflate(context, R.layout.view_error, this);
        textView = (TextView) findViewById(R.id.textview_error);
        refreshButton = findViewById(R.id.button_error_refresh);
        backButton = findViewById(R.id.button_error_back);
        changesourceButton = findViewById(R.id.button_error_changesource);
        // An opaque background hides the content underneath.
        setBackgroundColor(Color.rgb(0xf5, 0xf5, 0xf5));
        // Touches on the page stop here and do not reach the views under it.
        setClickable(true);
        // Hidden until showError is called.
        setVisibility(View.GONE);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setRefreshButtonListener(OnClickListener listener) {
        refreshButton.setOnClickListener(listener);
    }

    public void setBackButtonVisibility(boolean visible) {
        backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBackButtonLisntener(OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    /**
     * Lays the view over the activity content on first use, then shows it on top.
     */
    public void showError() {
        // Attaches only once, and only when the context is an Activity. Otherwise showError just
        // changes visibility.
        if (getParent() == null && context instanceof Activity) {
            ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
            if (content != null) {
                // Full-size layout params make it cover the whole content area.
                content.addView(this, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        setVisibility(View.VISIBLE);
        // Views added to the content frame after this one would otherwise draw above it.
        bringToFront();
    }

    public void hideError() {
        // The view stays attached; only its visibility changes.
        setVisibility(View.GONE);
    }
}
