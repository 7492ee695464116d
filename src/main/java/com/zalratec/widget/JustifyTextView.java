/*
 * Draws the TextView's own line layout itself so that every full line fills the view's width. Each
 * line except the last is spaced out with drawJustifiedLine, unless it ends a paragraph. The
 * baseline starts at the text size and moves down by one fixed gap per line. The gap comes from
 * the font metrics and the layout's line spacing. Until a Layout exists, drawing goes to TextView.
 */
package com.zalratec.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class JustifyTextView extends TextView {
    public int baselineY;

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void drawJustifiedLine(Canvas canvas, float baselineY,
                                   Paint paint, CharSequence line) {
        float[] width = new float[line.length()];
        paint.getTextWidths(line, 0, line.length(), width);

        float w = 0;
        for (int i = 0; i < width.length; i++) {
            w += width[i];
        }

        // Spreads the leftover width evenly over the gaps between characters, so the last
        // character ends at the measured width.
        float newWidth = (getMeasuredWidth() - w) / (width.length - 1);

        float x = 0;

        for (int i = 0; i < line.length(); i++) {
            canvas.drawText(line, i, i + 1, x, baselineY, paint);
            x += width[i] + newWidth;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        TextPaint paint = this.getPaint();
        paint.setColor(this.getCurrentTextColor());
        paint.drawableState = this.getDrawableState();

        String text = this.getText().toString();
        // The first baseline is one text size down from the top, and padding is not added.
        baselineY = 0;
        baselineY += this.getTextSize();

        Layout layout = this.getLayout();
        if (layout == null) {
            super.onDraw(canvas);
            return;
        }

        Paint.FontMetrics fm = paint.getFontMetrics();

        int ceilheight = (int) Math.ceil(fm.descent - fm.ascent);
        // For example, descent minus ascent of 33.2 rounds up to 34. A multiplier of 1.2 with 0
        // added then gives 40px per line.
        int line_gap = (int) (layout.getSpacingMultiplier() * ceilheight + layout.getSpacingAdd());


        for (int i = 0; i < layout.getLineCount(); i++) {
            int lineStart = layout.getLineStart(i);
            int lineEnd = layout.getLineEnd(i);
            String lineText = text.substring(lineStart, lineEnd);

            if (i < layout.getLineCount() - 1) {
                // The line text runs to getLineEnd, so a line that ends a paragraph keeps its
                // '\n'. shouldJustify then leaves that line unjustified.
                if (shouldJustify(lineText)) {
                    drawJustifiedLine(canvas, baselineY, paint, lineText);
                } else {
                    canvas.drawText(lineText, 0, baselineY, paint);
                }
            } else {
                // Don't justify the last line
                canvas.drawText(lineText, 0, baselineY, paint);
            }

            baselineY += line_gap;
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public final boolean shouldJustify(String text) {
        return text != null && text.length() != 0 && text.charAt(text.length() - 1) != '\n';
    }
}
