/*
 * Turns fetched novel-site HTML into chapter text, chapter lists and book metadata, using per-host
 * rules from the config managers and falling back to pattern heuristics when a host has no rule.
 * Chapter reading goes through fillChapterContent, fetchChapterText or fetchFullChapter: they
 * rewrite WAP hosts, extract the first page, then follow the numbered follow-up pages that
 * buildPageRule detects. List parsing goes through fetchChapterPage: it reads HTML cached by
 * BookPageLoader, looks up or builds a list rule, feeds links into a ChapterListParser and merges
 * the result into the book. It calls parseBookMeta when the book has no valid meta. clearAdText
 * keeps per-book learning state in DBBookMeta across calls, so its result depends on the order in
 * which chapters are passed in.
 */
package app.selmerex;

import app.common2.AppUtil;
import app.config.ListRuleManager;
import app.config.RuleManager;
import app.config.WapRuleManager;
import app.download.BookCacheManager;
import app.util.ChapterListParser;
import app.util.ChapterNumbers;
import app.util.StringUtils;
import com.zalratec.modal.Book;
import com.zalratec.modal.CacheNodeHTML;
import com.zalratec.modal.DBBookMeta;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import proto.ReaderConfig;

public final class BookPageParser {
    /**
     * Content rules keyed by host name, captured once when the class loads. fetchChapterText and
     * fetchFullChapter look them up with URL.getHost(), so a rule only applies on an exact host
     * match.
     */
    public static HashMap<String, ReaderConfig.Rule> ruleMap = RuleManager.getInstance().getRules();
    /**
     * WAP rules keyed by host. The text before the first '/' in a rule's dest pattern names the
     * host whose content rule is used, and the rule's pattern pair rewrites the path.
     */
    public static HashMap<String, ReaderConfig.WapRule> wapRuleMap = WapRuleManager.getInstance().getRules();
    /**
     * List rules keyed by host, read by fetchChapterPage and buildListUrl.
     */
    public static HashMap<String, ReaderConfig.ListRule> listRuleMap = ListRuleManager.getInstance().getRulesByHost();
    /**
     * Second lookup table, which buildListUrl consults when listRuleMap has no entry for the key.
     */
    public static HashMap<String, ReaderConfig.ListRule> listRuleMapExtra = ListRuleManager.getInstance().getRulesBySecondaryHost();
    /**
     * One lock shared by all books. clearAdText holds it only while collecting samples and
     * learning, never while stripping.
     */
    public static final ReentrantLock clearAdLock = new ReentrantLock();

    // Regex patterns for various text extraction tasks
    public static final Pattern RX_CHAPTER_LINK = Pattern.compile("<a[^>]+?href\\s*+=\\s*+(?:[\"']([^>]+?)[\"']|([^\"']+?)(?=[\\s>]))[^>]*?>([\\s\\S]+?)</\\s*a>", Pattern.CASE_INSENSITIVE);
    /**
     * Matches an anchor whose text has no nested tag and contains a first-chapter marker, such as
     * 'chapter 1', '001' followed by a CJK character, or one of the listed numeral forms. Group 1
     * is a quoted href and group 2 an unquoted one.
     */
    public static final Pattern RX_CHAPTER_NAME = Pattern.compile("<a[^>]+?href\\s*+=\\s*+(?:[\"']([^>]+?)[\"']|([^\"']+?)(?=[\\s>]))[^>]*?>[^<]*?(\u7b2c[0\\s]*[\u4e001\u4e8c2]\\s*[\u7ae0\u8282\u56de]|\u5206[\u8282\u6bb5]\u9605\u8bfb[0\\s]*[\u4e001](?![0-9\u5341\u767e])|chapter[0\\s]*1(?!\\d)|(?<![0-9\u5341])[0\\s]*[\u4e001]\u3001|(?<!\\d)001\\s*[\u4e00-\u9fa5])[^<]*?</\\s*a>", Pattern.CASE_INSENSITIVE);
    /**
     * Matches an anchor whose text contains one of the listed link words; group 1 is the href,
     * quoted or not. findChapterListLink uses it when a page has no first-chapter link.
     */
    public static final Pattern RX_TOC_LINK = Pattern.compile("<a[^>]+?href\\s*+=\\s*+[\"']?([^\"']+?)[\"'\\s][^>]*?>((?!a>).)*?(\u70b9\u51fb\u9605\u8bfb|\u76ee\u5f55|\u5168\u90e8\u7ae0\u8282|\u5728\u7ebf\u9605\u8bfb|\u7acb\u5373\u9605\u8bfb).*?</\\s*a>");
    /**
     * Removes anything other than ASCII digits, ASCII letters and the CJK range before titles are
     * compared or hashed.
     */
    public static final Pattern RX_NON_ALPHANUMERIC = Pattern.compile("[^0-9a-zA-Z\u4e00-\u9fa5]");
    /**
     * Only removes tags built from the listed characters, so a tag holding other characters, such
     * as ',' or '@' inside an attribute, stays in the text.
     */
    public static final Pattern RX_HTML_TAGS = Pattern.compile("<[a-zA-Z/!\\s\t0-9=\"\\-:()&?_;.#%]*?>");
    /**
     * Group 1 is the first run of letters, CJK characters and listed punctuation, or of digits
     * directly followed by one of the listed unit characters. stripSiteSuffix keeps this run and
     * drops whatever comes before it.
     */
    public static final Pattern RX_TITLE_SUFFIX = Pattern.compile("(([a-zA-Z\u4e00-\u9fa5,\uff0c\\!\uff01\\.\u3002\\?\uff1f\\:\uff1a\u201c\u201d\u2018\u2019\"'\u300a\u300b\u3001\u2026]|[0-9]+[\u5e74\u6708\u5929\u65e5\u65f6\u5206\u79d2\u4e2a\u5305\u888b\u53ea\u6761\u95f4\u56e2\u672c\u9762\u6876\u5f20\u5757\u53cc\u6b21\u540d\u7ebf\u91cd\u6210\u6b65\u4f4d\u884c\u5c42\u65b9\u679a\u6839\u53f0\u628a\u684c\u95e8\u6247\u9897\u7c92\u751f\u4e16\u4eba\u4ee3\u4efd\u79cd\u5c81\u53f7])+)");
    /**
     * Group 1 is a run without spaces, '-', '_' or ',' that follows such a delimiter and comes
     * before one of the listed words. extractBookName prepends a space so that a run at the very
     * start can still match.
     */
    public static final Pattern RX_BOOK_TITLE = Pattern.compile("[\\s-_,\u300a]([^\\s-_,\u300a]+?)[\\s-]*(\u6700\u65b0\u7ae0\u8282|\u5168\u6587\u9605\u8bfb|\u5168\u6587\u514d\u8d39|\u5168\u672c\u9605\u8bfb|\u65e0\u5f39\u7a97|txt\u4e0b\u8f7d|TXT\u4e0b\u8f7d|\u5728\u7ebf\u9605\u8bfb|\u7ae0\u8282\u5217\u8868|\u300b)");
    /**
     * Like RX_BOOK_TITLE, but it also accepts ';', '"' and '>' as the leading delimiter, so a
     * title placed directly after a tag in raw HTML can be found.
     */
    public static final Pattern RX_LINK_TITLE = Pattern.compile("[\\s-_,;\">]([^\\s-_,;\">]+?)(\u6700\u65b0\u7ae0\u8282|\u5168\u6587\u9605\u8bfb|\u5168\u672c\u9605\u8bfb|\u65e0\u5f39\u7a97|\u5c0f\u8bf4\u5728\u7ebf|txt\u4e0b\u8f7d|TXT\u4e0b\u8f7d|\u5728\u7ebf\u9605\u8bfb|\u7ae0\u8282\u5217\u8868)");
    /**
     * Complete tags, which extractAuthor replaces with a space.
     */
    public static final Pattern RX_HTML_TAG = Pattern.compile("<[^<>]+>");
    /**
     * A tag cut off at the end of the captured author text, since RX_AUTHOR_MATCH captures at most
     * 120 characters.
     */
    public static final Pattern RX_UNCLOSED_TAG = Pattern.compile("<[^<>]+$");
    public static final Pattern RX_AUTHOR_CONTEXT = Pattern.compile("\u5c0f\u8bf4|\u770b\u4e66|\u4e2d\u6587|\u6587\u5b66|\u8bfb\u4e66|\u7ae0\u8282|\u4e0b\u8f7d|\u5f39\u7a97|\u5f39\u6846|\u5217\u8868|\u5220\u8282|\u8be6\u60c5|\u7b80\u4ecb|\u9996\u53d1|\u6388\u6743|\u8f6c\u8f7d|www\\.|[\u7f51\u8bfb\u9601\u8457]");
    /**
     * Group 1 captures up to 120 characters after the two marker characters, which may be up to 30
     * non-CJK characters apart. A match is refused when one of the listed phrases follows the
     * second marker.
     */
    public static final Pattern RX_AUTHOR_MATCH = Pattern.compile("\u4f5c[^\u4e00-\u9fa5]{0,30}?\u8005(?!\u4e2a\u4eba|\u6240\u6709|\u6240\u5199|\u521b\u4f5c|\u6240\u8457|\u6240\u521b|\u672c\u4eba|\u60a8\u7684|\u4e2d\u5fc3|\u8fdb\u884c|\u65b0\u4e66|\u7684)[:\uff1a]?([\\s\\S]{1,120})");
    /**
     * First run of 1 to 16 letters, digits or CJK characters; extractAuthor takes it as the name.
     */
    public static final Pattern RX_WORD = Pattern.compile("([0-9a-zA-Z\u4e00-\u9fa5]{1,16})");
    /**
     * Group 1 is the shortest text that contains a CJK character and ends at a listed delimiter or
     * at the end of the input.
     */
    public static final Pattern RX_WORD_BOUNDARY = Pattern.compile("(.*?[\u4e00-\u9fa5].*?)(?:\uff0c|,|\u3002|\u6240\u6709|\u6240\u5199|\u521b\u4f5c|\u6240\u8457|\u6240\u521b|\u539f\u521b|\u5199\u7684|\u7684\u4e2a|\u4e2a\u4eba|\u80fd\u591f|\u7684\u89c2|\u7684\u4f5c|\u7684\u5c0f|$)");
    /**
     * Named entities made only of letters, such as &nbsp;; numeric entities are not matched.
     */
    public static final Pattern RX_HTML_ENTITY = Pattern.compile("&[a-zA-Z]*?;");

    // Finds a common substring of the two char arrays that is 11 to 79 characters long
    public static String longestCommonSubstring(char[] text, char[] pattern) {
        // Row-by-row dynamic programming: dpTable[i] holds the length of the common run that ends
        // at text[i] and pattern[j]. Because i is scanned downwards, dpTable[i - 1] still holds
        // the previous row's value, so one array stands in for the whole table.
        int textLength = text.length;
        int patternLength = pattern.length;
        // Slot 0 of longestLengths and lastIndices records the best run so far, and later slots
        // hold runs of the same length; each index stored is the end position of the run in text.
        int bufferSize = textLength > patternLength ? textLength : patternLength;
        int[] longestLengths = new int[bufferSize];
        int[] lastIndices = new int[bufferSize];
        int[] dpTable = new int[bufferSize];

        for (int j = 0; j < patternLength; j++) {
            for (int i = textLength - 1; i >= 0; i--) {
                if (pattern[j] == text[i]) {
                    // A match in the first row or the first column starts a new run of length 1,
                    // because there is no diagonal predecessor.
                    if (j == 0 || i == 0) {
                        dpTable[i] = 1;
                    } else {
                        dpTable[i] = dpTable[i - 1] + 1;
                    }
                } else {
                    dpTable[i] = 0;
                }

                // A new maximum replaces slot 0 and clears every tie slot, so each non-zero slot
                // always has the same length as slot 0.
                if (dpTable[i] > longestLengths[0]) {
                    longestLengths[0] = dpTable[i];
                    lastIndices[0] = i;
                    for (int k = 1; k < bufferSize; k++) {
                        longestLengths[k] = 0;
                        lastIndices[k] = 0;
                    }
                } else if (dpTable[i] == longestLengths[0]) {
                    // A run as long as the current best goes into the first empty tie slot; if all
                    // slots are full it is dropped.
                    for (int k = 1; k < bufferSize; k++) {
                        if (longestLengths[k] == 0) {
                            longestLengths[k] = dpTable[i];
                            lastIndices[k] = i;
                            break;
                        }
                    }
                }
            }
        }

        // Find a result between 10 and 80 characters long
        for (int i = 0; i < bufferSize; i++) {
            // All recorded runs share slot 0's length, so this returns the run in slot 0 when the
            // longest common run is 11 to 79 characters long, and null otherwise. Example: two
            // 300-character samples that share a 40-character line give those 40 characters; a
            // best match of 10 or 80 characters gives null.
            if (longestLengths[i] > 10 && longestLengths[i] < 80) {
                StringBuffer sb = new StringBuffer();
                // lastIndices holds where the run ends in text, so a run of length 40 ending at
                // index 59 starts at index 20.
                int startIndex = lastIndices[i] - longestLengths[i] + 1;
                for (int k = startIndex; k <= lastIndices[i]; k++) {
                    sb.append(text[k]);
                }
                return sb.toString();
            }
        }

        return null;
    }

    // Fetches the chapter text and stores it in the content
    public static int fillChapterContent(DBBookMeta book, Book.ChapterMeta chapter, Book.ChapterContent content) {
        // Returns -3 when the chapter is missing or no text could be fetched; otherwise the code
        // comes from the content object's own validity check.
        if (chapter == null) {
            return -3;
        }
        // Fetches chapter.url together with every detected follow-up page, so this one call can
        // make several network requests.
        String text = fetchChapterText(chapter.url, chapter.title);
        if (text == null) {
            return -3;
        }
        // The content is written only after a successful fetch, so a failure leaves the previous
        // content untouched.
        content.mCid = chapter.id;
        content.mContent = text;
        return content.getContentValid();
    }

    // Guesses the book name from a page title by looking for repeated text
    public static String extractBookName(String html) {
        // Needs more than six characters, because the scan reads up to four characters past a
        // position and looks for a repeat at least three characters later.
        if (html == null || html.length() <= 6) {
            return null;
        }
        String shortName = null;
        String afterFirst = null;
        String afterSecond = null;
        // Second occurrences that start in the last two positions are skipped, since the
        // two-character comparisons would run past the end.
        int maxPos = html.length() - 2;

        // For each start character, later occurrences are checked at a distance of at least three,
        // so a name must repeat with a gap between its copies.
        for (int i = 0; i < html.length() - 5; i++) {
            char c = html.charAt(i);
            // Whitespace and '.' are never taken as the start of a name.
            if (Character.isWhitespace(c) || c == '.') {
                continue;
            }
            int pos = html.indexOf(c, i + 3);
            while (pos != -1 && pos < maxPos) {
                // When three or more characters agree, the search ends at once: the match is
                // extended as far as both copies agree and returned. Example: in 'xyzw_xyzw
                // latest', i = 0 finds 'x' again at 5, the copies agree on 'xyzw' and differ at
                // '_' versus ' ', so 'xyzw' is returned.
                if (html.charAt(i + 1) == html.charAt(pos + 1)) {
                    // 2-char match found
                    if (html.charAt(i + 2) == html.charAt(pos + 2)) {
                        int matchLen = 3;
                        while (true) {
                            if (pos + matchLen >= html.length() || html.charAt(i + matchLen) != html.charAt(pos + matchLen)) {
                                break;
                            }
                            matchLen++;
                        }
                        String name = html.substring(i, matchLen + i);
                        // A repeat that starts with 小说 ends the whole search with null instead of
                        // trying other positions.
                        if (name.charAt(0) == '小' && name.charAt(1) == '说') {
                            return null;
                        }
                        return name;
                    }
                    // When only two characters agree, the pair is accepted at once if it appears a
                    // third time after the second copy.
                    String candidate = html.substring(i, i + 2);
                    int dupPos = html.indexOf(candidate, pos + 2);
                    if (dupPos != -1) {
                        if (candidate.charAt(0) == '小' && candidate.charAt(1) == '说') {
                            return null;
                        }
                        return candidate;
                    }
                    // Only the first two-character pair is remembered, together with the two
                    // characters that follow each of its copies; later pairs keep the earlier
                    // candidate.
                    if (shortName == null) {
                        afterFirst = html.substring(i + 2, i + 4);
                        if (pos + 4 <= html.length()) {
                            afterSecond = html.substring(pos + 2, pos + 4);
                        }
                    } else {
                        candidate = shortName;
                    }
                    shortName = candidate;
                    // After a two-character match, the remaining occurrences of this start
                    // character are not examined.
                    break;
                }
                pos = html.indexOf(c, pos + 1);
            }
        }

        // A remembered pair is returned only if one of its copies is followed by one of the listed
        // two-character words and the pair is neither 小说 nor 最新. The first copy is checked before
        // the second.
        if (shortName != null) {
            if (afterFirst != null &&
                    (afterFirst.equals("最新") || afterFirst.equals("小说") ||
                            afterFirst.equals("无弹") || afterFirst.equals("全文") ||
                            afterFirst.equals("tx") || afterFirst.equals("TX") ||
                            afterFirst.equals("在线") || afterFirst.equals("章节"))) {
                if (!shortName.equals("小说") && !shortName.equals("最新")) {
                    return shortName;
                }
            } else if (afterSecond != null &&
                    (afterSecond.equals("最新") || afterSecond.equals("小说") ||
                            afterSecond.equals("无弹") || afterSecond.equals("全文") ||
                            afterSecond.equals("tx") || afterSecond.equals("TX") ||
                            afterSecond.equals("在线") || afterSecond.equals("章节"))) {
                if (!shortName.equals("小说") && !shortName.equals("最新")) {
                    return shortName;
                }
            }
        }

        // Last resort: the text before the first listed suffix word. The leading space gives a
        // name at the start of the title a delimiter before it.
        Matcher m = RX_BOOK_TITLE.matcher(" " + html);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    // Builds a numeric id from book name and author
    public static long computeBookHash(String bookName, String author) {
        // 0 means no id. parseBookMeta rejects a book whose name has no letters, digits or CJK
        // characters.
        if (bookName == null) {
            return 0L;
        }
        String clean = RX_NON_ALPHANUMERIC.matcher(bookName).replaceAll("");
        if (clean.length() == 0) {
            return 0L;
        }
        // A missing author hashes the same as an empty one.
        if (author == null) {
            author = "";
        }

        String nameLower = clean.toLowerCase(Locale.CHINA);
        String authorLower = author.toLowerCase(Locale.CHINA);

        // Character-code sums of name and author; the absolute difference between them forms the
        // last part of the id.
        int nameSum = 0;
        for (int i = 0; i < nameLower.length(); i++) {
            nameSum += nameLower.charAt(i);
        }
        int authorSum = 0;
        for (int i = 0; i < authorLower.length(); i++) {
            authorSum += authorLower.charAt(i);
        }

        StringBuilder sb = new StringBuilder();
        long nameHash = nameLower.hashCode();
        long authorHash = authorLower.hashCode();

        // The leading digit records the sign combination of the two String hash codes before both
        // are made positive: 1 means both negative, 2 only the name, 3 only the author, 4 neither.
        // The negation happens on long values, so Integer.MIN_VALUE does not overflow.
        if (nameHash < 0L) {
            nameHash = -nameHash;
            if (authorHash < 0L) {
                authorHash = -authorHash;
                sb.append("1");
            } else {
                sb.append("2");
            }
        } else {
            if (authorHash < 0L) {
                authorHash = -authorHash;
                sb.append("3");
            } else {
                sb.append("4");
            }
        }
        // Example: name 'ab' with no author gives hashes 3105 and 0, sign digit 4, lengths 2 and
        // 0, and sums 195 and 0. The digits are therefore 4, 3105, 2, 0 and 195, and the id is
        // 4310520195.
        sb.append(nameHash + authorHash);
        sb.append(nameLower.length());
        sb.append(authorLower.length());
        sb.append(Math.abs(nameSum - authorSum));

        // Keeping at most 18 digits keeps the value below Long.MAX_VALUE, which has 19 digits.
        if (sb.length() > 18) {
            return Long.valueOf(sb.substring(0, 18));
        }
        return Long.valueOf(sb.toString());
    }

    // Fetches a chapter's text, following WAP host redirects and up to six follow-up pages
    public static String fetchChapterText(String url, String chapterTitle) {
        // An unparsable URL gives null before any network request is made.
        URL parsedUrl;
        try {
            parsedUrl = new URL(url);
        } catch (Exception e) {
            return null;
        }

        String host = parsedUrl.getHost();
        // A host without a content rule may still be a WAP host that maps to a host that has one.
        ReaderConfig.Rule rule = ruleMap.get(host);

        if (rule == null) {
            ReaderConfig.WapRule wapRule = wapRuleMap.get(host);
            if (wapRule != null) {
                String pattern = wapRule.getDestPattern();
                // 47 is '/', so the dest pattern's text before its first slash is the target host;
                // a pattern that starts with a slash is ignored.
                int slashPos = pattern.indexOf(47);
                if (slashPos > 0) {
                    String targetHost = pattern.substring(0, slashPos);
                    rule = ruleMap.get(targetHost);
                    if (rule != null) {
                        try {
                            String path = parsedUrl.getFile();
                            String newPath = path.replaceFirst(wapRule.getPattern(), pattern);
                            if (newPath.length() != 0 && newPath.charAt(0) != '/') {
                                url = parsedUrl.getProtocol() + "://" + newPath;
                            } else {
                                // If the rewrite leaves a path that is empty or starts with '/',
                                // the original URL is kept and generic extraction is used.
                                rule = null;
                            }
                        } catch (Exception e) {
                            // A pattern that throws also falls back to generic extraction on the
                            // original URL.
                            rule = null;
                        }
                    }
                }
            }
        }

        // When a WAP rule applied, this fetches the rewritten URL, and follow-up pages are derived
        // from it too.
        String html = PageFetcher.fetchPage(url);
        if (html == null) {
            return null;
        }

        String text;
        if (rule == null) {
            text = NovelTextExtractor.extractArticle(html, chapterTitle, url);
            // Generic extraction must yield at least 380 characters to count as a chapter, a
            // stricter bar than the 30 characters required from a rule.
            if (text == null || text.length() < 380) {
                return null;
            }
        } else {
            text = NovelTextExtractor.extractByRule(rule, html, chapterTitle);
            if (text == null || text.length() < 30) {
                // If the rule yields fewer than 30 characters, the page is read again generically
                // and the rule is dropped for all follow-up pages as well.
                text = NovelTextExtractor.extractArticle(html, chapterTitle, url);
                if (text == null || text.length() < 380) {
                    return null;
                }
                rule = null;
            }
        }

        // Follow-up pages are derived from the first page's URL and HTML; when no pattern is
        // detected, the first page's text is returned alone.
        PageLinkRule pageRule = buildPageRule(url, html);
        if (pageRule != null) {
            // The template is the first follow-up page. Each later step fetches a page, appends
            // its body and then looks in that page for the next number. A failed fetch drops
            // everything and returns null, while a page with no extractable body ends the chain
            // and returns the text so far.
            String secondUrl = pageRule.template;
            html = PageFetcher.fetchPage(secondUrl);
            if (html == null) {
                return null;
            }
            String extraText = pickChapterBody(html, rule, chapterTitle, secondUrl);
            if (extraText != null) {
                text += extraText;
            } else {
                return text;
            }
            // The next page name is searched in the page just fetched, not in the first page, so
            // each page has to link to its successor.
            secondUrl = pageRule.secondPageUrl(url, html);
            if (secondUrl != null) {
                html = PageFetcher.fetchPage(secondUrl);
                if (html == null) {
                    return null;
                }
                extraText = pickChapterBody(html, rule, chapterTitle, secondUrl);
                if (extraText != null) {
                    text += extraText;
                } else {
                    return text;
                }
                secondUrl = pageRule.thirdPageUrl(url, html);
                if (secondUrl != null) {
                    html = PageFetcher.fetchPage(secondUrl);
                    if (html == null) {
                        return null;
                    }
                    extraText = pickChapterBody(html, rule, chapterTitle, secondUrl);
                    if (extraText != null) {
                        text += extraText;
                    } else {
                        return text;
                    }
                    secondUrl = pageRule.fourthPageUrl(url, html);
                    if (secondUrl != null) {
                        html = PageFetcher.fetchPage(secondUrl);
                        if (html == null) {
                            return null;
                        }
                        extraText = pickChapterBody(html, rule, chapterTitle, secondUrl);
                        if (extraText != null) {
                            text += extraText;
                        } else {
                            return text;
                        }
                        secondUrl = pageRule.fifthPageUrl(url, html);
                        if (secondUrl != null) {
                            html = PageFetcher.fetchPage(secondUrl);
                            if (html == null) {
                                return null;
                            }
                            extraText = pickChapterBody(html, rule, chapterTitle, secondUrl);
                            if (extraText != null) {
                                text += extraText;
                            } else {
                                return text;
                            }
                            secondUrl = pageRule.sixthPageUrl(url, html);
                            if (secondUrl != null) {
                                // The last page goes through extractWithRule, and a failure there
                                // keeps the text already gathered.
                                extraText = extractWithRule(rule, chapterTitle, secondUrl);
                                if (extraText != null) {
                                    text += extraText;
                                }
                            }
                        }
                    }
                }
            }
        }
        return text;
    }

    // Builds a list page rule from a known chapter URL
    public static ReaderConfig.ListRule buildListRule(String host, String chapterUrl) {
        // Searching for '/' from index 10 skips the two slashes after 'http:' or 'https:' and
        // lands on the slash after the host. Returns null when the URL has no such slash.
        int schemeEnd = chapterUrl.indexOf(47, 10);
        if (schemeEnd == -1) {
            return null;
        }
        String listPath = chapterUrl.substring(schemeEnd, chapterUrl.length());
        String pattern = listPath.replaceAll("\\d+", "\\\\d+");
        if (pattern.indexOf("d+") == -1) {
            return null;
        }
        // Only the host and the destination chapter pattern are set. The rule has no chapter
        // regex, so fetchChapterPage falls back to RX_CHAPTER_LINK.
        ReaderConfig.ListRule.Builder b = ReaderConfig.ListRule.newBuilder();
        b.setHost(host);
        b.setDestChapter(pattern);
        return b.build();
    }

    // Finds the URL template for multi-page chapters
    public static PageLinkRule buildPageRule(String contentUrl, String html) {
        // The search starts one character before the end, so a trailing slash belongs to the file
        // name.
        int lastSlash = contentUrl.lastIndexOf(47, contentUrl.length() - 2);
        if (lastSlash == -1) {
            return null;
        }
        String filename = contentUrl.substring(lastSlash + 1, contentUrl.length());
        // Only the last digit of the file name is used, and the text after it becomes the suffix.
        // Example: '1234.html' gives prefix '1234' and suffix '.html', and the page is searched
        // for '1234_2.html', then '1234-2.html', then '1234_1.html'.
        for (int i = filename.length() - 1; i >= 0; i--) {
            if (Character.isDigit(filename.charAt(i))) {
                String numSuffix;
                if (i == filename.length() - 1) {
                    numSuffix = "";
                } else {
                    numSuffix = filename.substring(i + 1, filename.length());
                }
                String prefix = filename.substring(0, i + 1);
                char separator = '_';
                // A '_2' link means the later numbers continue from 3, and a '-2' link switches
                // the separator to '-'. A '_1' link sets patternDetected, makes the '_1' page the
                // template, and the numbers continue from 2.
                String pageSuffix = prefix + "_2" + numSuffix;
                int templateIdx = html.lastIndexOf(pageSuffix);
                boolean patternDetected = false;
                if (templateIdx == -1) {
                    pageSuffix = prefix + "-2" + numSuffix;
                    templateIdx = html.lastIndexOf(pageSuffix);
                    if (templateIdx == -1) {
                        pageSuffix = prefix + "_1" + numSuffix;
                        templateIdx = html.lastIndexOf(pageSuffix);
                        if (templateIdx == -1) {
                            return null;
                        }
                        patternDetected = true;
                    } else {
                        separator = '-';
                    }
                }
                // The found name must sit between a path or attribute delimiter and a closing
                // quote, newline or space, so that it is a whole link target and not part of a
                // longer name.
                char before = html.charAt(templateIdx - 1);
                char after = html.charAt(templateIdx + pageSuffix.length());
                if ((before == '/' || before == '\"' || before == '\'' || before == '\n' || before == ' ' || before == '\u3000' || before == '=') &&
                        (after == '\"' || after == '\'' || after == '\n' || after == ' ' || after == '\u3000')) {
                    int sampleEnd = templateIdx + pageSuffix.length();
                    // The 90 characters after the link must contain 下一, '>2<' or 'var ' for a
                    // numbered chain with prefix and suffix to be recorded.
                    String sample = html.substring(sampleEnd, Math.min(sampleEnd + 90, html.length()));
                    if (sample.indexOf("下一") != -1 || sample.indexOf(">2<") != -1 || sample.indexOf("var ") != -1) {
                        String tmpl = contentUrl.substring(0, lastSlash + 1) + pageSuffix;
                        String ss = prefix + separator;
                        return new PageLinkRule(tmpl, null, ss, numSuffix, lastSlash, patternDetected);
                    }
                    // Otherwise a page marker such as '1/2' gives exactly one follow-up page:
                    // prefix is null, so secondPageUrl returns null.
                    if (containsChapterMarker(html, "1/2") || containsChapterMarker(html, "1 / 2")) {
                        String tmpl = contentUrl.substring(0, lastSlash + 1) + pageSuffix;
                        return new PageLinkRule(tmpl, null, null, null, -1, patternDetected);
                    }
                    // A '1/3' marker gives the template page plus an explicit third page, stored
                    // as fixedNextUrl.
                    if (containsChapterMarker(html, "1/3") || containsChapterMarker(html, "1 / 3")) {
                        String base = contentUrl.substring(0, lastSlash + 1);
                        String p2 = base + pageSuffix;
                        String p3 = base + prefix + separator + "3" + numSuffix;
                        return new PageLinkRule(p2, p3, null, null, -1, patternDetected);
                    }
                }
                // A first-found name that is badly delimited or has no chain hint gives no rule;
                // earlier digits in the file name are not tried.
                return null;
            }
        }
        return null;
    }

    // Checks for a page marker such as "1/2" framed by brackets, spaces or page words
    public static boolean containsChapterMarker(String haystack, String marker) {
        // The search starts at index 1 so the character before a match exists. Example: '(1/2)'
        // and '第1/2页' count, but 'p11/2 ' does not, because '1' comes before the marker.
        int pos = haystack.indexOf(marker, 1);
        while (pos != -1) {
            char before = haystack.charAt(pos - 1);
            char after = haystack.charAt(marker.length() + pos);
            if ((before == '第' || before == '(' || before == '（' || before == '[' || before == '【' || before == ' ' || before == '\u3000') &&
                    (after == '页' || after == ')' || after == '）' || after == ']' || after == '】' || after == '章' || after == ' ' || after == '\u3000')) {
                return true;
            }
            pos = haystack.indexOf(marker, pos + marker.length());
        }
        return false;
    }

    // Converts a relative URL to absolute
    public static String resolveUrl(String baseUrl, String relative) {
        // Empty links, '#' anchors and links starting with 'java', such as javascript: links, give
        // null.
        if (StringUtils.isEmpty(relative)) {
            return null;
        }
        char first = relative.charAt(0);
        if (first == '#' || relative.startsWith("java")) {
            return null;
        }
        // Links that already start with 'http' are returned unchanged, even when baseUrl is empty.
        if (relative.startsWith("http")) {
            return relative;
        }
        if (StringUtils.isEmpty(baseUrl)) {
            return null;
        }
        if (relative.charAt(0) == '/') {
            if (relative.length() == 1) {
                return null;
            } else if (relative.charAt(1) == '/') {
                // 58 is ':'. A colon at index 4 or 5 marks an 'http:' or 'https:' base, whose
                // scheme is put before a '//' link; otherwise the link stays scheme-relative and
                // the final check rejects it.
                int colonIdx = baseUrl.indexOf(58);
                if (colonIdx == 4 || colonIdx == 5) {
                    relative = baseUrl.substring(0, colonIdx + 1) + relative;
                }
            } else {
                // A root-relative link is joined to the base up to its first slash after index 10,
                // which is the end of the origin.
                int slashIdx = baseUrl.indexOf(47, 10);
                if (slashIdx != -1) {
                    relative = baseUrl.substring(0, slashIdx) + relative;
                }
            }
        } else if (relative.charAt(0) == '.' && relative.length() >= 3) {
            if (relative.charAt(1) == '.' && relative.charAt(2) == '/') {
                int dirCount = 0;
                int idx = baseUrl.length() - 1;
                while (idx >= 0) {
                    if (baseUrl.charAt(idx) == '/') {
                        if (dirCount != 0) {
                            break;
                        }
                        dirCount++;
                    }
                    idx--;
                }
                relative = baseUrl.substring(0, idx + 1) + relative.substring(3, relative.length());
            } else if (relative.charAt(1) == '/') {
                // './x' and bare names are joined to the base up to and including its last slash.
                relative = baseUrl.substring(0, baseUrl.lastIndexOf(47) + 1) + relative.substring(2, relative.length());
            } else {
                relative = baseUrl.substring(0, baseUrl.lastIndexOf(47) + 1) + relative;
            }
        } else {
            relative = baseUrl.substring(0, baseUrl.lastIndexOf(47) + 1) + relative;
        }
        // Only results starting with 'http' are returned, so anything that could not be made
        // absolute becomes null.
        if (relative.startsWith("http")) {
            return relative;
        }
        return null;
    }

    public static String stripSiteSuffix(String s) {
        // Text before the first matching run is discarded.
        Matcher m = RX_TITLE_SUFFIX.matcher(s);
        if (m.find()) {
            String first = m.group(1);
            String last = "";
            if (m.end() != s.length()) {
                String remaining = s.substring(m.end());
                // A single leftover character that is not a digit, such as a closing bracket, is
                // dropped.
                if (remaining.length() == 1 && !Character.isDigit(remaining.charAt(0))) {
                    remaining = "";
                } else {
                    int prevLen;
                    // Each pass removes one trailing segment made of a non-CJK character, digits
                    // or CJK characters and one of the listed words, until the length stops
                    // changing. Example: for 'Abc_12W', with W a listed word, 'Abc' is kept and
                    // '_12W' is removed.
                    do {
                        prevLen = remaining.length();
                        remaining = remaining.replaceFirst(
                                "[^\u4e00-\u9fa5][0-9\u4e00-\u9fa5]*(\u5c0f\u8bf4|\u770b\u4e66|\u4e2d\u6587|\u6587\u5b66|\u8bfb\u4e66|\u4e66\u5c4b|\u7ae0\u8282|\u4e0b\u8f7d|\u5f39\u7a97|\u5f39\u6846|\u5217\u8868|\u5220\u8282|\u8be6\u60c5|\u7b80\u4ecb|\u9996\u53d1|\u6388\u6743|\u8f6c\u8f7d|\u5b8c\u7ed3\u7248|[\u7f51\u8bfb\u9601\u8457])[)\uff09\u3011\\]]?$",
                                "");
                    } while (prevLen != remaining.length());
                    last = remaining;
                }
            }
            // If both parts are empty, the input is returned unchanged.
            if (first.length() > 0 || last.length() > 0) {
                s = first + last;
            }
        }
        return s;
    }

    public static String cleanBookTitle(String raw) {
        // Null is returned as null. Otherwise the book-title brackets, '_' and '-' become spaces
        // before cleanText runs, so cleanText may cut a long title at its first such space.
        if (raw == null) {
            return raw;
        }
        String cleaned = raw.replace("《", " ").replace("》", " ");
        cleaned = cleaned.replace("_", " ").replace("-", " ");
        cleaned = cleanText(cleaned);
        // The listed literal phrases are removed anywhere in the result after cleanText has run.
        cleaned = cleaned.replaceAll("最新章节(下载|阅读|列表|目录|免费阅读)?|全文免费阅读|全文阅读|无弹窗广告|无弹窗|无弹框|无广告|独家首发|txt下载|TXT下载|txt全集|作品相关", "");
        return cleaned;
    }

    public static String normalizeTitle(String s) {
        // titleMatches uses this to compare names while ignoring case, spaces and punctuation.
        return RX_NON_ALPHANUMERIC.matcher(s).replaceAll("").toLowerCase(Locale.CHINA);
    }

    // Learns ad text repeated at the start and end of two chapters, then strips it from later chapters
    public static final void clearAdText(DBBookMeta book, Book.ChapterMeta chapterMeta, Book.ChapterContent chapterContent) {
        // Learning phase: chapters whose cidx is '0' or whose text is 600 characters or fewer are
        // ignored. The 600 minimum keeps the 300-character head and tail slices inside the text
        // without overlapping.
        if (!book.isClearAdInit()) {
            if ("0".equals(chapterMeta.cidx) || chapterContent.mContent.length() <= 600) {
                return;
            }
            // Checked again under the lock so that two threads cannot both store the same sample
            // stage.
            clearAdLock.lock();
            try {
                if (!book.isClearAdInit()) {
                    // Until learning ends, ClearAdBegin and ClearAdEnd hold raw samples, each made
                    // of the first 300 plus the last 300 characters of a chapter. The first
                    // qualifying chapter fills ClearAdBegin and the second fills ClearAdEnd.
                    if (StringUtils.isEmpty(book.getClearAdBegin())) {
                        book.setClearAdBegin(chapterContent.mContent.substring(0, 300)
                                + chapterContent.mContent.substring(chapterContent.mContent.length() - 300, chapterContent.mContent.length()));
                    } else if (StringUtils.isEmpty(book.getClearAdEnd())) {
                        book.setClearAdEnd(chapterContent.mContent.substring(0, 300)
                                + chapterContent.mContent.substring(chapterContent.mContent.length() - 300, chapterContent.mContent.length()));
                    } else {
                        String firstSample = book.getClearAdBegin();
                        String secondSample = book.getClearAdEnd();
                        // The third qualifying chapter compares the two samples, heads with heads
                        // and tails with tails, each comparison giving a shared run of 11 to 79
                        // characters or null.
                        String headAd = longestCommonSubstring(firstSample.substring(0, 300).toCharArray(), secondSample.substring(0, 300).toCharArray());
                        String tailAd = longestCommonSubstring(
                                firstSample.substring(firstSample.length() - 300, firstSample.length()).toCharArray(),
                                secondSample.substring(secondSample.length() - 300, secondSample.length()).toCharArray());
                        // Learning ends even when nothing is found. The same fields are then
                        // reused for the learned head and tail ads, where empty means none.
                        book.setClearAdInit(true);
                        book.setClearAdNeed(false);
                        book.setClearAdBegin("");
                        book.setClearAdEnd("");
                        if (!StringUtils.isEmpty(headAd)) {
                            // Searching back from index 2 finds a newline among the first three
                            // characters, and the text up to it is dropped, so the ad starts at
                            // the line break.
                            int newline = headAd.lastIndexOf('\n', 2);
                            if (newline != -1) {
                                headAd = headAd.substring(newline + 1, headAd.length());
                            }
                            // The learned head is kept only if the current chapter also contains
                            // it starting within its first 300 characters; the tail must likewise
                            // start within the last 300.
                            if (chapterContent.mContent.lastIndexOf(headAd, 300) != -1) {
                                book.setClearAdNeed(true);
                                book.setClearAdBegin(headAd);
                            }
                        }
                        if (!StringUtils.isEmpty(tailAd)) {
                            int newline = tailAd.lastIndexOf('\n', 2);
                            if (newline != -1) {
                                tailAd = tailAd.substring(newline + 1, tailAd.length());
                            }
                            if (chapterContent.mContent.indexOf(tailAd, chapterContent.mContent.length() - 300) != -1) {
                                book.setClearAdNeed(true);
                                book.setClearAdEnd(tailAd);
                            }
                        }
                        // The updated meta is stored through BookCacheManager under the book id.
                        BookCacheManager.getInstance().putBookMeta(book.getId(), book);
                    }
                }
            } catch (Exception e) {
            } finally {
                // Any exception during learning is swallowed, and the lock is always released.
                clearAdLock.unlock();
            }
        } else if (book.isClearAdNeed()) {
            // Stripping phase: each learned ad is removed at most once, the head only where it
            // starts at or before index 300 and the tail only where it starts in the last 300
            // characters.
            if (!StringUtils.isEmpty(book.getClearAdBegin())) {
                // lastIndexOf from 300 picks the last occurrence that starts at or before index
                // 300.
                int idx = chapterContent.mContent.lastIndexOf(book.getClearAdBegin(), 300);
                if (idx != -1) {
                    String str4 = chapterContent.mContent.substring(0, idx);
                    chapterContent.mContent = str4 + chapterContent.mContent.substring(
                            (idx + book.getClearAdBegin().length()), chapterContent.mContent.length());
                }
            }
            if (!StringUtils.isEmpty(book.getClearAdEnd())) {
                int maxIdx = chapterContent.mContent.length();
                String endAd = book.getClearAdEnd();
                // indexOf from length minus 300 picks the first occurrence that starts in the
                // final 300 characters; for a short text the negative start searches from 0.
                int idx = chapterContent.mContent.indexOf(endAd, maxIdx - 300);
                if (idx != -1) {
                    String str5 = chapterContent.mContent.substring(0, idx);
                    chapterContent.mContent = str5 + chapterContent.mContent.substring((idx + book.getClearAdEnd().length()), maxIdx);
                }
            }
        }
    }

    /**
     * Decodes four entities, strips simple tags and trims, then applies the rules below. Null is
     * returned as null, and an empty string means the text was rejected.
     */
    public static String cleanText(String s) {
        // Decode common entities, then strip tags
        if (s != null) {
            // '&amp;' is decoded last, so '&amp;lt;' becomes '&lt;' and not '<'.
            s = s.replace("&nbsp;", " ");
            s = s.replace("&lt;", "<");
            s = s.replace("&gt;", ">");
            s = s.replace("&amp;", "&");
            s = RX_HTML_TAGS.matcher(s).replaceAll("").trim();

            if (s.length() != 0) {
                // Remove a leading colon or reject special prefixes
                char first = s.charAt(0);
                if (first == ':' || first == '：') {
                    s = s.substring(1, s.length());
                } else if (first == '测' && s.length() > 1) {
                    if (s.charAt(1) == '试') return "";
                } else if (first == '正' && s.length() > 1) {
                    if (s.charAt(1) == '文') return "";
                } else if (first == 'w' && s.length() > 3) {
                    if (s.charAt(1) == 'w' && s.charAt(2) == 'w' && s.charAt(3) == '.') return "";
                }

                // Cut off at a quote that ends an attribute value
                int qpos = s.indexOf('\"');
                // Only the first double quote is examined. A quote at the very end is dropped, and
                // a quote followed by a space, '/' or '>' cuts off everything from it on.
                if (qpos != -1) {
                    int nextPos = qpos + 1;
                    if (nextPos == s.length()) {
                        s = s.substring(0, s.length() - 1);
                    } else {
                        char c = s.charAt(nextPos);
                        if (c == ' ' || c == '/' || c == '>') {
                            s = s.substring(0, qpos);
                        }
                    }
                }

                s = stripSiteSuffix(s).trim();

                // If string is suspiciously long, cut off at punctuation
                if (s.length() > 16) {
                    // Text over 16 characters is cut at the first full-width comma, then at '。',
                    // then at a space; anything still over 30 characters is rejected. Example: a
                    // 40-character string with a space at index 10 keeps its first 10 characters.
                    int pos = s.indexOf('\uff0c');
                    if (pos != -1) s = s.substring(0, pos);
                    pos = s.indexOf('。');
                    if (pos != -1) s = s.substring(0, pos);
                    pos = s.indexOf(' ');
                    if (pos != -1) s = s.substring(0, pos);

                    if (s.length() > 30) {
                        return "";
                    }
                }
            }
        }
        return s;
    }

    public static String extractLinkTitle(String input) {
        // Returns group 1 of the first RX_LINK_TITLE match in the raw text, or null.
        Matcher m = RX_LINK_TITLE.matcher(input);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Adding 3 skips '<' and a two-character tag name such as 'h1', so the closing-tag search
     * starts past the opening name. Example: '<h1 class=t>Name</h1>' gives 'Name'.
     */
    public static String extractElementText(String haystack, String tag) {
        int start = haystack.indexOf("<" + tag);
        if (start != -1) {
            start += 3;
            int end = haystack.indexOf("</" + tag + ">", start);
            if (end != -1) {
                String inner = haystack.substring(start, end);
                // The text is whatever follows the first '>' inside, so nested tags after it are
                // kept for cleanBookTitle to strip.
                int textStart = inner.indexOf('>');
                if (textStart != -1 && textStart < inner.length()) {
                    return inner.substring(textStart + 1, inner.length());
                }
            }
        }
        return null;
    }

    public static String lastPathSegment(String url) {
        if (url == null) {
            return url;
        }
        int lastSlash = url.lastIndexOf('/', url.length() - 2);
        if (lastSlash == -1) {
            return url;
        }
        return url.substring(lastSlash + 1, url.length());
    }

    public static final void resetClearAd(DBBookMeta book) {
        // Clears all four clear-ad fields, so clearAdText starts collecting samples again with the
        // next qualifying chapter.
        book.setClearAdInit(false);
        book.setClearAdNeed(false);
        book.setClearAdBegin("");
        book.setClearAdEnd("");
    }

    // Same as fetchChapterText, but stops as soon as another source has finished the fetch
    public static String fetchFullChapter(BookRemoteApi.ParallelFetch fetch, String chapterUrl, String chapterTitle) {
        // Follows the same steps and thresholds as fetchChapterText. fetch.finished is read after
        // each network request and extraction; once it is set, the result is null after a fetch,
        // or the text gathered so far after a follow-up extraction.
        URL u;
        try {
            u = new URL(chapterUrl);
        } catch (Exception e) {
            return null;
        }

        String host = u.getHost();
        ReaderConfig.Rule rule = ruleMap.get(host);
        if (rule == null) {
            ReaderConfig.WapRule wapRule = wapRuleMap.get(host);
            if (wapRule != null) {
                String pattern = wapRule.getDestPattern();
                int slashPos = pattern.indexOf(47);
                if (slashPos > 0) {
                    String newHost = pattern.substring(0, slashPos);
                    rule = ruleMap.get(newHost);
                    if (rule != null) {
                        try {
                            String path = u.getFile();
                            String newPath = path.replaceFirst(wapRule.getPattern(), pattern);
                            if (newPath.length() != 0 && newPath.charAt(0) != '/') {
                                chapterUrl = u.getProtocol() + "://" + newPath;
                            } else {
                                rule = null;
                            }
                        } catch (Exception ex) {
                            rule = null;
                        }
                    }
                }
            }
        }

        if (fetch.finished) {
            return null;
        }

        String html = PageFetcher.fetchPage(chapterUrl);
        if (html == null || fetch.finished) {
            return null;
        }

        String text;
        if (rule == null) {
            text = NovelTextExtractor.extractArticle(html, chapterTitle, chapterUrl);
            if (text == null || text.length() < 380) {
                return null;
            }
        } else {
            text = NovelTextExtractor.extractByRule(rule, html, chapterTitle);
            // When the rule's text is short and another source has already finished, the generic
            // fallback is skipped, and the check below then returns null.
            if ((text == null || text.length() < 30) && !fetch.finished) {
                text = NovelTextExtractor.extractArticle(html, chapterTitle, chapterUrl);
                if (text == null || text.length() < 380) {
                    return null;
                }
                rule = null;
            }
        }

        if (fetch.finished) {
            return null;
        }

        PageLinkRule pageRule = buildPageRule(chapterUrl, html);
        if (pageRule != null) {
            String url = pageRule.template;
            html = PageFetcher.fetchPage(url);
            if (html == null || fetch.finished) {
                return null;
            }

            String chunk = pickChapterBody(html, rule, chapterTitle, url);
            if (chunk == null || fetch.finished) {
                return text;
            }
            text += chunk;

            // A missing next page returns right away, with the same result fetchChapterText would
            // give.
            url = pageRule.secondPageUrl(chapterUrl, html);
            if (url == null) {
                return text;
            }

            html = PageFetcher.fetchPage(url);
            if (html == null || fetch.finished) {
                return null;
            }

            chunk = pickChapterBody(html, rule, chapterTitle, url);
            if (chunk == null || fetch.finished) {
                return text;
            }
            text += chunk;

            url = pageRule.thirdPageUrl(chapterUrl, html);
            if (url == null) {
                return text;
            }

            html = PageFetcher.fetchPage(url);
            if (html == null || fetch.finished) {
                return null;
            }

            chunk = pickChapterBody(html, rule, chapterTitle, url);
            if (chunk == null || fetch.finished) {
                return text;
            }
            text += chunk;

            url = pageRule.fourthPageUrl(chapterUrl, html);
            if (url == null) {
                return text;
            }

            html = PageFetcher.fetchPage(url);
            if (html == null || fetch.finished) {
                return null;
            }

            chunk = pickChapterBody(html, rule, chapterTitle, url);
            if (chunk == null || fetch.finished) {
                return text;
            }
            text += chunk;

            url = pageRule.fifthPageUrl(chapterUrl, html);
            if (url != null) {
                html = PageFetcher.fetchPage(url);
                if (html == null || fetch.finished) {
                    return null;
                }
                chunk = pickChapterBody(html, rule, chapterTitle, url);
                if (chunk == null || fetch.finished) {
                    return text;
                }
                text += chunk;
                url = pageRule.sixthPageUrl(chapterUrl, html);
                if (url != null) {
                    chunk = extractWithRule(rule, chapterTitle, url);
                    if (chunk != null) {
                        text += chunk;
                    }
                }
            }
        }

        return text;
    }

    public static String pickChapterBody(String html, ReaderConfig.Rule rule, String bookName, String url) {
        String text;
        // Rule extraction falls back to generic extraction only when it returns null; unlike the
        // first page, short text is accepted. rule is null when the first page needed the
        // fallback, and callers pass the chapter title as bookName.
        if (rule == null) {
            text = NovelTextExtractor.extractArticle(html, bookName, url);
        } else {
            text = NovelTextExtractor.extractByRule(rule, html, bookName);
            if (text == null) {
                text = NovelTextExtractor.extractArticle(html, bookName, url);
            }
        }
        return text;
    }

    public static String extractWithRule(ReaderConfig.Rule rule, String bookName, String url) {
        // Fetches one more page and extracts its body; a failed fetch gives null.
        String html = PageFetcher.fetchPage(url);
        if (html == null) {
            return null;
        }
        return pickChapterBody(html, rule, bookName, url);
    }

    // Parses the cached chapter list page and merges the chapters found into the book
    public static int fetchChapterPage(Book.BookInfo info, String mustUrl, String sid, int curIndex, String limitTitle, String cidx) {
        // Return codes: 0 when chapters were merged or nothing new followed the last known
        // chapter, 1 when no page is cached but a list rule exists, 2 when the URL has no host,
        // and 8 for any other failure. The cached HTML for pageUrl is then evicted unless parsing
        // started after the last known chapter.
        String pageUrl = mustUrl;
        String host = AppUtil.getUrlHost(mustUrl);
        if (host == null) {
            return 2;
        }

        boolean pathFound = false;
        int result = 8;
        try {
            Book.ChapterMeta lastChapter = info.mChapterList.lastChapter();
            ReaderConfig.ListRule listRule = listRuleMap.get(host);
            // Without a configured rule, a rule is built from the last chapter's URL when that
            // chapter is on the same host.
            if (listRule == null && lastChapter != null && host.equals(lastChapter.getHost())) {
                listRule = buildListRule(host, lastChapter.url);
            }

            CacheNodeHTML cache = BookPageLoader.getInstance().getCachedHtml(mustUrl);
            parse:
            {
                // With nothing cached, 1 reports that a rule exists and 8 that none does.
                if (cache == null) {
                    result = listRule != null ? 1 : 8;
                    break parse;
                }
                if (listRule == null) {
                    // Without a rule, the chapter URL stored with the cache entry is used, or the
                    // page is searched for a first-chapter link. A link found through a
                    // table-of-contents page replaces the cached HTML and the base URL with that
                    // page's.
                    if (cache.chapterurl == null) {
                        ResolvedPage resolved = findChapterListLink(cache.data, mustUrl);
                        if (resolved == null) {
                            break parse;
                        }
                        listRule = buildListRule(host, resolved.url);
                        pageUrl = resolved.baseUrl;
                        cache.data = resolved.html;
                    } else {
                        listRule = buildListRule(host, cache.chapterurl);
                    }
                    if (listRule == null) {
                        break parse;
                    }
                }

                String html = cache.data;
                String fromcurl = null;
                boolean addSlash = false;
                // With no cidx, a negative curIndex takes the start URL stored in the cache entry.
                if (StringUtils.isEmpty(cidx)) {
                    if (curIndex < 0) {
                        fromcurl = cache.fromcurl;
                    }
                } else if (lastChapter != null && !StringUtils.isEmpty(lastChapter.cidx) && lastChapter.cidx.equals(cidx)) {
                    // Incremental update: when cidx names the last known chapter and the list
                    // needs no sort, up to six occurrences of that chapter's file name are
                    // searched from the end of the page. The first one that is a whole link target
                    // is used.
                    if (!info.mChapterList.isNeedSort()) {
                        String lastPath = lastPathSegment(lastChapter.url);
                        if (!StringUtils.isEmpty(lastPath)) {
                            int searchPos = html.length();
                            for (int searchCount = 0; searchCount < 6; searchCount++) {
                                searchPos = html.lastIndexOf(lastPath, searchPos - 1);
                                if (searchPos == -1) break;
                                char before = html.charAt(searchPos - 1);
                                char after = html.charAt(searchPos + lastPath.length());
                                if ((before == '/' || before == '\"' || before == '\'' || before == '\n' || before == ' ' || before == '\u3000' || before == '=') &&
                                        (after == '\"' || after == '\'' || after == '\n' || after == ' ' || after == '\u3000')) {
                                    pathFound = true;
                                    // Only the part after the last known chapter is parsed
                                    html = html.substring(searchPos + lastPath.length() + 1, html.length());
                                    break;
                                }
                            }
                        }
                    }
                    // addSlash is set whenever cidx matches the last chapter, even when the file
                    // name was not found.
                    addSlash = true;
                }

                // A full parse keeps only the text between '<body' and '</body>', when they are
                // present.
                if (!pathFound) {
                    int bodyPos = html.indexOf("<body");
                    if (bodyPos >= 0) {
                        html = html.substring(bodyPos + 5, html.length());
                        bodyPos = html.indexOf("</body>");
                        if (bodyPos >= 0) {
                            html = html.substring(0, bodyPos);
                        }
                    }
                }

                // Exclusion rules remove text before links are matched, and after a found position
                // only those marked isexall apply. Regex exclusions go through removeRegexMatches
                // and plain ones through removeOccurrences, each with the rule's count.
                for (ReaderConfig.ListMatchParam p : listRule.getExList()) {
                    if (pathFound && !p.getIsexall()) {
                        continue;
                    }
                    ReaderConfig.MatchParam m = p.getEx();
                    if (m.getIsreg()) {
                        html = NovelTextExtractor.removeRegexMatches(html, m.getMatch(), m.getCount());
                    } else {
                        html = NovelTextExtractor.removeOccurrences(html, m.getMatch(), m.getCount());
                    }
                }
                // Blocks between '<!--' and '-->' are removed before links are matched.
                String listHtml = NovelTextExtractor.removeBlocks(html, "<!--", "-->", 3200);

                Matcher matcher = null;
                // The rule's chapter regex is used only if it matches at least once; otherwise the
                // generic anchor pattern is tried. A page with no anchor at all gives 0 after a
                // found position, and 8 otherwise.
                if (!StringUtils.isEmpty(listRule.getChapter())) {
                    Pattern p = Pattern.compile(listRule.getChapter());
                    Matcher m = p.matcher(listHtml);
                    if (m.find()) {
                        matcher = m;
                    }
                }
                if (matcher == null) {
                    matcher = RX_CHAPTER_LINK.matcher(listHtml);
                    if (!matcher.find()) {
                        result = pathFound ? 0 : 8;
                        break parse;
                    }
                }

                // When the parser reports no filter, nothing is parsed and the result stays 8.
                ChapterListParser maker = new ChapterListParser(curIndex, limitTitle, fromcurl, pathFound, lastChapter, listRule.getDestChapter(), addSlash, info.mChapterList.isNeedSort());
                if (!maker.hasFilter()) {
                    break parse;
                }
                int count = 0;
                String title = null;
                String chapCidx = null;
                do {
                    // The group count decides which group holds the link and which the text. With
                    // three groups, as in RX_CHAPTER_LINK, group 1 or 2 is the quoted or unquoted
                    // href and group 3 is the anchor text. Two groups mean link then text, and
                    // four groups mean two alternative link/text pairs. Here title holds the link
                    // and chapCidx the text.
                    if (matcher.groupCount() == 3) {
                        title = matcher.group(1);
                        chapCidx = matcher.group(3);
                        if (title == null) {
                            title = matcher.group(2);
                        } else if (title.indexOf(13) != -1 || title.indexOf(10) != -1 || title.indexOf(9) != -1) {
                            // Character codes 13, 10 and 9 are CR, LF and tab, removed from a link
                            // that was split across lines.
                            title = title.replace("\r", "").replace("\n", "").replace("\t", "");
                        }
                    } else if (matcher.groupCount() == 2) {
                        title = matcher.group(1);
                        chapCidx = matcher.group(2);
                    } else if (matcher.groupCount() == 4) {
                        title = matcher.group(1);
                        chapCidx = matcher.group(2);
                        if (title == null || chapCidx == null) {
                            title = matcher.group(3);
                            chapCidx = matcher.group(4);
                        }
                    }
                    if (!StringUtils.isEmpty(title) && !StringUtils.isEmpty(chapCidx)) {
                        // Links are made absolute against pageUrl; links that resolveUrl rejects,
                        // or that the parser's filter refuses, are skipped.
                        title = resolveUrl(pageUrl, title.trim());
                        if (title != null && maker.matchesFilter(title)) {
                            maker.addChapter(title, chapCidx);
                        }
                    }
                    // Matching stops after addedCount + addedCount / 10 + 100 anchors. Example:
                    // with 500 chapters added at that point, at most 650 anchors are read, which
                    // bounds the work on pages full of other links.
                    count++;
                } while (matcher.find() && count < maker.addedCount + maker.addedCount / 10 + 100);

                // A false result means nothing new was gathered.
                if (!maker.mergePending()) {
                    result = pathFound ? 0 : 8;
                    break parse;
                }
                Book.BookInfo newInfo = new Book.BookInfo();
                newInfo.mBookMeta = info.mBookMeta;
                // A valid existing meta is reused. Otherwise a meta is parsed from the cached
                // HTML, and if that returns null the code stays 8.
                if (newInfo.mBookMeta != null && newInfo.mBookMeta.isValid()) {
                    maker.fillChapterList(newInfo.mChapterList, pageUrl, sid);
                    maker.updateBookMeta(newInfo.mBookMeta, newInfo.mChapterList, pageUrl, sid, addSlash);
                    info.mergeFromNewest(newInfo);
                    return 0;
                }
                newInfo.mBookMeta = parseBookMeta(listRule, pageUrl, cache.data, null);
                if (newInfo.mBookMeta != null) {
                    maker.fillChapterList(newInfo.mChapterList, pageUrl, sid);
                    maker.updateBookMeta(newInfo.mBookMeta, newInfo.mChapterList, pageUrl, sid, addSlash);
                    info.mergeFromNewest(newInfo);
                    return 0;
                }
            }
        } catch (Exception ex) {
            // Exceptions give 8 and still evict the page, while Errors evict it and are rethrown.
            result = 8;
        } catch (Error err) {
            if (!pathFound) {
                BookPageLoader.getInstance().evictHtml(pageUrl);
            }
            throw err;
        }
        // The page stays cached only when parsing started after the last known chapter.
        if (!pathFound) {
            BookPageLoader.getInstance().evictHtml(pageUrl);
        }
        return result;
    }

    // Finds the link to the first chapter, following a table-of-contents link if needed
    public static ResolvedPage findChapterListLink(String html, String url) {
        // A first-chapter link on this page is preferred. If there is none, one table-of-contents
        // link is followed and that page is searched instead.
        Matcher m = RX_CHAPTER_NAME.matcher(html);
        if (!m.find()) {
            m = RX_TOC_LINK.matcher(html);
            if (!m.find()) {
                return null;
            } else {
                String tocUrl = resolveUrl(url, m.group(1));
                // A link back to the same URL is not followed, so the page just searched is not
                // fetched again.
                if (tocUrl == null || tocUrl.equals(url)) {
                    return null;
                }
                String tocHtml = PageFetcher.fetchPage(tocUrl);
                if (StringUtils.isEmpty(tocHtml)) {
                    return null;
                }
                m = RX_CHAPTER_NAME.matcher(tocHtml);
                if (!m.find()) {
                    return null;
                }
                url = tocUrl;
                html = tocHtml;
            }
        }
        // Group 1 is a quoted href and group 2 an unquoted one.
        String link = m.group(1);
        if (link == null) {
            link = m.group(2);
        } else if (link.indexOf(13) != -1 || link.indexOf(10) != -1 || link.indexOf(9) != -1) {
            link = link.replace("\r", "").replace("\n", "").replace("\t", "");
        }
        String chapterUrl = resolveUrl(url, link);
        if (chapterUrl == null) {
            return null;
        }
        return new ResolvedPage(chapterUrl, url, html);
    }

    // Builds the chapter list URL for a page URL using the host's list rule
    public static BookUrlMatch buildListUrl(String url, String title, boolean flag) {
        // url is the lookup key, tried in listRuleMap and then listRuleMapExtra. title is the
        // string the id patterns are matched against, and its scheme may be reused.
        if (url == null) {
            return null;
        }
        ReaderConfig.ListRule rule = listRuleMap.get(url);
        Pattern p;
        if (rule == null) {
            rule = listRuleMapExtra.get(url);
            if (rule == null) {
                return null;
            }
        }
        boolean isChapterUrl = false;
        title = title.trim();
        String idStr = null;
        try {
            boolean endsWithDigit = Character.isDigit(title.charAt(title.length() - 1));
            for (ReaderConfig.Pattern pat : rule.getPatternsList()) {
                String idreg = pat.getIdreg();
                p = Pattern.compile(idreg);
                Matcher m = p.matcher(title);
                if (m.find()) {
                    isChapterUrl = pat.getIschapter();
                    idStr = m.group(1);
                    break;
                } else if (endsWithDigit && (idreg.charAt(idreg.length() - 2) == '/' || idreg.charAt(idreg.length() - 1) == '/')) {
                    m = p.matcher(title + "/");
                    if (m.find()) {
                        isChapterUrl = pat.getIschapter();
                        idStr = m.group(1);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A bad regex or an empty title leaves no id, so the result is null.
            idStr = null;
        }

        if (StringUtils.isEmpty(idStr)) {
            return null;
        }
        String dest = rule.getDest();
        if (StringUtils.isEmpty(dest)) {
            return null;
        }
        // After {id} is replaced, each remaining {expression} has 'id' replaced by the id and is
        // evaluated by AppUtil.evaluateExpression, whose integer result replaces the braces. A '}'
        // that comes before its '{', a failed expression or a leftover '}' gives null.
        String result = dest.replace("{id}", idStr);
        int startPos = 0;
        // Evaluates each {expression} that uses the id
        while (true) {
            startPos = result.indexOf('{');
            if (startPos == -1) {
                break;
            }
            int endPos = result.indexOf('}');
            if (endPos < startPos) {
                result = null;
                break;
            }
            String expr = result.substring(startPos + 1, endPos).replace("id", idStr);
            Integer val = AppUtil.evaluateExpression(expr);
            if (val == null) {
                result = null;
                break;
            }
            String before = result.substring(0, startPos);
            String after = result.substring(endPos + 1, result.length());
            result = before + String.valueOf(val) + after;
        }

        if (result == null) {
            return null;
        } else if (result.indexOf('}') != -1) {
            return null;
        }

        if (!result.startsWith("http")) {
            if (!result.startsWith("/")) {
                return null;
            }
            if (rule.getForceHttp()) {
                result = "http://" + rule.getHost() + result;
            } else {
                int colonIdx = title.indexOf(':');
                if (colonIdx == 4 || colonIdx == 5) {
                    result = title.substring(0, colonIdx + 1) + "//" + rule.getHost() + result;
                } else {
                    result = "http://" + rule.getHost() + result;
                }
            }
        }

        // chapterUrl carries the input back only when the matching pattern marks chapter URLs and
        // flag is set.
        return new BookUrlMatch(rule, result, (isChapterUrl && flag) ? title : null, idStr);
    }

    public static int findChapterIndex(ArrayList<Book.ChapterMeta> list, int start, String title) {
        // Normalizes the wanted title through ChapterNumbers. If that works, list titles are
        // normalized too before comparing; otherwise raw titles are compared.
        if (StringUtils.isEmpty(title)) {
            return -1;
        }
        String normalized = ChapterNumbers.normalize(title);
        return findChapterIndex(list, start, normalized != null ? normalized : title, normalized != null);
    }

    // Searches outwards from start, five entries at a time in each direction, for a chapter with the title
    public static int findChapterIndex(ArrayList<Book.ChapterMeta> list, int start, String title, boolean normalize) {
        if (StringUtils.isEmpty(title)) {
            return -1;
        }
        int size = list.size();
        if (size == 0) {
            return -1;
        }
        // start is clamped to the list bounds.
        if (start < 0) {
            start = 0;
        } else if (start >= size) {
            start = size - 1;
        }
        int forward = start + 1;
        // The budget limits the number of comparisons to about min(size / 2 + 100, 2100). Each
        // round checks up to five entries going back from start, start included, and up to five
        // going forward from start + 1. Example: size 1000 and start 400 give a budget of 600,
        // comparing 400 to 396, then 401 to 405, then 395 to 391, and so on.
        int budget = Math.min(size / 2 + 100, 2100);
        while ((start >= 0 || forward < size) && budget >= 0) {
            int steps = 0;
            for (; start >= 0 && steps < 5; start--, steps++) {
                budget--;
                String chapterTitle = list.get(start).title;
                if (normalize) {
                    chapterTitle = ChapterNumbers.normalize(chapterTitle);
                }
                if (title.equals(chapterTitle)) {
                    String cidx = list.get(start).cidx;
                    if (cidx != null && cidx.length() != 0) {
                        // The first matching title returns its cidx as an int, or -1 if that entry
                        // has no cidx; with duplicate titles, whichever is reached first in this
                        // outward order wins.
                        return Integer.valueOf(cidx);
                    }
                    return -1;
                }
            }
            int forwardSteps = 0;
            for (; forward < size && forwardSteps < 5; forward++, forwardSteps++) {
                budget--;
                String chapterTitle = list.get(forward).title;
                if (normalize) {
                    chapterTitle = ChapterNumbers.normalize(chapterTitle);
                }
                if (title.equals(chapterTitle)) {
                    String cidx = list.get(forward).cidx;
                    if (cidx != null && cidx.length() != 0) {
                        return Integer.valueOf(cidx);
                    }
                    return -1;
                }
            }
        }
        return -1;
    }

    // Checks whether a page title names the given book
    public static boolean titleMatches(String normalizedName, String bookName, String pageTitle) {
        // Exact equality wins at once; otherwise a name is derived from the page title through
        // extractBookName and cleanBookTitle.
        if (pageTitle.length() == bookName.length() && pageTitle.equals(bookName)) {
            return true;
        }
        String cleaned = cleanBookTitle(extractBookName(pageTitle));
        if (cleaned == null) {
            return false;
        }
        // normalizedName is compared as given, and the derived name is normalized with
        // normalizeTitle first, so callers pass an already normalized name.
        if (normalizedName.equals(normalizeTitle(cleaned))) {
            return true;
        }
        // The derived name is also accepted when it starts with bookName followed by one of the
        // listed opening brackets, so a bracketed note after the title does not prevent a match.
        if (cleaned.length() > bookName.length() && cleaned.startsWith(bookName)) {
            char next = cleaned.charAt(bookName.length());
            if (next == '\uff08' || next == '(' || next == '\u3010' || next == '<' || next == '[') {
                return true;
            }
        }
        return false;
    }

    // Reads the quoted value after the given attribute key within one tag
    public static String extractMetaContent(String html, String key, int maxLength) {
        // Only the first occurrence of key is read, and the closing '>' must lie within maxLength
        // characters of it. Example: '<meta property="og:novel:author" content="X Y"/>' with key
        // 'og:novel:author' takes the text after the first '=' and returns 'X Y'.
        int keyPos = html.indexOf(key);
        if (keyPos != -1) {
            int tagEnd = html.indexOf('>', key.length() + keyPos);
            if (tagEnd != -1 && tagEnd - keyPos < maxLength) {
                String attrs = html.substring(keyPos + key.length(), tagEnd);
                int eq = attrs.indexOf('=');
                if (eq != -1) {
                    return NovelTextExtractor.substringBetween(attrs.substring(eq, attrs.length()), "\"", "\"");
                }
            }
        }
        return null;
    }

    // Looks for the author name in a book page
    public static String extractAuthor(String html) {
        // Form blocks are removed first. The loop goes on only while tries is at most 1, and the
        // skips inside it also count as tries.
        String text = NovelTextExtractor.removeBlocks(html, "<form", "/form>", 3);
        Matcher matcher = RX_AUTHOR_MATCH.matcher(text);
        for (int tries = 0; matcher.find() && tries <= 1; tries++) {
            int start = matcher.start();
            String author = matcher.group(1);
            if (!StringUtils.isEmpty(author)) {
                // When the match comes after one of the listed characters, the next match is used
                // instead. If that one also comes after a listed character, the match after it is
                // taken without a further check.
                char before = text.charAt(start - 1);
                // Skip mentions such as search hints and take the next match instead
                if (before == '\u548c' || before == '\u6216' || before == '\u4e0e' || before == '\u641c'
                        || before == '\u7d22' || before == '\u5165' || before == '\u8005' || before == '\u8bf7'
                        || before == '\u95e8') {
                    tries++;
                    if (matcher.find()) {
                        start = matcher.start();
                        char nextBefore = text.charAt(start - 1);
                        String next;
                        if (nextBefore != '\u548c' && nextBefore != '\u6216' && nextBefore != '\u4e0e' && nextBefore != '\u641c'
                                && nextBefore != '\u7d22' && nextBefore != '\u5165' && nextBefore != '\u8005'
                                && nextBefore != '\u8bf7' && nextBefore != '\u95e8') {
                            next = matcher.group(1);
                            if (next != null) {
                                author = next;
                            }
                        } else {
                            tries++;
                            if (matcher.find()) {
                                start = matcher.start();
                                next = matcher.group(1);
                                if (next != null) {
                                    author = next;
                                }
                            }
                        }
                    }
                }
                // If the captured text contains a tag, the name is the text before it, cut by
                // RX_WORD_BOUNDARY at the first listed delimiter. A leading listed character is
                // then removed and &nbsp; becomes a space.
                int tagPos = author.indexOf('<');
                if (tagPos != -1) {
                    String head = author.substring(0, tagPos);
                    Matcher headMatcher = RX_WORD_BOUNDARY.matcher(head);
                    if (headMatcher.find()) {
                        String found = headMatcher.group(1);
                        String name = (found.charAt(0) == '\u662f' ? found.substring(1, found.length()) : found)
                                .replace("&nbsp;", " ").trim();
                        // When the name is longer than two characters and its second character is
                        // not a space, only its first whitespace-separated word is kept. One
                        // trailing listed character, or a listed three-character ending, is then
                        // stripped.
                        if (name.length() > 2 && name.charAt(1) != ' ' && name.charAt(1) != '\u3000'
                                && name.charAt(1) != '\u00a0') {
                            name = name.split("[\\s\u3000\u00a0]+")[0];
                        }
                        if (name.length() == 0) {
                            return null;
                        }
                        char last = name.charAt(name.length() - 1);
                        if (last == '\u8457') {
                            return name.substring(0, name.length() - 1);
                        }
                        return last == '\u96c6' && name.length() > 2 && name.charAt(name.length() - 2) == '\u54c1'
                                && name.charAt(name.length() - 3) == '\u4f5c' ? name.substring(0, name.length() - 3) : name;
                    }
                }
                // Otherwise the first '<a href' opening tag is removed so a linked name keeps its
                // text. Tags, a cut-off tag and entities then become spaces, and the first word of
                // up to 16 letters, digits or CJK characters is taken.
                int linkPos = author.indexOf("<a href");
                if (linkPos != -1) {
                    int linkEnd = author.indexOf('>', linkPos + 7);
                    if (linkEnd != -1) {
                        author = author.substring(0, linkPos) + author.substring(linkEnd + 1, author.length());
                    }
                }
                String picked = "";
                String plain = RX_HTML_ENTITY.matcher(
                        RX_HTML_TAG.matcher(RX_UNCLOSED_TAG.matcher(author).replaceFirst("")).replaceAll(" "))
                        .replaceAll(" ");
                Matcher wordMatcher = RX_WORD.matcher(plain);
                if (wordMatcher.find()) {
                    String word = wordMatcher.group(1);
                    if (word.indexOf("\u6240\u5199") != -1) {
                        word = word.substring(0, word.indexOf("\u6240\u5199"));
                    } else if (word.indexOf("\u5199\u7684") != -1) {
                        word = word.substring(0, word.indexOf("\u5199\u7684"));
                    }
                    // When one of the listed words occurs in the 12 characters before the match,
                    // the word is kept only up to another listed word and is otherwise left empty.
                    if (start > 12 && text.substring(start - 12, start).indexOf("\u7248\u6743") != -1) {
                        if (word.indexOf("\u6240\u6709") != -1) {
                            picked = word.substring(0, word.indexOf("\u6240\u6709"));
                        }
                    } else {
                        picked = word;
                    }
                    String trimmed = picked.trim();
                    if (trimmed.length() > 0) {
                        char last = trimmed.charAt(trimmed.length() - 1);
                        if (last != '\u8457') {
                            if (last == '\u96c6' && trimmed.length() > 2 && trimmed.charAt(trimmed.length() - 2) == '\u54c1'
                                    && trimmed.charAt(trimmed.length() - 3) == '\u4f5c') {
                                // A word that is nothing but the three-character ending moves on
                                // to the next match.
                                if (trimmed.length() <= 3) {
                                    continue;
                                }
                                trimmed = trimmed.substring(0, trimmed.length() - 3);
                            }
                            return trimmed;
                        }
                        // A trailing listed character is removed when something is left before it.
                        if (trimmed.length() > 1) {
                            return trimmed.substring(0, trimmed.length() - 1);
                        }
                    }
                }
            }
        }
        // Fallback: an author meta tag that starts at or before index 1560 and has its '>' within
        // 80 characters; 17 is the length of 'meta name="author'. Values containing
        // RX_AUTHOR_CONTEXT words are refused.
        int metaPos = text.lastIndexOf("meta name=\"author", 1560);
        if (metaPos != -1) {
            int valueStart = metaPos + 17;
            int tagEnd = text.indexOf('>', valueStart);
            if (tagEnd != -1 && tagEnd - metaPos < 80) {
                String attrs = text.substring(valueStart, tagEnd);
                int eq = attrs.indexOf('=');
                if (eq != -1) {
                    String value = NovelTextExtractor.substringBetween(attrs.substring(eq, attrs.length()), "\"", "\"");
                    if (!StringUtils.isEmpty(value) && !RX_AUTHOR_CONTEXT.matcher(value).find()) {
                        return value;
                    }
                }
            }
        }
        return null;
    }

    // Resolves the cover URL either from a URL template with {id} or from a regex over the page
    public static String extractCover(String baseUrl, String coverRule, String bookId, String html) {
        // A rule starting with '/' or 'http' is a URL template filled from bookId; any other rule
        // is a regex whose group 1 is the cover.
        char first = coverRule.charAt(0);
        String cover = null;
        if (first == '/' || coverRule.charAt(0) == 'h' && coverRule.charAt(1) == 't' && coverRule.charAt(2) == 't' && coverRule.charAt(3) == 'p') {
            if (StringUtils.isEmpty(bookId)) {
                return null;
            }
            // Example: '/cover/{id}.jpg' with id '77' becomes '/cover/77.jpg' and is resolved
            // against baseUrl. Other {expression} parts are evaluated as in buildListUrl, and a
            // failed one gives null.
            String result = coverRule.replace("{id}", bookId);
            while (true) {
                int startPos = result.indexOf('{');
                if (startPos == -1) {
                    break;
                }
                int endPos = result.indexOf('}');
                if (endPos >= startPos) {
                    Integer val = AppUtil.evaluateExpression(result.substring(startPos + 1, endPos).replace("id", bookId));
                    if (val != null) {
                        String before = result.substring(0, startPos);
                        String after = result.substring(endPos + 1, result.length());
                        result = before + String.valueOf(val) + after;
                        continue;
                    }
                }
                result = null;
                break;
            }
            if (result == null) {
                return null;
            }
            if (result.indexOf('}') != -1) {
                return null;
            }
            return resolveUrl(baseUrl, result);
        }
        try {
            Matcher matcher = Pattern.compile(coverRule).matcher(html);
            if (matcher.find()) {
                cover = matcher.group(1);
                // An empty capture gives null. A capture containing one of the listed placeholder
                // words gives an empty string, which parseBookMeta keeps as 'no cover' instead of
                // trying other sources.
                if (cover.length() == 0) {
                    return null;
                }
                cover = cover.indexOf("nocover") == -1 && cover.indexOf("nopic") == -1 && cover.indexOf("noimg") == -1
                        && cover.indexOf("notcover") == -1 && cover.indexOf("notpic") == -1 && cover.indexOf("notimg") == -1
                        && cover.indexOf("error") == -1 && cover.indexOf("default") == -1 ? resolveUrl(baseUrl, cover) : "";
            }
        } catch (Exception e) {
        }
        // A regex error leaves cover null, so parseBookMeta tries its fallbacks.
        return cover;
    }

    // Builds the book meta (name, author, cover) from a book page
    public static DBBookMeta parseBookMeta(ReaderConfig.ListRule rule, String siteUrl, String html, String bookId) {
        // Name, author and cover each go through a chain of sources, and the first non-empty one
        // wins. A missing name, or an id of 0, gives null.
        if (html == null) {
            return null;
        }
        String name;
        // Name sources in order: the rule's regex, the og:novel:book_name meta, the page title
        // through extractBookName, the first h1, h2 or h3, text between the listed book-title
        // brackets, and finally RX_LINK_TITLE.
        if (rule != null && !StringUtils.isEmpty(rule.getName())) {
            try {
                Matcher matcher = Pattern.compile(rule.getName()).matcher(html);
                if (matcher.find()) {
                    name = cleanBookTitle(matcher.group(1));
                } else {
                    name = null;
                }
            } catch (Exception e) {
                name = null;
            }
        } else {
            name = null;
        }
        if (StringUtils.isEmpty(name)) {
            name = cleanBookTitle(extractMetaContent(html, "og:novel:book_name", 80));
            if (StringUtils.isEmpty(name)) {
                // The title is read from '<title>', then from a loose '<title' to 'title>' span
                // with angle brackets and slashes removed, then from upper-case tags.
                String pageTitle = NovelTextExtractor.substringBetween(html, "<title>", "</title>");
                if (pageTitle == null) {
                    String looseTitle = NovelTextExtractor.substringBetween(html, "<title", "title>");
                    if (looseTitle == null) {
                        pageTitle = NovelTextExtractor.substringBetween(html, "<TITLE>", "</TITLE>");
                    } else {
                        pageTitle = looseTitle.replace(">", "").replace("<", "").replace("/", "");
                    }
                }
                name = cleanBookTitle(extractBookName(pageTitle));
                if (StringUtils.isEmpty(name)) {
                    name = cleanBookTitle(extractElementText(html, "h1"));
                    if (StringUtils.isEmpty(name)) {
                        name = cleanBookTitle(extractElementText(html, "h2"));
                        if (StringUtils.isEmpty(name)) {
                            name = cleanBookTitle(extractElementText(html, "h3"));
                            if (StringUtils.isEmpty(name)) {
                                name = cleanBookTitle(NovelTextExtractor.substringBetween(html, "\u300a", "\u300b"));
                                if (StringUtils.isEmpty(name)) {
                                    name = cleanBookTitle(extractLinkTitle(html));
                                    if (StringUtils.isEmpty(name)) {
                                        return null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        String author;
        // Author sources in order: the rule's regex, the og:novel:author meta, extractAuthor, and
        // the CJK run that ends within the 12 characters before the first listed character.
        if (rule != null && !StringUtils.isEmpty(rule.getAuthor())) {
            try {
                Matcher matcher = Pattern.compile(rule.getAuthor()).matcher(html);
                if (matcher.find()) {
                    author = cleanText(matcher.group(1));
                } else {
                    author = null;
                }
            } catch (Exception e) {
                author = null;
            }
        } else {
            author = null;
        }
        if (StringUtils.isEmpty(author)) {
            author = cleanText(extractMetaContent(html, "og:novel:author", 80));
            if (StringUtils.isEmpty(author)) {
                author = cleanText(extractAuthor(html));
                if (StringUtils.isEmpty(author)) {
                    // Take the Chinese word just before the first "\u8457"
                    int markPos = html.indexOf('\u8457');
                    if (markPos != -1 && markPos > 12) {
                        Matcher matcher = Pattern.compile("([\u4e00-\u9fa5]+)[^\u4e00-\u9fa5]*$")
                                .matcher(html.substring(markPos - 12, markPos));
                        if (matcher.find()) {
                            author = matcher.group(1);
                        }
                    }
                }
            }
        }
        String cover;
        // Cover sources: the rule through extractCover, then og:image, then an img src containing
        // bookId. Null from one source means the next is tried, while an empty string stops the
        // chain.
        if (rule != null && !StringUtils.isEmpty(rule.getCover())) {
            cover = extractCover(siteUrl, rule.getCover(), bookId, html);
        } else {
            cover = null;
        }
        if (cover == null) {
            cover = resolveUrl(siteUrl, extractMetaContent(html, "og:image", 120));
            if (cover == null) {
                if (bookId != null && bookId.length() > 1) {
                    // A two-character id must come after a character that is not a letter or
                    // digit, so it does not match inside a longer number. Longer ids are quoted
                    // and may sit anywhere within 120 characters of either end of the src.
                    String idPattern = bookId.length() == 2 ? "[^a-zA-Z0-9]" + Pattern.quote(bookId) : Pattern.quote(bookId);
                    try {
                        Matcher matcher = Pattern.compile("<img[^<>]+?src=\"([^\"]{0,120}?" + idPattern + "[^\"]{0,120}?)\"")
                                .matcher(html);
                        if (matcher.find()) {
                            cover = resolveUrl(siteUrl, matcher.group(1));
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (cover.indexOf("nocover") != -1 || cover.indexOf("nopic") != -1 || cover.indexOf("noimg") != -1
                    || cover.indexOf("notcover") != -1 || cover.indexOf("notpic") != -1 || cover.indexOf("notimg") != -1
                    || cover.indexOf("error") != -1 || cover.indexOf("default") != -1) {
                cover = "";
            }
        }
        // The author is cut from the name only when it appears there and no occurrence is bounded
        // on both sides by the string ends or CJK characters. Example: 'Moon/Bob' with author
        // 'Bob' becomes 'Moon/', and then 'Moon' once the listed bracket forms, '/' and a trailing
        // listed character are removed. A name equal to the author is kept.
        if (author == null) {
            author = "";
        } else if (author.length() > 0 && name.indexOf(author) != -1 && name.length() != author.length()
                && !Pattern.compile("(^|[\u4e00-\u9fa5])" + Pattern.quote(author) + "($|[\u4e00-\u9fa5])").matcher(name).find()) {
            name = name.replace(author, "")
                    .replaceAll("\\(\\s*\u5b8c?\\)|\uff08\\s*\u5b8c?\uff09|\\[\\s*\u5b8c?\\]|\u3010\\s*\u5b8c?\u3011|\u4f5c\u8005|/|\u8457$",
                            "");
        }
        if (cover == null) {
            cover = "";
        }
        // The id depends only on the cleaned name and author, so the same name and author found on
        // another site give the same id.
        long id = computeBookHash(name, author);
        if (id == 0L) {
            return null;
        }
        DBBookMeta meta = new DBBookMeta();
        // The id string is paired with the tag 'ME', and siteUrl is stored as both sid and site
        // name.
        meta.setId(String.valueOf(id), "ME");
        meta.setSid(siteUrl);
        meta.setName(name);
        meta.setAuthor(author);
        meta.setCover(cover);
        meta.setSiteName(siteUrl);
        meta.setFromWeb(true);
        return meta;
    }

    // Describes how the follow-up pages of a multi-page chapter are named
    public static class PageLinkRule {
        /**
         * URL of the first follow-up page, fetched before any numbered lookup.
         */
        public String template;
        /**
         * Explicit second follow-up page for '1/3' markers; when set, secondPageUrl returns it
         * without checking the page.
         */
        public String fixedNextUrl;
        /**
         * File name up to its last digit plus the separator, or null when only the template page
         * is known.
         */
        public String prefix;
        /**
         * Text after the page number, such as '.html'.
         */
        public String suffix;
        /**
         * Index of the slash before the file name in the chapter URL; built URLs keep everything
         * up to and including it.
         */
        public int slashIndex;
        /**
         * True when the template is page 1, so every requested number is one lower.
         */
        public boolean patternDetected;

        public PageLinkRule(String template, String fixedNextUrl, String prefix, String suffix, int slashIndex, boolean patternDetected) {
            this.template = template;
            this.fixedNextUrl = fixedNextUrl;
            this.prefix = prefix;
            this.suffix = suffix;
            this.slashIndex = slashIndex;
            this.patternDetected = patternDetected;
        }

        public String secondPageUrl(String url, String html) {
            // Example: with prefix '1234_', suffix '.html' and patternDetected false, this looks
            // in the given HTML for '1234_3.html'.
            String next = fixedNextUrl;
            if (next != null) {
                return next;
            }
            if (prefix == null) {
                return null;
            }
            return pageUrl(url, html, patternDetected ? '2' : '3');
        }

        public String thirdPageUrl(String url, String html) {
            return pageUrl(url, html, patternDetected ? '3' : '4');
        }

        public String fourthPageUrl(String url, String html) {
            return pageUrl(url, html, patternDetected ? '4' : '5');
        }

        public String fifthPageUrl(String url, String html) {
            return pageUrl(url, html, patternDetected ? '5' : '6');
        }

        public String sixthPageUrl(String url, String html) {
            return pageUrl(url, html, patternDetected ? '6' : '7');
        }

        // Returns the page URL only if the page html links to it
        public String pageUrl(String url, String html, char number) {
            String pageName = prefix + number + suffix;
            int pos = html.lastIndexOf(pageName);
            if (pos == -1) {
                return null;
            }
            char before = html.charAt(pos - 1);
            char after = html.charAt(pos + pageName.length());
            if (before != '/' && before != '"' && before != '\'' && before != '\n' && before != ' '
                    && before != '\u3000' && before != '='
                    || after != '"' && after != '\'' && after != '\n' && after != ' ' && after != '\u3000') {
                return null;
            }
            return url.substring(0, slashIndex + 1) + prefix + number + suffix;
        }
    }

    public static final class ResolvedPage {
        /**
         * Link to the first chapter, already absolute.
         */
        public String url;
        /**
         * Page where the link was found, which may be a table-of-contents page.
         */
        public String baseUrl;
        /**
         * HTML of that page; fetchChapterPage stores it back into the cache entry.
         */
        public String html;

        public ResolvedPage(String url, String baseUrl, String html) {
            this.url = url;
            this.baseUrl = baseUrl;
            this.html = html;
        }
    }

    public static final class BookUrlMatch {
        /**
         * List rule whose pattern produced the match.
         */
        public ReaderConfig.ListRule rule;
        /**
         * Built list URL, which starts with 'http' in every returned match.
         */
        public String url;
        /**
         * The matched input string when it is a chapter URL and flag was set; otherwise null.
         */
        public String chapterUrl;
        /**
         * Id captured by the matching pattern.
         */
        public String id;

        public BookUrlMatch(ReaderConfig.ListRule rule, String url, String chapterUrl, String id) {
            this.rule = rule;
            this.url = url;
            this.chapterUrl = chapterUrl;
            this.id = id;
        }
    }
}
