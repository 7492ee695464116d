/*
 * Gathers chapter links scraped from a book's listing page and turns them into a Book.ChapterList,
 * finding which entry is the chapter being read. It can reorder the links by the numeric id in
 * their URLs. The constructor picks a locating mode from the last chapter, the reading URL, a
 * start index and title, or none of these. addChapter fills an insertion-ordered pending map of up
 * to 25 links, then the chapters list. mergePending must run before fillChapterList so the pending
 * links end up at the front. updateBookMeta afterwards copies the last chapter into the book's
 * metadata.
 */
package app.util;

import com.zalratec.modal.Book;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBReadRecord;

import app.selmerex.BookPageParser;
import app.download.BookshelfManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Collects chapter links of a book page and locates the reading chapter among them. */

@SuppressWarnings("WeakerAccess")
public class ChapterListParser {
    /** Patterns for numeric ids in chapter URLs and for first-chapter titles. */

    public static final Pattern urlNumberPattern = Pattern.compile("(\\d+)[^\\d]*$");
    /**
     * Matches any run of digits; it is used to find the id that follows a longer number during the
     * deep search.
     */
    public static final Pattern digitsPattern = Pattern.compile("(\\d+)");

    /**
     * Matches a first-chapter marker in a title: 第 followed by 一 or 1 and then 章, 节 or 回; a
     * leading 1 not followed by another digit; or a title ending in 阅读1. Zeros and spaces may come
     * before the one.
     */
    public static final Pattern firstChapterPattern = Pattern.compile("第[0\\s]*[一1]\\s*[章节回]|^[0\\s]*1[^\\d]|阅读[0\\s]*1$");
    /**
     * Captures the last run of digits that is followed only by non-digits up to the end of the
     * text.
     */
    public static final Pattern trailingNumberPattern = Pattern.compile("(\\d+)[^\\d]*$");

    public boolean onlyNewest = false;
    public boolean sortByOrder = false;
    public boolean cidxBased = false;  // just append new chapter titles to the last cidx

    /** How the reading chapter is located:
     * 1: by URL id, 2: by index and title, 3: by first-chapter title pattern, 4: by cidx and title */
    public int mode = 0;
    public int startIndex = -1;
    public String startTitle = null;
    public UrlKey urlPattern = null;
    /**
     * The cidx given to the first chapter in the built list. It is only non-zero in onlyNewest
     * mode, where numbering continues after the last known chapter.
     */
    public int nextCidx = 0;

    /** Optional filter pattern */
    public Pattern filterPattern = null;

    /** Pending chapters not yet merged, and the collected chapter list.*/
    public LinkedHashMap<String, ChapterEntry> pending = null;
    /**
     * Receives links once pending is full or absent, and receives the pending links in front of
     * them when merged.
     */
    public ArrayList<ChapterEntry> chapters = null;

    /**
     * Counts every accepted link, including ones that replace a pending link with the same URL.
     */
    public int addedCount = 0;
    
    /**
     * In onlyNewest mode no pending map is created and mode stays 0, so no reading chapter is
     * located. lastChapter must then be non-null with a numeric cidx, and the same holds when
     * cidxBased is set. Mode is chosen in order: cidxBased first, then a non-empty url, then a
     * positive startIndex with a title, else the title pattern.
     */
    public ChapterListParser(int startIndex, String startTitle, String url, boolean onlyNewest, Book.ChapterMeta lastChapter, String filterRegex, boolean cidxBased, boolean sortByOrder) {
        this.onlyNewest = onlyNewest;
        this.sortByOrder = sortByOrder;
        this.cidxBased = cidxBased;
        if (onlyNewest) {
            nextCidx = Integer.valueOf(lastChapter.cidx) + 1;
        } else {
            if (cidxBased) {
                this.startIndex = Integer.valueOf(lastChapter.cidx);
                this.startTitle = lastChapter.title;
                mode = 4;
            } else if (!StringUtils.isEmpty(url)) {
                urlPattern = buildUrlPattern(url);
                mode = 1;
            } else if (startIndex > 0 && startTitle != null) {
                this.startIndex = startIndex;
                this.startTitle = startTitle;
                mode = 2;
            } else {
                mode = 3;
            }
            pending = new LinkedHashMap<>();
        }

        if (!StringUtils.isEmpty(filterRegex)) {
            filterPattern = Pattern.compile(filterRegex);
        }

        chapters = new ArrayList<>();
    }

    public static long parseUrlNumber(String path) {
        int start = path.indexOf('/', 10);
        if (start == -1) {
            return -1;
        }

        Matcher matcher = trailingNumberPattern.matcher(path.substring(start, path.length()));
        if (matcher.find()) {
            String string = matcher.group(1);
            if (string == null || string.length() > 18) {
                return -1;  // over Long range
            }
            return Long.valueOf(string);
        }

        return -1;
    }

    public boolean hasFilter() {
        return filterPattern != null;
    }

    /**
     * Walks back over at most the last 25 collected chapters and drops from pending any URL found
     * there. The walk stops after five misses. The remaining pending links are inserted at the
     * front in insertion order, and pending becomes null, so a later call only reports. Returns
     * whether any chapter exists.
     */
    public boolean mergePending() {
        if (pending != null) {
            if (chapters.size() > 0) {
                // Drop pending entries already near the end of the list; stop after several misses
                int dup = 0; // entries not found in pending
                for (int i = chapters.size()-1; i >= Math.max(0, chapters.size() - 25); --i) {
                    ChapterEntry ce = chapters.get(i);
                    if (pending.containsKey(ce.url)) {
                        pending.remove(ce.url);
                    } else {
                        dup += 1;
                        if (dup > 4) break;
                    }
                }
            }
            chapters.addAll(0, pending.values());
            pending = null;
        }

        return chapters.size() == 0 ? false : true;
    }


    public UrlKey buildUrlPattern(String url) {
        int slashIdx = url.indexOf("://");
        if (slashIdx == -1) {
            return null;
        }
        slashIdx += 3;
        slashIdx = url.indexOf("/", slashIdx);     // the first slash after the host
        if (slashIdx == -1) {
            return null;
        }

        String filename = url.substring(slashIdx, url.length());
        Matcher matcher = urlNumberPattern.matcher(filename);

        // A single-digit id is ambiguous: look further back for a longer number
        if (matcher.find()) {
            String last = matcher.group(1);
            if (StringUtils.isEmpty(last)) {
                return null;
            }
            // atEnd is true only when the digits are the last characters of the path.
            UrlKey urlPattern = new UrlKey(last, matcher.end(1) == filename.length());
            if (urlPattern.key.length() == 1) {
                String maybe2 = null; // a longer number before the last one
                
                int i;
                for (i = 0; i < 10; i++) {
                    matcher = urlNumberPattern.matcher(filename.substring(0, matcher.start(1)));
                    if (matcher.find()) {
                        maybe2 = matcher.group(1);
                        if (maybe2 != null && maybe2.length() > 1) {
                            break;
                        } else {
                            maybe2 = null;
                        }
                    } else {
                        // A null matcher marks that no longer number exists, so the single-digit
                        // key is returned.
                        matcher = null;
                        break;
                    }
                }
                // SHALLOW SEARCH
                if (matcher != null && maybe2 != null) {
                    // If another digit run comes before the longer number, the longer number
                    // becomes the key. Example: /b/12/34/5 gives key 34.
                    if (urlNumberPattern.matcher(filename.substring(0, matcher.start(1))).find()) {
                        return new UrlKey(maybe2, false);
                    }

                    // i is 0 when the longer number sits directly before the single digit, as in
                    // /book/1234/5.html, and the single-digit key is kept.
                    if (i < 1) {
                        return urlPattern;
                    }

                    // DEEP SEARCH: take the number following the longer one
                    matcher = digitsPattern.matcher(filename).region(matcher.end(1), filename.length());
                    if (matcher.find()) {
                        String deep = matcher.group(1);
                        if (!StringUtils.isEmpty(deep)) {
                            urlPattern = new UrlKey(deep, false);
                        }
                    }
                }
            }

            return urlPattern;
        }

        return null;
    }

    public boolean matchesFilter(String sth) {
        if (filterPattern.matcher(sth).find()) {
            return true;
        }
        return false;
    }

    /** Adds a chapter link, skipping empty or overlong titles */
    public void addChapter(String href, String title) {
        // Tags are replaced with spaces before trimming, so a title made only of markup counts as
        // empty and is skipped.
        if (title.indexOf("<") != -1) {
            title = title.replaceAll("<[\\s\\S]*?>", " ");
        }
        title = title.trim();
        if (title.length() <= 0) {
            return;
        }
        if (title.length() > 45) {
            return;
        }

        // The first 25 distinct links go to pending, keyed by URL. A repeated URL is removed and
        // put again, so it moves to the latest position with the new title. Once pending holds 25,
        // or when it is null in onlyNewest mode, links are appended to chapters with no duplicate
        // check.
        if (pending == null || pending.size() >= 25) {
            chapters.add(new ChapterEntry(href, title));
        } else {
            if (pending.containsKey(href)) {
                pending.remove(href);
            }
            pending.put(href, new ChapterEntry(href, title));
        }

        addedCount += 1;
    }

    /** Hash of the URL path after the host part */
    public final int urlHash(String url) {
        // Hashes from the first slash at or after index 10, so the same path under a different
        // host hashes the same. Without such a slash the whole URL is hashed.
        int start = url.indexOf('/', 10);
        if (start == -1) {
            return url.hashCode();
        }

        return url.substring(start, url.length()).hashCode();
    }

    /**
     * Returns the first chapter whose URL holds the key as a whole number, not bordered by other
     * digits. With atEnd the URL must also end with the key. Returns -1 when nothing matches or
     * there is no key.
     */
    public int findUrlIndex(ArrayList<Book.ChapterMeta> chapters ) {
        if (urlPattern != null && urlPattern.key != null) {
            if (urlPattern.atEnd) {
                for (int i = 0; i < chapters.size(); i++) {
                    String chn = chapters.get(i).url;
                    if (chn != null && chn.endsWith(urlPattern.key)) {
                        // the key must not be part of a longer number
                        if (!Character.isDigit(chn.charAt(chn.length()-urlPattern.key.length()-1))) {
                            return i;
                        }
                    }
                }
            } else {
                for (int i = 0; i < chapters.size(); i++) {
                    String chn = chapters.get(i).url;
                    if (chn != null) {
                        int idx = chn.indexOf(urlPattern.key);

                        if (idx != -1) {
                            if (!Character.isDigit(chn.charAt(idx-1)) && (idx+urlPattern.key.length() == chn.length() || !Character.isDigit(chn.charAt(idx+urlPattern.key.length())))) {
                                return i;
                            }
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Checks at most limit titles for a first-chapter marker. A marker on the very first title
     * also returns -1, the same as no match, so only a later position is reported.
     */
    public int findChapterIndex(ArrayList<Book.ChapterMeta> chapters, int limit) {
        for (int i = 0; i < chapters.size() && i < limit; ++i) {
            if (firstChapterPattern.matcher(chapters.get(i).title).find()) {
                if (i == 0) {
                    return -1;
                }
                return i;
            }
        }

        return -1;
    }

    /**
     * Unless onlyNewest is set or fewer than 10 chapters exist, first decides whether to reorder
     * by URL id. It then drops trailing duplicate URLs, builds ChapterMeta entries numbered from
     * nextCidx, and locates the reading chapter according to mode.
     */
    public void fillChapterList(Book.ChapterList cl, String sid, String source) {
        int chn1 = -1;
        boolean sorted = false;
        if (!onlyNewest && chapters.size() >= 10) {
            boolean needSort = false;
            if (!cidxBased) {
                // Sort by url id when the ids go backwards and the titles do not keep increasing
                int start = Math.min(35, chapters.size());
                // The check covers a window of up to five ids ending before position 35. With 40
                // chapters, start becomes 35, i is 30 and start then 33, so ids at positions 30 to
                // 34 are compared pairwise.
                int i = start - 5;
                start = start - 2;
                long prev = parseUrlNumber(chapters.get(i).url);
                if (prev != -1) {
                    for (int k = i; k <= start; ++k) {
                        long next = parseUrlNumber(chapters.get(k+1).url);
                        // An id that cannot be parsed, or two equal ids, ends the check with no
                        // sort.
                        if (next == -1 || prev == next) {
                            break;
                        }
                        // A falling id starts a title check from position i, not k. If the parsed
                        // title numbers rise at every step through position start+1, j ends at
                        // start+1 and no sort is done. A title parsing to -1, or a repeated or
                        // falling number, leaves i short of that, and sorting is chosen.
                        if (prev > next) {
                            int t1 = ChapterNumbers.parseIndex(chapters.get(i).title);
                            if (t1 != -1) {
                                int j = i; for (; j <= start; ++j) {
                                    int t2 = ChapterNumbers.parseIndex(chapters.get(j+1).title);
                                    if (t2 == -1 || t1 == t2 || t1 > t2) {
                                        break;
                                    }
                                    t1 = t2;
                                }
                                i = j;
                            }
                            needSort = i != start+1;
                            break;
                        }
                        prev = next;
                    }
                }
            } else {
                needSort = sortByOrder;
            }

            if (needSort) {
                // Reorder with url id
                for (int k = 0; k < chapters.size(); k++) {
                    ChapterEntry ce = chapters.get(k);
                    // Entries whose URL has no id get sortKey -1 and move to the front.
                    // Collections.sort is stable, so equal ids keep their collected order.
                    ce.sortKey = parseUrlNumber(ce.url);
                }
                Collections.sort(chapters);

                // remove duplicated chapters at the end
                int k = chapters.size()-1;
                int limit = Math.max(0, chapters.size() - 40);
                // After sorting, equal URLs sit side by side. The last 40 entries at most are
                // checked in steps of two, removing the later copy of each matching pair and
                // stopping at the first pair that differs.
                for (; k > limit; k -= 2) {
                    if (chapters.get(k).url.equals(chapters.get(k-1).url)) {
                        chapters.remove(k);
                    } else {
                        break;
                    }
                }
                sorted = true;
            }
        }

        if (!sorted) {
            // Without a sort, only the last three neighbouring pairs are compared, removing
            // trailing repeats of the same URL.
            int i = chapters.size()-1;
            int limit = Math.max(0, chapters.size() - 4);
            for (; i > limit; --i) {
                if (chapters.get(i).url.equals(chapters.get(i-1).url)) {
                    chapters.remove(i);
                } else {
                    break;
                }
            }
        }

        // Each chapter id is the path hash plus the hash of sid, added as long values, so the same
        // path gets different ids under different sids.
        long booksig = sid.hashCode();
        cl.mChapters.clear();
        for (int i = 0; i < chapters.size(); ++i) {
            ChapterEntry ce = chapters.get(i);
            Book.ChapterMeta c = new Book.ChapterMeta();
            c.cidx = String.valueOf(nextCidx + i);
            c.title = ce.title;
            c.url = ce.url;
            c.id = String.valueOf(urlHash(c.url) + booksig);
            cl.mChapters.add(c);
            cl.chapterListMemSizePlus(c); // be memory aware
        }

        if (mode == 1) {
            chn1 = findUrlIndex(cl.mChapters);
        } else if (mode == 2) {
            chn1 = BookPageParser.findChapterIndex(cl.mChapters, startIndex, startTitle);
        } else if (mode == 3) {
            chn1 = findChapterIndex(cl.mChapters, 25);
        } else if (mode == 4) {
            // When a source is given and the last chapter is found, the list is cut to the
            // chapters after it and renumbered from startIndex+1, and onlyNewest is set. Example:
            // with startIndex 120 found at position 118, entries from position 119 get cidx 121,
            // 122 and so on. chn1 still holds the position in the uncut list.
            int idx = BookPageParser.findChapterIndex(cl.mChapters, startIndex, startTitle, false);
            if (!StringUtils.isEmpty(source) && idx != -1) {
                onlyNewest = true;
                // keep only the chapters after the located one
                ArrayList<Book.ChapterMeta> newl = cl.mChapters;
                cl.mChapters = new ArrayList<Book.ChapterMeta>();
                for (int i = idx+1, k = startIndex+1; i < newl.size(); ++i, ++k) {
                    Book.ChapterMeta nc = newl.get(i);
                    nc.cidx = String.valueOf(k);
                    cl.mChapters.add(nc);
                }
            }
            chn1 = idx;
        }

        // chn1 stays -1 when mode is 0 or no chapter was located.
        cl.setReadingChn(chn1);
        cl.setOnlyNewest(onlyNewest);
        cl.setNeedSort(sorted);
        cl.setLastChapterIndex(cl.lastChapterCidx());
        cl.setLastChapterURLId("");
    }

    /**
     * Acts only when the list has a last chapter. It stamps the site update time in seconds and
     * sets the site chapter count to one past the last cidx. With an empty source, sid becomes the
     * book's sid and, unless same is set, is also added as a source; otherwise source becomes the
     * sid. The bookshelf record, if any, gets the same timestamp.
     */
    public void updateBookMeta(DBBookMeta bookMeta, Book.ChapterList cl, String sid, String source, boolean same) {
        Book.ChapterMeta lc = cl.lastChapter();
        if (lc != null) {
            int nowTs = (int) (System.currentTimeMillis()/1000);
            bookMeta.setSiteUpdatetime(nowTs);
            bookMeta.setSiteChn(Integer.valueOf(lc.cidx) + 1);
            bookMeta.setSiteLastChapter(lc.title);
            if (StringUtils.isEmpty(source)) {
                bookMeta.setSid(sid);
                if (!same) {
                    bookMeta.addSource(sid);
                }
            } else {
                bookMeta.setSid(source);
            }

            DBReadRecord rec = BookshelfManager.getInstance().findRecord(bookMeta.getId(), bookMeta.getSrcInfo());
            if (rec != null) {
                rec.updateUpdateTimestamp(nowTs);
            }
        }
    }

    /**
     * sortKey is only filled in when reordering by URL id. compareTo orders ascending by comparing
     * rather than subtracting, so large long keys cannot overflow the result.
     */
    public class ChapterEntry implements Comparable<ChapterEntry> {
        public String url;
        public String title;
        public long sortKey;

        public ChapterEntry(String url, String title) {
            this.url = url;
            this.title = title;
        }

        @Override
        public int compareTo(ChapterEntry o) {
            return sortKey > o.sortKey ? 1 : (sortKey == o.sortKey ? 0 : -1);
        }
    }

    /**
     * key is the digit text to look for in chapter URLs, and atEnd requires the URL to end with
     * it.
     */
    public class UrlKey {
        public String key;
        public boolean atEnd;
        public UrlKey(String key, boolean atEnd) {
            this.key = key;
            this.atEnd = atEnd;
        }
    }
}
