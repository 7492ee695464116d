/*
 * TextView with a pluggable draw hook. The owner sets a callback plus any arguments. onDraw paints
 * the text first and then calls the callback, which reads its arguments back by index. Setting the
 * callback triggers a redraw.
 */
package com.zalratec.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that lets its owner paint extra marks (dividers, badges) over the text. The callback
 * runs after the text is drawn and reads its per-view arguments through getDrawArg.
 */
public class CustomTextView extends TextView {

    public DrawCallback drawCallback = null;
    /**
     * Starts as an empty array so getDrawArg never indexes a null array.
     */
    public Object[] drawArgs = new Object[0];

    public interface DrawCallback {
        void onDraw(CustomTextView view, Canvas canvas);
    }

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null callback draws the plain text only. The arguments are kept for the callback.
     */
    public void setDrawCallback(DrawCallback callback, Object... args) {
        this.drawCallback = callback;
        // An explicit null array passed as the varargs is replaced with an empty one.
        this.drawArgs = args == null ? new Object[0] : args;
        // Redraws so the new callback takes effect immediately.
        invalidate();
    }

    /**
     * Returns null for an index past the arguments given.
     */
    public Object getDrawArg(int index) {
        // Negative indices also return null.
        if (index < 0 || index >= drawArgs.length) {
            return null;
        }
        return drawArgs[index];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Text first, then the callback, so extra marks appear over the text.
        super.onDraw(canvas);
        if (drawCallback != null) {
            drawCallback.onDraw(this, canvas);
        }
    }
}
