/*
 * Extends the page renderer so it can mark selected lines and map a touch Y coordinate back to a
 * line index. Each drawLine call records a line's Y position in lineYs. drawPageWithPaint clears
 * that list and records the page's first line before drawing. findIndex then searches the list, so
 * it only gives current answers after the page has been drawn. drawSelection clamps the requested
 * line range to the page and redraws, underlining lines inside the range.
 */
package app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.common2.AppUtil;

import com.zalratec.utils.ChapterPageFactory;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 章节页面高亮（可选择）绘制器。
 */
public class HighlightPageRenderer extends PageRenderer {
    /**
     * Y positions of the lines drawn so far on the current page, in drawing order; index k
     * corresponds to line pageStart + k.
     */
    public ArrayList<Integer> lineYs = new ArrayList<>();
    public int selectEnd = 0;
    public int highlightHeight = 0;
    public int selectStart = 0;
    public int pageStart = 0;

    public HighlightPageRenderer(Context context) {
        super(context);
        // The selection mark is a bar 1 dp tall at the bottom of each selected line.
        highlightHeight = AppUtil.dpToPx(1);
    }

    @Override
    public void drawLine(Canvas canvas, Paint paint, ChapterPageFactory.TextLine line, int verticalOffset,
            CharSequence text) {
        int startOffset = line.startOffset;
        int endOffset = line.endOffset;
        // Computed and recorded for every line type, including title underlines, so each list
        // index stays aligned with a line offset from pageStart.
        int baseline = line.top + getTopOffset() + verticalOffset + line.ascent;
        lineYs.add(baseline);
        final int lineIndex = line.lineIndex;
        // Inclusive on both ends, as set by drawSelection.
        boolean select = lineIndex >= selectStart && lineIndex <= selectEnd;
        switch (line.type) {
        case TITLE_LINE:
            float textSize = paint.getTextSize();
            // The paint is shared across lines, so the size and bold flag are restored right after
            // the title is drawn.
            paint.setTextSize(1.2f * textSize);
            paint.setFakeBoldText(true);
            canvas.drawText(text, startOffset, endOffset, getContentLeft(),
                    getTopOffset() + line.top + verticalOffset, paint);
            paint.setFakeBoldText(false);
            paint.setTextSize(textSize);
            break;
        case TITLE_UNDER_LINE:
            float strokeWidth = paint.getStrokeWidth();
            float lineWidth = 4;
            paint.setStrokeWidth(lineWidth);
            canvas.drawLine(getContentLeft(), getTopOffset()
                    + line.top + verticalOffset + paint.ascent(), width - getContentLeft(),
                    getTopOffset()
                            + line.top + verticalOffset + paint.ascent(), paint);
            paint.setStrokeWidth(strokeWidth);
            break;
        // The last line of a paragraph is drawn at its natural width, without being stretched to
        // the margin.
        case PARAGRAPH_END:
            canvas.drawText(text, startOffset, endOffset,
                    getContentLeft(), getTopOffset()
                            + line.top + verticalOffset, paint);
            break;
        default:
            float[] mTextWidths = new float[endOffset
                    - startOffset];
            paint.getTextWidths(text, startOffset, endOffset, mTextWidths);
            float length = 0;
            for (float textWidth : mTextWidths) {
                length += textWidth;
            }
            // Spreads the unused width evenly between characters; for example, 11 glyphs totalling
            // 900 px in a 1000 px content width get 10 px after each glyph, so the last one ends
            // at the right edge.
            float distance = (contentWidth - length)
                    / (mTextWidths.length - 1);
            float curDis = getContentLeft();
            for (int j = startOffset; j < endOffset; j++) {
                canvas.drawText(text, j, j +1, curDis,
                        getTopOffset() + line.top + verticalOffset, paint);
                curDis += mTextWidths[j - startOffset] + distance;
            }
            break;
        }
        // The bar uses the same paint as the text, so it takes the current text colour.
        if (select && line.type != ChapterPageFactory.LineType.TITLE_UNDER_LINE) {
            int leftX = getContentLeft();
            int bottomY = line.top + getTopOffset() + verticalOffset + line.descent;
            canvas.drawRect(leftX, bottomY - highlightHeight, contentWidth + leftX, bottomY, paint);
        }
    }

    @Override
    public void drawPageWithPaint(Canvas canvas, ChapterPageFactory.Page page) {
        lineYs.clear();
        pageStart = page.startLine;
        super.drawPageWithPaint(canvas, page);
    }

    /**
     * Arrays.binarySearch expects lineYs in ascending order. An exact match at position k returns
     * pageStart + k - 1, clamped to pageStart. A miss with insertion point p returns pageStart + p
     * - 1, also clamped. For example, with pageStart 40, a y between the third and fourth recorded
     * values gives p = 3 and returns 42.
     */
    public int findIndex(int y) {
        if (lineYs == null || lineYs.size() == 0) {
            return pageStart;
        }
        int index = Arrays.binarySearch(lineYs.toArray(), y);
        if (index >= 0) {
            if (--index < 0) {
                index = 0;
            }
            return pageStart + index;
        } else {
            index += 2;
            if (index > 0) {
                index = 0;
            }
            return pageStart - index;
        }
    }

    public void drawSelection(Canvas canvas, ChapterPageFactory.Page page, int start, int end) {
        selectStart = start;
        selectEnd = end;
        // Clamping keeps the highlighted range on this page even when the selection extends into
        // neighbouring pages.
        if (selectStart < page.startLine) {
            selectStart = page.startLine;
        }
        if (selectEnd > page.endLine) {
            selectEnd = page.endLine;
        }
        drawPageWithPaint(canvas, page);
    }
}
