/*
 * When justify is set, draws the whole text as one line and spreads the characters so the first
 * starts at x 0 and the last ends at the right edge. The text is centred vertically using the
 * paint's font metrics. Otherwise it draws as a normal TextView.
 */
package com.zalratec.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class JustifyLineTextView extends TextView {
    public boolean justify = false;

    public JustifyLineTextView(Context context) {
        super(context);
    }

    public JustifyLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JustifyLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void drawJustifiedLine(Canvas canvas, Paint paint, CharSequence line) {
        Paint.FontMetrics fmPaint = paint.getFontMetrics();

        float offsetY = getMeasuredHeight() / 2;
        // Moves the baseline so the glyph box from top to bottom is centred in the view. For
        // example, with height 100, top -30 and bottom 8, the baseline is 50 + 19 - 8 = 61.
        offsetY = offsetY + ((fmPaint.bottom - fmPaint.top) / 2) - fmPaint.bottom;


        float[] width = new float[line.length()];
        paint.getTextWidths(line, 0, line.length(), width);

        float w = 0;
        for (int i = 0; i < width.length; i++) {
            w += width[i];
        }

        // Shares the free width equally between the gaps. For example, a 300px view with 4
        // characters 100px wide in total gives (300 - 100) / 3 ≈ 66.7px per gap.
        float newWidth = (getMeasuredWidth() - w) / (width.length - 1);

        float x = 0;
        for (int i = 0; i < line.length(); i++) {
            // Each character is drawn separately at its own x. Padding and gravity are not
            // applied.
            canvas.drawText(line, i, i + 1, x, offsetY, paint);
            x += width[i] + newWidth;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (justify) {
            TextPaint paint = this.getPaint();
            paint.setColor(this.getCurrentTextColor());
            paint.drawableState = this.getDrawableState();
            CharSequence text = this.getText();
            drawJustifiedLine(canvas, paint, text);
        } else {
            super.onDraw(canvas);
        }
    }

    public void setJustify(boolean justify) {
        this.justify = justify;
    }
}
