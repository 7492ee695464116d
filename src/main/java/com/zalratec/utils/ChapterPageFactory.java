/*
 * Turns a chapter into pages for the reader. formatContent builds styled text: a bold, 1.2x title
 * in title mode, then one indented paragraph per non-blank source line. paginate lays that text
 * out with a StaticLayout at contentWidth and walks the lines, giving each TextLine a baseline y
 * and a type, and starts a new Page whenever a line would run past contentHeight. The paint, line
 * spacing, content size and layoutMode are shared mutable state on one instance, so the content
 * size must be set (by getInstance or reflowChapterForSize) before paginate runs.
 */
package com.zalratec.utils;

import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;

import com.zalratec.modal.Book;
import com.zalratec.setting.ReadSetting;
import com.zalratec.widget.BannerFrameLayout;

import app.util.ScreenUtils;
import app.util.StatusBarUtil;
import app.util.StringUtils;
import app.log.LogHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class ChapterPageFactory {
  public static final String LOG_TAG = ChapterPageFactory.class.getName();

  /**
   * Mode 1001 puts the title at the head of the text and starts the first page 160px down;
   * setTitleMode(true) switches to 1002, where formatContent omits the title and no line is typed
   * as a title.
   */
  public int layoutMode = 1001;
  public TextPaint textPaint = new TextPaint();

  public float lineSpacingMultiplier;
  public float lineSpacingExtra;
  public int contentWidth;
  public int contentHeight;
  public ReadSetting readSetting;

  public ChapterPageFactory() {
    this.readSetting = ReadSetting.getInstance();
    this.textPaint.setTextSize(this.readSetting.getFontSizePx());
    this.textPaint.setColor(this.readSetting.getTextColor());
    this.textPaint.setAntiAlias(true);
    this.lineSpacingMultiplier = this.readSetting.getLineSpacingMultiplier();
    this.lineSpacingExtra = this.readSetting.getSpacingAdd();
  }

  public Paint getTextPaint() {
    return this.textPaint;
  }

  /**
   * Width is the screen width minus horizontal padding on both sides, less the notch height when
   * the screen is wider than tall; height subtracts vertical padding on both sides and the banner
   * height at this moment, so a later banner change needs another call.
   */
  public void updateContentSize() {
    DisplayMetrics orientation = ScreenUtils.getRealDisplayMetrics();
    int width = orientation.widthPixels;
    int height = orientation.heightPixels;
    this.contentWidth = (width - this.readSetting.getPaddingXPx() * 2);
    boolean isLandscape = width > height;
    if (isLandscape) {
      this.contentWidth -= StatusBarUtil.notchHeight;
    }
    this.contentHeight = (height - this.readSetting.getPaddingYPx() * 2 - BannerFrameLayout.currentAdHeight);
  }

  /**
   * lineAscent carries the running bottom of the last placed line, and each next line's baseline
   * is measured from it; every layout line gets one TextLine, and every page break closes one
   * Page.
   */
  public final ChapterLayout paginate(CharSequence title,
      CharSequence text, int chapterIdx) {
    StaticLayout layout = new StaticLayout(text, textPaint, contentWidth,
        Layout.Alignment.ALIGN_NORMAL, this.lineSpacingMultiplier,
        this.lineSpacingExtra, true);
    int lineCount = layout.getLineCount();
    ChapterPageFactory.ChapterLayout ret = new ChapterPageFactory.ChapterLayout(title, text, lineCount);
    ChapterPageFactory.Page curPage = new ChapterPageFactory.Page(0, 0, lineCount, ret);
    int topPadding = 0;
    boolean titleRegionRemains = true;
    boolean isParaEnd = false;
    int verticalSpacing = 0;
    int pageHeight = 0;
    if (layoutMode == 1001) {
      topPadding = 160;
    }

    // lineAscent 记录当前已排到的纵向位置
    int lineAscent = topPadding;
    int lineDescent = 0;
    for (int pageCount = 1, lineIdx = 0; lineIdx < lineCount; ++lineIdx) {
      int lineStart = layout.getLineStart(lineIdx);
      int lineEnd = layout.getLineEnd(lineIdx);
      lineDescent = layout.getLineDescent(lineIdx);
      int lineAscent2 = -layout.getLineAscent(lineIdx);
      if (isParaEnd) {
        // Computed once per chapter, from the first line after a paragraph end: 71% of how much
        // taller the laid-out line is than the bare font height, truncated. Example: a 60px layout
        // line with a 45px font gives (int)(15 * 0.71) = 10px added before each new paragraph.
        if (verticalSpacing == 0) {
          verticalSpacing = (int) ((lineAscent2 + lineDescent - this
              .getLineHeight()) * 0.71F);
        }

        lineAscent += verticalSpacing;
      }

      // Baseline of this line: the previous line's bottom plus this line's ascent.
      int lineTop = lineAscent2 + lineAscent;
      float screenLineBottom = lineTop + this.textPaint.descent();
      // A line whose baseline plus the paint's descent passes the content height does not fit, and
      // becomes the first line of a new page.
      if (screenLineBottom > this.contentHeight) {
        curPage.endLine = lineIdx;
        // Unused height at the bottom of the closing page, estimated from the previous line's
        // bottom; half of it is stored as that page's verticalOffset.
        pageHeight = this.contentHeight - (lineTop - lineAscent2 - (isParaEnd ? verticalSpacing : 0) - lineDescent + (int) this.textPaint.descent());
        curPage.verticalOffset = pageHeight / 2;
        ret.addPage(curPage);
        curPage = new ChapterPageFactory.Page(pageCount, lineIdx, lineCount, ret);
        lineTop = lineAscent2;
        ++pageCount;
      }

      ChapterPageFactory.TextLine visibleRemains = new ChapterPageFactory.TextLine(lineIdx, lineStart, lineEnd, -lineAscent2, lineDescent, curPage);
      visibleRemains.top = lineTop;
      lineAscent = lineTop + lineDescent;
      if (titleRegionRemains && layoutMode == 1001) {
        // Char 10 is '\n'. In title mode every line is a title line until the first line holding
        // only a newline (the blank line after the title), which is marked as the line under the
        // title and ends the title region.
        if (text.charAt(lineStart) == 10 && lineStart + 1 == lineEnd) {
          titleRegionRemains = false;
          visibleRemains.type = ChapterPageFactory.LineType.TITLE_UNDER_LINE;
          isParaEnd = false;
        } else {
          visibleRemains.type = ChapterPageFactory.LineType.TITLE_LINE;
          isParaEnd = false;
        }
      } else if (text.charAt(lineEnd - 1) != 10 && lineEnd != text.length()) {
        visibleRemains.type = ChapterPageFactory.LineType.NORMAL_LINE;
        isParaEnd = false;
      } else {
        visibleRemains.type = ChapterPageFactory.LineType.PARAGRAPH_END;
        isParaEnd = true;
      }

      ret.lines[lineIdx] = visibleRemains;
    }

    ret.addPage(curPage);
    lineCount = ret.getPageCount();
    if (lineCount > 1) {
      // 最后一页的上下留白不超过前一页
      pageHeight = this.contentHeight - (lineAscent - lineDescent + (int) this.textPaint.descent());
      curPage.verticalOffset = Math.min(ret.getPage(lineCount - 2).verticalOffset, pageHeight / 2);
    }

    ret.chapterIndex = chapterIdx;
    return ret;
  }

  public float getLineHeight() {
    return -this.textPaint.ascent() + this.textPaint.descent();
  }

  /**
   * Returns what was built even if reading fails midway; paragraphs are joined by one '\n' with
   * none after the last.
   */
  public final CharSequence formatContent(Book.ChapterContent chapter) {
    SpannableStringBuilder sb = new SpannableStringBuilder();
    if (this.layoutMode == 1001) {
      sb.append(chapter.mTitle);
      sb.setSpan(new RelativeSizeSpan(1.2F), 0, sb.length(), 17);
      sb.setSpan(new StyleSpan(1), 0, sb.length(), 17);
      sb.append("\n\n");
    }

    boolean paraStart = true;
    BufferedReader br = new BufferedReader(new StringReader(
        chapter.getContent()));

    String line;
    try {
      while ((line = br.readLine()) != null) {
        CharSequence trimmed = StringUtils.trimSequence((CharSequence) line);
        if (trimmed.length() != 0) {
          if (!paraStart) {
            sb.append('\n');
          }

          sb.append("　　");
          sb.append(trimmed);
          paraStart = false;
        }
      }
    } catch (Exception excp) {
      String tag = LOG_TAG;
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("BufferedReader.readLine() failed: ");
      stringBuilder.append(excp.toString());
      LogHelper.error(tag, stringBuilder.toString());
    }

    return sb;
  }

  public ChapterLayout parseChapter2(Book.ChapterContent chapter, int chapterIdx) {
    LogHelper.info(LOG_TAG, "parseChapter()");
    CharSequence text = this.formatContent(chapter);
    // Null only when nothing was formatted, which can happen only in mode 1002 with no non-blank
    // content.
    return text.length() == 0 ? null : this.paginate(chapter.mTitle, text, chapterIdx);
  }

  public ChapterLayout reflowChapter(ChapterLayout ref) {
    // Re-reads only the font size and line-spacing multiplier, then re-paginates the stored,
    // already formatted text with the current content size.
    this.textPaint.setTextSize(this.readSetting.getFontSizePx());
    this.lineSpacingMultiplier = this.readSetting.getLineSpacingMultiplier();
    return this.paginate(ref.title, ref.text, ref.chapterIndex);
  }

  public ChapterLayout reflowChapterForSize(ChapterLayout ref, int screenWidth, int screenHeight) {
    this.contentWidth = (screenWidth - this.readSetting.getPaddingXPx() * 2);
    boolean isLandscape = screenWidth > screenHeight;
    if (isLandscape) {
      this.contentWidth -= StatusBarUtil.notchHeight;
    }

    this.contentHeight = (screenHeight - this.readSetting.getPaddingYPx() * 2 - BannerFrameLayout.currentAdHeight);
    return this.paginate(ref.title, ref.text, ref.chapterIndex);
  }

  public void setTitleMode(boolean hideTitle) {
    this.layoutMode = (hideTitle ? 1002 : 1001);
  }

  public static ChapterPageFactory instance;

  /**
   * Lazily creates the shared instance and recomputes the content size on every call, so each
   * caller gets the current screen and banner size.
   */
  public static synchronized ChapterPageFactory getInstance() {
    if (instance == null) {
      instance = new ChapterPageFactory();
    }

    instance.updateContentSize();
    return instance;
  }

  public enum LineType {
    TITLE_LINE, TITLE_UNDER_LINE, PARAGRAPH_END, NORMAL_LINE;

    private LineType() {
    }
  }

  /** 每一页的文字内容和显示坐标 */
  public static class Page {
    /** 起始显示的行位置下表（包括此行） */
    public int startLine = 0;
    /** 结束显示的行位置坐标 */
    public int endLine = 0;

    public int pageIndex = 0;

    /**
     * Half the unused height left below this page's last line, in pixels.
     */
    public int verticalOffset = 0;

    public ChapterPageFactory.ChapterLayout chapter = null;

    public Page(int pageIdx, int startL, int endL,
        ChapterPageFactory.ChapterLayout chapter) {
      this.pageIndex = pageIdx;
      this.startLine = startL;
      this.endLine = endL;
      this.chapter = chapter;
    }
  }

  /** 每一行的文字内容及其显示坐标 */
  public static class TextLine {
    /** 切割自文章正文的位置。起始偏移位置（包括此位置字符） */
    public int startOffset = 0;
    /** 结束偏移位置 */
    public int endOffset = 0;
    /** 此行在整章排版中的行序号（第一行是0）  */
    public int lineIndex = 0;

    /**
     * Baseline y of the line within the content area, not its top; on the first page it includes
     * the title-mode top padding.
     */
    public int top = 0;

    public int ascent = 0;

    public int descent = 0;

    public ChapterPageFactory.LineType type = null;

    public ChapterPageFactory.Page page;

    public TextLine(int lineIdx, int startOffs, int end, int ascent, int descent,
        ChapterPageFactory.Page page) {
      this.lineIndex = lineIdx;
      this.startOffset = startOffs;
      this.endOffset = end;
      this.ascent = ascent;
      this.descent = descent;
      this.page = page;
      this.type = ChapterPageFactory.LineType.NORMAL_LINE;
    }
  }

  public static class ChapterLayout {
    public int chapterIndex = 0;
    public List<ChapterPageFactory.Page> pages;
    public ChapterPageFactory.TextLine[] lines = new ChapterPageFactory.TextLine[0];
    public CharSequence text = null;
    public CharSequence title = null;

    public ChapterLayout(CharSequence title, CharSequence text, int size) {
      this.title = title;
      this.text = text;
      this.pages = new ArrayList<>();
      this.lines = new ChapterPageFactory.TextLine[size];
    }

    public void addPage(ChapterPageFactory.Page page) {
      this.pages.add(page);
    }

    public ChapterPageFactory.Page getPage(int pageIndex) {
      return this.pages.get(pageIndex);
    }

    public int getPageCount() {
      return this.pages.size();
    }
  }
}
