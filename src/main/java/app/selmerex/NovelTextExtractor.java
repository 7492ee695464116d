/*
 * Extracts a novel chapter's body text from a web page's HTML, either with a configured
 * ReaderConfig.Rule or with a generic heuristic for the whole page. Both paths cut out a region,
 * drop script blocks, newlines, tabs and space runs, then turn markup into plain text. The generic
 * path also prunes div segments, list items and links, deletes promotional text near 「小说」, trims
 * navigation noise at both ends and drops a leading title line. State is limited to precompiled
 * static patterns, and failures are logged under TAG and give null.
 */
package app.selmerex;

import android.text.Html;

import app.log.LogHelper;
import app.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import proto.ReaderConfig;

/**
 * 网络小说正文提取器。
 * */
public final class NovelTextExtractor {
    public static final String TAG = "d.d.i.g";

    /* 去掉多个连续空格 */
    public static final Pattern spacesPattern = Pattern.compile("[ \u3000\u00a0]{2,}");

    /* 上下章、上下页、章节标题，判断是否为完整的网页文本 */
    public static final Pattern chapterTitlePattern = Pattern.compile(
            "上一章|下一章|上一页|下一页|<title>.*?第[0-9一二三四五六七八九十\\s]+?[章节回集].*?</title>",
            Pattern.CASE_INSENSITIVE
    );

    /* 开头的无效内容，匹配到最后一个关键字为止 */
    public static final Pattern noisePrefixPattern = Pattern.compile(
            "[\\s\\S]*(一章|一页|章节|目录|书签|书架|字体|字号|护眼|关灯|域名|反馈|加载|转载|转发|官方|作者|首页|翻页|页面|书页|更新|弹窗|版权|本章|小说|上页|下页|滚屏|电脑版|全文阅读|Copyright)"
        );
    /* 无效内容的关键字 */
    public static final Pattern noiseWordPattern = Pattern.compile(
            "一章|一页|章节|目录|书签|书架|字体|字号|护眼|关灯|域名|反馈|加载|转载|转发|官方|作者|首页|翻页|页面|书页|更新|弹窗|版权|本章|小说|上页|下页|滚屏|电脑版|全文阅读|Copyright"
    );

    /* 非中文字符 */
    public static final Pattern nonChinesePattern = Pattern.compile("[^\\u4e00-\\u9fa5]");

    /* 中文字符 */
    public static final Pattern chinesePattern = Pattern.compile("[\\u4e00-\\u9fa5]");
    /* 十个中文 */
    public static final Pattern tenChinesePattern = Pattern.compile("[\\u4e00-\\u9fa5]{10}");
    /* 不含无效内容的 <li> 标签 */
    public static final Pattern liPattern = Pattern.compile(
            "<li((?!<li|一章|一页|目录|书签|书架|字体|字号|护眼|关灯|域名|反馈|加载|转载|转发|官方|作者|首页|翻页|页面|书页|更新|本章|上页|下页|电脑版|Copyright).)*?</li>",
            Pattern.CASE_INSENSITIVE);
    /* 不含无效内容的 <a> 标签 */
    public static final Pattern aPattern = Pattern.compile(
            "<a((?!<a|一章|一页|目录|书签|书架|字体|字号|护眼|关灯|域名|反馈|加载|转载|转发|官方|作者|首页|翻页|页面|书页|更新|本章|上页|下页|电脑版|Copyright).)*?</a>",
            Pattern.CASE_INSENSITIVE);
    /* <script> 标签 */
    public static final Pattern scriptPattern = Pattern.compile(
            "<script[^>]*?>[\\s\\S]*?<[\\s/]{0,3}script>", Pattern.CASE_INSENSITIVE);
    /* <style> 标签 */
    public static final Pattern stylePattern = Pattern.compile(
            "<style[^>]*?>[\\s\\S]*?[\\s/]{0,3}style>", Pattern.CASE_INSENSITIVE);
    /* 含 br/div/p/h[1-6]/hr/ul/ol/li/table/menu/form 标签 */
    public static final Pattern blockTagPattern = Pattern.compile(
            "<[\\s/]{0,3}(br|div|p|h[1-6]|hr|ul|ol|li|table|menu|form)[^<]*?>", Pattern.CASE_INSENSITIVE);
    /* 任意标签 */
    public static final Pattern tagPattern = Pattern.compile("<[^<>]+>");

    /* 多个换行符 */
    public static final Pattern newlinesPattern = Pattern.compile("[\n\r]{2,}");

    /* 「小说」后跟网址的推广文字 */
    public static final Pattern novelNamePrefixPattern = Pattern.compile(
            "[\\u4e00-\\u9fa5【（]*小说.{0,11}?[a-zA-Z0-9.\\\\/|?=)】）\\]．ＣＯＭ&#:]{5,26}");
    /* 网址后跟「小说」的推广文字 */
    public static final Pattern novelNameSuffixPattern = Pattern.compile(
            "[a-zA-Z0-9.\\\\/|?=)】）\\]．ＣＯＭ&#:]{5,26}.{0,11}?小说[\\u4e00-\\u9fa5】）]*");
    /* 网址中的点 */
    public static final Pattern dotPattern = Pattern.compile("[.．:]");


    /* =================== 提取网络小说的正文文本 =================== */

    /**
     * 使用自定义规则，提取网页正文文本。
     * */
    public static final String extractByRule(ReaderConfig.Rule rule, String webContent, String title) {
        // Cuts the region between the rule's start and end markers, applies each exclusion in list
        // order, then converts the remaining HTML to text; any null step ends with null.
        if (rule == null) return null;

        try {
            String sub;
            ReaderConfig.IncludeParam includeParam = rule.getIncludebetween();
            // In regex mode only the start marker is a pattern; substringBetweenRegex still looks
            // for the end marker as a literal string.
            if (includeParam.getIsreg()) {
                sub = substringBetweenRegex(webContent, includeParam.getStart(), includeParam.getEnd());
            } else {
                sub = substringBetween(webContent, includeParam.getStart(), includeParam.getEnd());
            }

            if (sub == null) return null;

            for (ReaderConfig.ExcludeParam excludeParam : rule.getExcludebetweensList()) {
                sub = removeBlocks(sub, excludeParam.getStart(), excludeParam.getEnd(), excludeParam.getCount());
            }

            // Passing "/script>" as the close marker still removes each block through its closing
            // tag, because "</script>" ends with it.
            sub = removeBlocks(sub, "<script", "/script>", 50);

            for (ReaderConfig.MatchParam matchParam : rule.getExcludematchsList()) {
                if (matchParam.getIsreg()) {
                    sub = removeRegexMatches(sub, matchParam.getMatch(), matchParam.getCount());
                } else {
                    sub = removeOccurrences(sub, matchParam.getMatch(), matchParam.getCount());
                }
            }

            // Runs of two or more spaces, full-width spaces or no-break spaces are deleted
            // outright, while single spaces remain.
            sub = spacesPattern.matcher(sub.replace("\n", "").replace("\t", ""))
                        .replaceAll("");

            String content = StringUtils.trimSequence(Html.fromHtml(sub)).toString();

            if (title != null && title.length() > 3) {
                // lastIndexOf with 32 only accepts a title that starts at index 32 or earlier, so
                // a title found later in the body is left alone; for example, a title at index 10
                // drops everything through its end.
                int i = content.lastIndexOf(title, 32);
                if (i != -1) {
                    return content.substring(i + title.length());
                }
            }

            return content;
        } catch (Exception ex) {
            LogHelper.error(TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * 使用通用规则，提取网页正文文本。仅适用于网页内容固定的小说网站，否则提取的文本有可能错误。
     *
     * @param webContent 网页内容
     * @param title 章节标题
     * @param url 小说网址
     * */
    public static final String extractArticle(String webContent, String title, String url) {
        try {
            // Pages shorter than 1100 characters are rejected before any parsing.
            if (webContent == null || webContent.length() < 1100) {
                return null;
            }

            // A page that lacks the given title must still show chapter or page navigation, or a
            // <title> of the form 第…章, to count as a chapter page.
            if (StringUtils.isEmpty(title) || webContent.indexOf(title) == -1) {
                if (!chapterTitlePattern.matcher(webContent).find()) {
                    return null;
                }
            }

            int startIndex = webContent.indexOf("<body");
            if (startIndex >= 0) {
                // The +5 skips only "<body", so the rest of the opening body tag stays in the
                // text.
                webContent = webContent.substring(startIndex + 5, webContent.length());
                int endIndex = webContent.indexOf("</body>");
                if (endIndex >= 0) {
                    webContent = webContent.substring(0, endIndex);
                }
            }

            webContent = removeBlocks(webContent, "<script", "</script>", 50);
            webContent = removeBlocks(webContent, "<style", "</style>", 50);

            /* 去掉换行、制表符和多余空格 */
            webContent = spacesPattern.matcher(webContent.replace("\n", "").replace("\t", ""))
                    .replaceAll("");

            // Only non-mobile URLs, without "://m." or "://wap.", get the div pruning below; a
            // null url throws here and the method returns null.
            if (url.indexOf("://m.") == -1 && url.indexOf("://wap.") == -1) {
                /* 去掉不含正文的 div 块 */
                int lastIndex = 0;
                // Each pass either moves lastIndex past a kept segment or deletes at least the six
                // characters of "</div>", so the loop always ends.
                while (true) {
                    int endIndex = webContent.indexOf("</div>", lastIndex);
                    if (endIndex== -1) break;
                    // The segment runs from lastIndex to the next "</div>" and so may include
                    // opening tags. Despite the flag's name, true means keep: segments over 2100
                    // characters, or ones holding ten Chinese characters in a row or a noise word.
                    boolean containsNoiseError = endIndex - lastIndex > 2100;
                    if (!containsNoiseError && endIndex - lastIndex >= 2) {
                        if (chinesePattern.matcher(webContent).region(lastIndex, endIndex).find()) {
                            containsNoiseError = tenChinesePattern.matcher(webContent).region(lastIndex, endIndex).find()
                                    || noiseWordPattern.matcher(webContent).region(lastIndex, endIndex).find();
                        }
                    }

                    // A kept segment is skipped along with its "</div>". Any other segment is
                    // deleted with its "</div>", e.g. one with no Chinese characters, or
                    // "<div>导航</div>" with two Chinese characters and no noise word.
                    if (containsNoiseError) {
                        lastIndex += (endIndex - lastIndex) + "</div>".length();
                    } else {
                        String s1;
                        if (lastIndex > 0) {
                            s1 = webContent.substring(0, lastIndex);
                        } else {
                            s1 = "";
                        }
                        String s2 = webContent.substring(endIndex + "</div>".length());
                        webContent = s1 + s2;
                    }
                }

                // Removes li and a elements that contain none of the listed words; those that do
                // are kept so the noise trimming below can find them.
                webContent = liPattern.matcher(webContent).replaceAll("");
                webContent = aPattern.matcher(webContent).replaceAll("");
            }

            webContent = scriptPattern.matcher(webContent).replaceAll("");
            webContent = stylePattern.matcher(webContent).replaceAll("");

            // Block-level tags become line breaks before all other tags are stripped, so paragraph
            // boundaries survive as "\n".
            webContent = blockTagPattern.matcher(webContent).replaceAll("\n");

            // Only these four entities are decoded; others stay as literal text.
            webContent = tagPattern.matcher(webContent).replaceAll("").replace("&lt;", "<")
                    .replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&");

            webContent = newlinesPattern.matcher(webContent).replaceAll("\n");

            webContent = StringUtils.trimSequence(webContent).toString();

            // maxLength sets how far the noise search reaches at each end: 580 for texts of 1160
            // characters or more, otherwise half the length.
            int maxLength = Math.min(580, webContent.length() / 2);

            String str = trimNovelWord(webContent, maxLength);

            // Texts shorter than 180 characters after removing promotional text count as having no
            // body.
            if (str.length() < 180) {
                return null;
            }

            int startOffset = 0;
            int endOffset = str.length();

            /* 在开头和结尾的一段中查找无效内容，确定正文范围 */
            Matcher startMatcher = noisePrefixPattern.matcher(str).region(0, maxLength);
            // The greedy prefix in noisePrefixPattern makes the match end at the last noise word
            // within the first maxLength characters, so the body starts after it.
            if (startMatcher.find()) {
                startOffset = startMatcher.end();
            }

            // At the end the first noise word within the last maxLength characters marks where the
            // body stops.
            Matcher endMatcher = noiseWordPattern.matcher(str).region(str.length() - maxLength, str.length());
            if (endMatcher.find()) {
                endOffset = endMatcher.start();
            }

            // The remaining body must be at least two thirds of maxLength; for maxLength 580 that
            // is 1160 / 3 = 386 characters.
            if (endOffset - startOffset < (maxLength << 1) / 3){
                return null;
            }

            str = str.substring(startOffset, endOffset);

            String startWord = title;

            /* 开头标题行和结尾多余文字的长度上限 */
            int maxTextLength = 21;

            int idx = -1;
            startOffset = 0;

            if (startWord != null && startWord.length() > 3) {
                idx = str.indexOf(startWord);
            }

            // A title of more than three characters found within the first fifth of the text is
            // cut off together with everything before it.
            if (idx != -1 && idx < str.length() / 5) {
                startOffset = idx + startWord.length();
            } else {
                // Otherwise a first line shorter than 21 characters is treated as a heading and
                // dropped.
                idx = str.indexOf('\n');
                if (idx != -1 && idx < maxTextLength) {
                    startOffset = idx + 1;
                } else {
                    // Failing that, the text before the first non-Chinese character is dropped
                    // when that character sits before index 20.
                    Matcher nonChMatcher = nonChinesePattern.matcher(str);

                    if (nonChMatcher.find()) {
                        idx = nonChMatcher.start() + 1;
                        if (idx < maxTextLength) {
                            startOffset = idx;
                        }
                    }
                }
            }

            // A final line break within the last 21 characters cuts off the tail after it; e.g.
            // length 1000 with the last '\n' at 990 keeps up to index 990.
            idx = str.lastIndexOf('\n');
            if (idx == -1 || idx < str.length() - maxTextLength) {
                // Without such a line break, the last '。' in that window is the end instead, kept
                // by the idx++ below; with neither, the text runs to its end.
                idx = str.lastIndexOf('。');
                if (idx == -1 || idx < str.length() - maxTextLength) {
                    return str.substring(startOffset);
                }
                idx++;
            }

            return str.substring(startOffset, idx);
        } catch (Exception ex) {
            LogHelper.error(TAG, ex.getMessage());
        }

        return null;
    }


    /* ================================== 辅助方法 ================================== */


    public static final String substringBetween(String str, String open, String close) {
        if (str == null) {
            return null;
        }
        // Uses the first occurrence of open and the first close after it, and returns null if
        // either is missing.
        int start = str.indexOf(open);
        if (start < 0) {
            return null;
        }
        int end = str.indexOf(close, start + open.length());
        if (end < 0) {
            return null;
        }
        return str.substring(start + open.length(), end);
    }

    public static final String substringBetweenRegex(String str, String open, String close) {
        if (str == null) {
            return null;
        }

        try {
            Pattern startPattern = Pattern.compile(open);
            Matcher startMatcher = startPattern.matcher(str);
            if (!startMatcher.find()) return null;
            // A match ending at index 0 (an empty match at the start) counts as no start marker.
            if (startMatcher.end() == 0) return null;
            int end = str.indexOf(close, startMatcher.end());
            if (end < 0) return null;
            return str.substring(startMatcher.end(), end);
        } catch (Exception ex) {
            // An invalid start pattern is logged and gives null, like a missing marker.
            LogHelper.error(TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Strips tags, then deletes every ASCII space, newline and tab; &nbsp; becomes a space only
     * after that, so those spaces stay unless trim removes them at the ends.
     */
    public static final String cleanText(String content) {
        return tagPattern.matcher(content).replaceAll("")
                .replace(" ", "").replace("\n", "").replace("\t", "")
                .replace("&nbsp;", " ").trim();
    }

    /**
     * 移除匹配的内容并返回移除后的字符串。
     *
     * @param content 要处理的字符串
     * @param match 需要移除的内容
     * @param limit 移除的上限
     * */
    public static final String removeOccurrences(String content, String match, int limit) {
        if (content == null){
            return null;
        }
        // The search resumes at the removal point rather than at the start, so at most limit
        // occurrences go, left to right; a limit of zero or less leaves content unchanged.
        for (int i = 0, idx = 0; i < limit; i++) {
            idx = content.indexOf(match, idx);
            if (idx < 0) {
                break;
            }
            content = content.substring(0, idx) + content.substring(idx + match.length(), content.length());
        }
        return content;
    }

    /**
     * Removes up to limit spans from open through the next close, both included; e.g.
     * "a<script>x</script>b" with "<script" and "</script>" gives "ab".
     */
    public static final String removeBlocks(String content, String open, String close, int limit) {
        if (content == null) {
            return null;
        }
        for (int i = 0, idx = 0; i < limit; i++) {
            idx = content.indexOf(open, idx);
            if (idx < 0) {
                break;
            }
            // An open marker without a later close stops all removal, including later blocks.
            int end = content.indexOf(close, idx + open.length());
            if (end < 0) {
                break;
            }
            content = content.substring(0, idx) + content.substring(end + close.length(), content.length());
        }
        return content;
    }

    /**
     * 移除匹配的内容并返回移除后的字符串。
     *
     * @param content 要处理的字符串
     * @param match 要移除的内容，正则语法
     * @param limit 移除的上限
     * */
    public static final String removeRegexMatches(String content, String match, int limit) {
        if (content == null){
            return null;
        }

        try {
            Pattern pattern = Pattern.compile(match);

            for (int i = 0; i < limit; i++) {
                // Each pass searches the shortened string again from the start and removes only
                // the first match.
                Matcher matcher = pattern.matcher(content);
                if (!matcher.find()) break;
                // An empty match at index 0 would remove nothing, so the loop stops there.
                if (matcher.end() != 0) {
                    content = content.substring(0, matcher.start()) + content.substring(matcher.end(), content.length());
                } else {
                    break;
                }
            }

        } catch (Exception ex) {
            LogHelper.error(TAG, ex.getMessage());
            // An invalid pattern returns null rather than the unchanged content.
            return null;
        }
        return content;
    }


    /* 在 maxLength 之前查找「小说」，去掉其附近带网址的推广文字，最多查找 5 次 */
    public static final String trimNovelWord(String content, int maxLength) {
        // The search starts at maxLength and moves back to earlier occurrences of 「小说」 only while
        // their windows contain no dot or colon.
        int times = 0, i = maxLength;
        while (times++ < 5) {
            // Finds the last 「小说」 starting before index i; i then serves as the bound for the
            // next, earlier search.
            i = content.lastIndexOf("小说", i-1);
            if (i == -1) return content;

            // The window spans 45 characters on each side, clamped to the text; e.g. 「小说」 at 300
            // gives the region 255 to 345.
            int start = Math.max(0, i - 45);
            int end = Math.min(content.length()-1, i + 45);

            Matcher matcher = dotPattern.matcher(content).region(start, end);

            if (matcher.find()) {
                // When 「小说」 comes before the first dot or colon in the window, the URL-like text
                // follows it and the prefix pattern applies; otherwise the suffix pattern does.
                if (i < matcher.start()) {
                    Matcher idxMatcher = novelNamePrefixPattern.matcher(content).region(start, end);
                    if (idxMatcher.find()) {
                        content = content.substring(0, idxMatcher.start())
                                + content.substring(idxMatcher.end(), content.length());
                    }
                } else {
                    Matcher idxMatcher = novelNameSuffixPattern.matcher(content).region(start, end);
                    if (idxMatcher.find()) {
                        content = content.substring(0, idxMatcher.start())
                                + content.substring(idxMatcher.end(), content.length());
                    }
                }
                // Returns after the first window that contains a dot or colon, whether or not
                // anything was removed, so at most one span is deleted.
                return content;
            }
        }
        return content;
    }


}
