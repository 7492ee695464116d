/*
 * TextView that starts limited to four ellipsized lines and toggles to its full length on each
 * tap. It is its own click listener, and every tap flips the expanded flag and swaps the line
 * limit.
 */
package com.zalratec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * TextView for long descriptions: shows the first lines collapsed, a tap toggles the full text.
 */
public class ExpandableTextViewV2 extends TextView implements View.OnClickListener {

    public static final int COLLAPSED_LINES = 4;
    public boolean expanded = false;

    public ExpandableTextViewV2(Context context) {
        super(context);
        init();
    }

    public ExpandableTextViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableTextViewV2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called by every constructor; final so a subclass cannot change it while construction is
     * still running.
     */
    public final void init() {
        setMaxLines(COLLAPSED_LINES);
        setEllipsize(android.text.TextUtils.TruncateAt.END);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        expanded = !expanded;
        // Integer.MAX_VALUE removes the line limit. The END ellipsis stays set but only shows when
        // text is cut.
        setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
    }
}
