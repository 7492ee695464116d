/*
 * Lays out chapters with ChapterPageFactory and checks the page structure page turns depend on.
 * Native graphics mode makes text measurement use real font metrics. Before each test, the
 * ReadSetting and factory singletons are cleared so a font change made by one test cannot carry
 * over, and title mode is turned off so chapters get their title block. chapter() builds content
 * of any length; the tests check the line types, how pages partition the lines, and how reflowing
 * responds to font size and screen size.
 */
package com.zalratec.utils;

import static org.junit.Assert.*;

import com.zalratec.modal.Book;
import com.zalratec.setting.ReadSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The page layout rules the reader's page turns rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChapterPageFactoryTest {

    ChapterPageFactory factory;

    @Before
    public void setUp() {
        // Both singletons are cleared before getInstance, so getInstance returns a new factory.
        ReadSetting.instance = null;
        ChapterPageFactory.instance = null;
        factory = ChapterPageFactory.getInstance();
        factory.setTitleMode(false);
    }

    static Book.ChapterContent chapter(int paragraphs) {
        Book.ChapterContent c = new Book.ChapterContent();
        c.mTitle = "第一章 归来";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paragraphs; i++) {
            // Each paragraph starts with two ASCII spaces and ends with a blank line, and its
            // index makes every paragraph distinct; with zero paragraphs the content is empty.
            sb.append("  沈青禾回到竹溪村的那天，山里正下着细雨，雨丝斜斜地落在青石板路上，溅起一层薄薄的白雾。").append(i).append("\n\n");
        }
        c.mContent = sb.toString();
        return c;
    }

    @Test
    public void pagesCoverEveryLineInOrderAndEachFitsTheContentHeight() {
        // The chapter index passed in is kept on the layout.
        ChapterPageFactory.ChapterLayout layout = factory.parseChapter2(chapter(40), 2);
        assertEquals(2, layout.chapterIndex);
        assertTrue(layout.getPageCount() > 2);
        // title, the blank line closing it, then indented paragraphs joined by single newlines
        assertTrue(layout.text.toString().startsWith("第一章 归来\n\n　　沈青禾"));
        // The blank line after paragraph 0 must have been collapsed, and the ASCII indent replaced
        // by two full-width spaces.
        assertFalse(layout.text.toString().contains("\n\n　　沈青禾回到竹溪村的那天，山里正下着细雨，雨丝斜斜地落在青石板路上，溅起一层薄薄的白雾。0\n\n"));
        assertEquals(ChapterPageFactory.LineType.TITLE_LINE, layout.lines[0].type);
        assertEquals(ChapterPageFactory.LineType.TITLE_UNDER_LINE, layout.lines[1].type);
        assertEquals(ChapterPageFactory.LineType.PARAGRAPH_END, layout.lines[layout.lines.length - 1].type);

        // Pages must tile the lines with no gap or overlap: each page starts where the previous
        // one ended, the last one ends at lines.length, and every line's top plus the paint's
        // descent fits within contentHeight.
        int expectedStart = 0;
        for (int p = 0; p < layout.getPageCount(); p++) {
            ChapterPageFactory.Page page = layout.getPage(p);
            assertEquals(p, page.pageIndex);
            assertEquals("page " + p + " starts where the last ended", expectedStart, page.startLine);
            assertTrue(page.endLine > page.startLine);
            for (int l = page.startLine; l < page.endLine; l++) {
                assertSame(page, layout.lines[l].page);
                assertTrue("line " + l + " fits", layout.lines[l].top + factory.getTextPaint().descent() <= factory.contentHeight);
            }
            expectedStart = page.endLine;
        }
        assertEquals(layout.lines.length, expectedStart);
        // Consecutive lines share offsets, so no character of the text is dropped or counted
        // twice.
        for (int l = 1; l < layout.lines.length; l++) {
            assertEquals("offsets are contiguous", layout.lines[l - 1].endOffset, layout.lines[l].startOffset);
        }
        int last = layout.getPageCount() - 1;
        // There are at least three pages, so last − 1 is a valid page; the last page's vertical
        // offset is no greater than the one before it.
        assertTrue(layout.getPage(last).verticalOffset <= layout.getPage(last - 1).verticalOffset);
    }

    @Test
    public void biggerFontOrSmallerScreenGivesMorePagesAndEmptyTextNone() {
        ChapterPageFactory.ChapterLayout layout = factory.parseChapter2(chapter(40), 0);
        int pages = layout.getPageCount();
        // reflowChapter lays out the same chapter again with the current settings: three font
        // levels up gives more pages, and going back down gives the original count.
        ReadSetting.getInstance().setFontSizeLevel(ReadSetting.getInstance().getFontSizeLevel() + 3);
        assertTrue(factory.reflowChapter(layout).getPageCount() > pages);
        ReadSetting.getInstance().setFontSizeLevel(ReadSetting.getInstance().getFontSizeLevel() - 3);
        assertEquals(pages, factory.reflowChapter(layout).getPageCount());
        // A 320 by 300 content area also gives more pages than the factory's default size.
        assertTrue(factory.reflowChapterForSize(layout, 320, 300).getPageCount() > pages);

        factory.setTitleMode(true);                 // no title block: nothing left to lay out
        Book.ChapterContent empty = chapter(0);
        // With title mode on and no paragraphs there is nothing to lay out, and parseChapter2
        // returns null.
        assertNull(factory.parseChapter2(empty, 0));
    }
}
