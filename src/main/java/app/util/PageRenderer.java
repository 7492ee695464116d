/*
 * Draws one chapter page for the reader. The background comes from the active colour mode,
 * followed by a bottom status strip with battery, clock and percentage, a top strip with the
 * chapter title and page counter, and then the text lines. Layout values such as content left,
 * content width and header and bottom offsets are derived in onSizeChanged from the reading
 * padding, screen size, notch and banner height. drawFooter re-applies the colour mode on every
 * page before drawing the background, so theme changes take effect on the next draw. drawLine is
 * the per-line hook that HighlightPageRenderer overrides.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import com.zalratec.setting.ReadSetting;
import com.zalratec.utils.ChapterPageFactory;
import com.zalratec.widget.BannerFrameLayout;
import com.shuqi.contq4.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 章节页面绘制器。
 */
public class PageRenderer {
    public ChapterPageFactory pageFactory;
    public int width;
    public int height;
    public int contentLeft;
    public int contentWidth;
    public int topOffset;
    /**
     * Vertical padding from the reading settings; headerY adds the current banner height to it.
     */
    public int baseY;
    public int headerY;
    public int paddingRight;
    public int basePaddingLeft;
    public Context context;
    public Paint textPaint;
    public float progress;
    public Paint fillPaint;
    public int bottomOffset;
    /**
     * Frame image for the battery icon; the charge level is drawn as a filled rectangle underneath
     * it.
     */
    public Bitmap batteryBitmap;
    public int batteryInnerWidth;
    public ReadSetting.ColorMode colorMode;
    public ReadSetting readSetting;
    public int batteryLevel = 0;
    public SimpleDateFormat timeFormat;
    public Drawable background = null;
    /**
     * Width and colour mode the background drawable was last loaded for; drawBackground reloads it
     * only when either one changes.
     */
    public int cachedWidth = 0;
    public ReadSetting.ColorMode cachedColorMode = null;
    public int spaceWidth;
    public int ellipsisWidth;

    public PageRenderer(Context context) {
        this.context = context;
        pageFactory = ChapterPageFactory.getInstance();
        readSetting = ReadSetting.getInstance();

        topOffset = baseY = readSetting.getPaddingYPx();
        headerY = baseY;
        paddingRight = basePaddingLeft = readSetting.getPaddingXPx();
        contentLeft = basePaddingLeft;
        DisplayMetrics metrics = ScreenUtils.getRealDisplayMetrics();
        // Called here so that width, contentLeft, contentWidth and the offsets are valid before
        // any page is drawn.
        this.onSizeChanged(metrics.widthPixels, metrics.heightPixels);

        batteryBitmap = BitmapFactory.decodeResource(
                this.context.getResources(), R.drawable.battery_frame);
        // 以电池框图片首行最后一个不透明像素确定电量条宽度
        for (int i = 0; i < batteryBitmap.getWidth(); i++) {
            if (batteryBitmap.getPixel(i, 0) != 0) {
                batteryInnerWidth = i - 2;
            }
        }
        colorMode = readSetting.getColorMode();
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setColor(colorMode.HAndfColor);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(colorMode.HAndfColor);
        textPaint.setTextSize(ScreenUtils.dpToPx(12));
        // Measured with the 12 dp status text size so drawPageNumber can reserve room between the
        // title and the page counter.
        spaceWidth = (int) textPaint.measureText("  ");
        ellipsisWidth = (int) textPaint.measureText("...");

        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getContentLeft() {
        return contentLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public int getTopOffset() {
        return topOffset;
    }

    public Paint getTextPaint() {
        return textPaint;
    }

    /**
     * The banner height is read only here, so this must be called again for a banner change to
     * move the header and bottom status strip.
     */
    public void onSizeChanged(int w, int h) {
        width = w;
        height = h;
        // In landscape the notch height is added to the left padding only; for example, padding
        // 40, notch 80 and width 2000 give contentLeft 120 and contentWidth 2000 - 120 - 40 =
        // 1840.
        contentLeft = basePaddingLeft + (width > height ? StatusBarUtil.notchHeight : 0);
        contentWidth = width - contentLeft - paddingRight;
        headerY = baseY + BannerFrameLayout.currentAdHeight;
        bottomOffset = ScreenUtils.dpToPx(8) + BannerFrameLayout.currentAdHeight;
    }

    public final void drawPageLines(Canvas canvas, Paint paint,
            ChapterPageFactory.Page page) {
        ChapterPageFactory.ChapterLayout layout = page.chapter;
        ChapterPageFactory.TextLine[] lines = layout.lines;
        CharSequence text = layout.text;
        int verticalOffset = page.verticalOffset;
        // endLine is exclusive.
        for (int i = page.startLine; i < page.endLine; i++) {
            drawLine(canvas, paint, lines[i], verticalOffset, text);
        }
    }

    public final void drawBattery(Canvas canvas) {
        if (batteryBitmap != null && !batteryBitmap.isRecycled()) {
            // Places the icon so its bottom sits at the same height as the status text's descent
            // line, above bottomOffset.
            int y = height - batteryBitmap.getHeight()
                    - (int) textPaint.descent() - bottomOffset;
            // The fill width scales with the charge, for example level 50 with an inner width of
            // 40 gives 20 px; level 100 uses the full inner width directly.
            int width = batteryLevel == 100 ? batteryInnerWidth
                    : (int) ((double) batteryLevel / 100d * batteryInnerWidth);
            // The fill is drawn first so the frame bitmap is painted over its edges.
            canvas.drawRect(contentLeft + 2, y + 4,
                    contentLeft + width - 1, y + batteryBitmap.getHeight() - 4, fillPaint);
            canvas.drawBitmap(batteryBitmap, contentLeft, y, fillPaint);
        }
    }

    public final void drawPercent(Canvas canvas) {
        // progress is taken as a percentage already and printed with two decimals, for example
        // 12.3 becomes "12.30%", right-aligned against the right padding.
        String percent = String.format(Locale.CHINA, "%.2f%%", progress);
        float measureWidth = textPaint.measureText(percent);
        canvas.drawText(percent, width - measureWidth - paddingRight,
                height - textPaint.descent() - bottomOffset, textPaint);
    }

    public final void drawTime(Canvas canvas) {
        // The clock shares the battery's baseline, starting 25 dp to the right of the content left
        // edge.
        canvas.drawText(timeFormat.format(new Date()), contentLeft
                + ScreenUtils.dpToPx(25),
                height - textPaint.descent() - bottomOffset, textPaint);
    }

    /**
     * Background only, with no status text or lines; NIGHT takes priority over the saved colour
     * mode.
     */
    public void drawFrame(Canvas canvas) {
        if (ReadSetting.getInstance().isNightTheme()) {
            applyColorMode(ReadSetting.ColorMode.NIGHT);
        } else {
            applyColorMode(ReadSetting.getInstance().getColorMode());
        }
        this.drawBackground(canvas);
    }

    public void setBatteryLevel(int level) {
        this.batteryLevel = level;
    }

    /**
     * Updates both status paints; the content paint's colour is set separately in drawFooter.
     */
    public final void applyColorMode(ReadSetting.ColorMode mode) {
        colorMode = mode;
        fillPaint.setColor(colorMode.HAndfColor);
        textPaint.setColor(colorMode.HAndfColor);
    }

    /**
     * 页面绘制方法。
     * 
     * @param canvas
     *            画布对象
     * @param page
     *            待绘制章节页
     */
    public void drawPage(Canvas canvas, ChapterPageFactory.Page page) {
        // Draws background and status strips but no body text.
        Paint paint = pageFactory.getTextPaint();
        // 绘制页眉
        this.drawFooter(canvas, paint, page);
    }

    /**
     * The lines are drawn after drawFooter because drawFooter paints the full background, which
     * would otherwise cover them.
     */
    public void drawPageWithPaint(Canvas canvas, ChapterPageFactory.Page page) {
        Paint paint = pageFactory.getTextPaint();
        // 绘制页眉
        this.drawFooter(canvas, paint, page);
        // 绘制正文
        this.drawPageLines(canvas, paint, page);
    }

    public int getHeaderY() {
        return headerY;
    }

    /**
     * Modes without a case, NIGHT among them, fall back to a solid fill with the mode's BgColor.
     */
    public final void drawBackground(Canvas canvas) {
        if (cachedColorMode == null
                || cachedColorMode != colorMode
                || cachedWidth != width) {
            switch (colorMode) {
            case CLASSIC:
                background = ContextCompat.getDrawable(context, R.drawable.bg_bookread_default);
                break;
            case SOFT:
                background = ContextCompat.getDrawable(context, R.drawable.bg_bookread_soft);
                break;
            case INK:
                background = ContextCompat.getDrawable(context, R.drawable.bg_bookread_ink);
                break;
            case SHEEPSKIN:
                background = ContextCompat.getDrawable(context, R.drawable.bg_bookread_sheepskin);
                break;
            case BROWN:
                background = ContextCompat.getDrawable(context, R.drawable.bg_bookread_brown);
                break;
            case YELLOW:
                background = ContextCompat.getDrawable(context, R.mipmap.bg_bookread_yellow);
                break;
            case PINK:
                // Pink and moonlight have separate landscape images; a width change after rotation
                // invalidates the cache, so the matching image is reloaded.
                background = ContextCompat.getDrawable(context,
                        ScreenUtils.isPortrait() ? R.mipmap.bg_bookread_pink : R.mipmap.bg_bookread_pink_land);
                break;
            case HOTPINK:
                background = ContextCompat.getDrawable(context, R.drawable.bg_bookread_hotpink);
                break;
            case MOONLIGHT:
                background = ContextCompat.getDrawable(context,
                        ScreenUtils.isPortrait() ? R.drawable.bg_bookread_moonlight : R.mipmap.bg_bookread_moonlight_land);
                break;
            case LATTICE:
                background = ContextCompat.getDrawable(context, R.drawable.bg_bookread_lattice);
                break;
            case GRASSGREEN:
                background = ContextCompat.getDrawable(context, R.drawable.bg_bookread_grassgreen);
                break;
            case PALE:
                background = ContextCompat.getDrawable(context, R.drawable.bg_bookread_pale);
                break;
            default:
                background = null;
                break;
            }
            cachedColorMode = colorMode;
            cachedWidth = width;
        }
        if (background == null) {
            canvas.drawColor(colorMode.BgColor);
        } else {
            // The drawable is stretched to fill the whole page on every draw.
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
    }

    public void drawLine(Canvas canvas, Paint paint, ChapterPageFactory.TextLine line, int verticalOffset,
            CharSequence text) {
        switch (line.type) {
        // The title is drawn 1.2 times larger and in fake bold, then the shared paint is reset for
        // the lines after it.
        case TITLE_LINE:
            float textSize = paint.getTextSize();
            paint.setTextSize(1.2F * textSize);
            paint.setFakeBoldText(true);
            canvas.drawText(text, line.startOffset, line.endOffset, contentLeft,
                    topOffset + line.top + verticalOffset, paint);
            paint.setFakeBoldText(false);
            paint.setTextSize(textSize);
            return;
        case TITLE_UNDER_LINE:
            float strokeWidth = paint.getStrokeWidth();
            float lineWidth = 4;
            paint.setStrokeWidth(lineWidth);
            // A 4 px rule, inset by contentLeft on both sides, placed one paint ascent away from
            // the line's position.
            canvas.drawLine(contentLeft, topOffset
                    + line.top + verticalOffset + paint.ascent(), width - contentLeft,
                    topOffset
                            + line.top + verticalOffset + paint.ascent(), paint);
            paint.setStrokeWidth(strokeWidth);
            return;
        case PARAGRAPH_END:
            canvas.drawText(text, line.startOffset, line.endOffset,
                    contentLeft, topOffset
                            + line.top + verticalOffset, paint);
            return;
        }
        float[] mTextWidths = new float[line.endOffset - line.startOffset]; // 这里是要显示的文字数量
        paint.getTextWidths(text, line.startOffset, line.endOffset, mTextWidths);
        float length = 0;
        for (float textWidth : mTextWidths) {
            length += textWidth;
        }
        // Justifies the line by drawing each character separately with equal extra spacing, so the
        // text fills contentWidth exactly.
        float distance = (contentWidth - length)
                / (mTextWidths.length - 1);
        float curDis = contentLeft;
        for (int j = line.startOffset; j < line.endOffset; j++) {
            canvas.drawText(text, j, j +1, curDis,
                    topOffset + line.top + verticalOffset, paint);
            curDis += mTextWidths[j - line.startOffset] + distance;
        }
    }

    /**
     * Draws a single line in the top strip, 8 dp plus one font height down. Text wider than
     * maxWidth is cut to the number of characters breakText fits and then followed by "...".
     */
    public final void drawEllipsizedText(Canvas canvas, String s, float maxWidth) {
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float fontHeight = fontMetrics.descent - fontMetrics.ascent;
        if (textPaint.measureText(s) > maxWidth) {
            int index = textPaint.breakText(s, true, maxWidth, null);
            canvas.drawText(s.substring(0, index) + "...", contentLeft, fontHeight
                    + ScreenUtils.dpToPx(8), textPaint);
        } else {
            canvas.drawText(s, contentLeft, fontHeight
                    + ScreenUtils.dpToPx(8), textPaint);
        }
    }

    /**
     * Draws a right-aligned "current/total" counter in the top strip, for example "3/12", and
     * returns its width so the caller can leave space for it.
     */
    public final float drawProgressText(Canvas canvas, int rightSidePos, int maxRightSide) {
        String pageStr = String.format(Locale.CHINA, "%d/%d", rightSidePos, maxRightSide);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float fontHeight = fontMetrics.descent - fontMetrics.ascent;
        float pageStrWidth = textPaint.measureText(pageStr);
        canvas.drawText(pageStr, width - pageStrWidth - paddingRight, fontHeight
                + ScreenUtils.dpToPx(8), textPaint);
        return pageStrWidth;
    }

    public final void drawPageNumber(Canvas canvas, ChapterPageFactory.Page page) {
        float pageStrWidth = drawProgressText(canvas, page.pageIndex + 1, page.chapter.getPageCount());
        // Leaves room for the counter, a gap and the ellipsis; for example, contentWidth 1000,
        // counter 80, space 20 and ellipsis 30 leave 870 px for the title.
        float maxWidth = contentWidth - pageStrWidth - spaceWidth - ellipsisWidth;
        drawEllipsizedText(canvas, page.chapter.title.toString(), maxWidth);
    }

    /**
     * Besides the footer this draws the whole page frame: it sets the colour mode, paints the body
     * paint with the mode's TextColor, paints the background first and then the status items over
     * it.
     */
    public final void drawFooter(Canvas canvas, Paint paint,
            ChapterPageFactory.Page page) {

        if (ReadSetting.getInstance().isNightTheme()) {
            applyColorMode(ReadSetting.ColorMode.NIGHT);
        } else {
            applyColorMode(ReadSetting.getInstance().getColorMode());
        }
        paint.setColor(colorMode.TextColor);
        this.drawBackground(canvas);
        this.drawBattery(canvas);
        this.drawTime(canvas);
        this.drawPercent(canvas);
        this.drawPageNumber(canvas, page);
    }
}
