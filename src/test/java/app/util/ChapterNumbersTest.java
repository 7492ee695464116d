/*
 * Tests ChapterNumbers on chapter headings in the forms sites use. normalize maps headings that
 * name the same chapter to one canonical heading, such as 第103章, and returns null where no chapter
 * number can be found. For the same inputs parseIndex returns the chapter number, or -1.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Chapter headings as sites write them: the number decides which chapters are the same. */
public class ChapterNumbersTest {

    @Test
    public void sameChapterWrittenInDifferentWaysGivesOneHeadingAndIndex() {
        // Pairs of input and expected heading: Chinese numerals, a bare number with 、, full-width
        // digits, 回 and 节 as unit words, 〇 as a zero, and a volume prefix whose chapter part
        // decides the result.
        String[][] same = {
                { "第一章 归来", "第1章" },
                { "第103章风起", "第103章" },
                { "第一百零三章 风起", "第103章" },
                { "103、风起", "第103章" },
                { "第１０３章 风起", "第103章" },
                { "第十二回 夜航", "第12回" },
                { "第三卷 第五章 雨夜客", "第5章" },
                { "第二〇一章", "第201章" },
                { "第一万零一节", "第10001节" },
        };
        for (String[] c : same) {
            // The input is the assertion message, so a failure names the heading that broke.
            assertEquals(c[0], c[1], ChapterNumbers.normalize(c[0]));
        }
        // No chapter: a heading without a number, a year followed by no unit word, a number mixing
        // an Arabic digit with 百, and an afterword.
        for (String none : new String[] { "楔子", "2023年的第一场雪", "第1百章", "后记" }) {
            assertNull(none, ChapterNumbers.normalize(none));
            assertEquals(none, -1, ChapterNumbers.parseIndex(none));
        }
        // the index is the chapter number
        assertEquals(3, ChapterNumbers.parseIndex("第三章 春耕"));
        assertEquals(10, ChapterNumbers.parseIndex("第十章"));
        assertEquals(20, ChapterNumbers.parseIndex("第二十章 星港"));
        // 两 counts as two, so 两百 is 200.
        assertEquals(200, ChapterNumbers.parseIndex("第两百章"));
        assertEquals(1020, ChapterNumbers.parseIndex("第一千零二十章"));
        // A bare number with leading zeros, with no 第 and no unit word, still gives its value.
        assertEquals(7, ChapterNumbers.parseIndex("007 夜航"));
    }
}
