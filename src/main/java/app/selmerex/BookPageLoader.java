/*
 * Keeps one shared loader that fetches book pages through PageFetcher, holds their HTML in a
 * memory cache keyed by URL, and turns pages into DBBookMeta via BookPageParser. getCachedHtml
 * serves synchronous callers. loadBookMeta runs the same fetch on an AsyncTask and reports to a
 * LoadListener on the main thread. The loadingIds set is locked on itself and keeps two tasks from
 * fetching the same URL at once.
 */
package app.selmerex;

import android.os.AsyncTask;

import com.zalratec.modal.CacheNodeHTML;
import com.zalratec.modal.DBBookMeta;

import app.cache.MemoryCache;
import app.common2.AppUtil;
import app.log.LogHelper;
import app.util.StringUtils;

import java.util.HashSet;

/**
 * Loads book pages, caches their HTML and parses book metadata from them.
 */
public class BookPageLoader {

    public static final String logTag = "d.d.i.c";

    /**
     * sizeOf weighs each entry by the length of its HTML text rather than counting it as one.
     */
    public MemoryCache<String, CacheNodeHTML> htmlCache = new MemoryCache<String, CacheNodeHTML>(8, 1) {
        @Override
        public int sizeOf(CacheNodeHTML value) {
            return value.data.length();
        }
    };
    /**
     * URLs whose fetch is in progress; it is read and changed only inside synchronized(loadingIds)
     * blocks in this class.
     */
    public HashSet<String> loadingIds = new HashSet<>();
    public static BookPageLoader instance;

    /**
     * Lazily creates the shared instance on the first call and returns the same object afterwards.
     */
    public static BookPageLoader getInstance() {
        if (instance == null) {
            instance = new BookPageLoader();
        }
        return instance;
    }

    /**
     * Returns a cached entry that isExpired(7200) does not reject; otherwise it fetches the page
     * again and replaces the entry. An empty or failed fetch returns null and leaves any stale
     * entry in the cache.
     */
    public CacheNodeHTML getCachedHtml(String url) {
        CacheNodeHTML cacheNode = (CacheNodeHTML) htmlCache.get(url);
        if (cacheNode != null && !cacheNode.isExpired(7200)) {
            return cacheNode;
        }
        String html = PageFetcher.fetchPage(url);
        if (StringUtils.isEmpty((CharSequence) html)) {
            return null;
        }
        CacheNodeHTML cacheNode2 = new CacheNodeHTML(html, null, null);
        htmlCache.put(url, cacheNode2);
        return cacheNode2;
    }

    /**
     * Starts the task at once and returns it so the caller can cancel it; match is mutated when it
     * has no rule.
     */
    public AsyncTask<Object, Object, DBBookMeta> loadBookMeta(LoadListener listener, BookPageParser.BookUrlMatch match) {
        AsyncTask<Object, Object, DBBookMeta> task = new AsyncTask<Object, Object, DBBookMeta>() {
            // Error code passed to onLoadError: it stays 2 when a fresh cached page parses to
            // null, 100 when another task holds the URL, 1 for an empty page, 8 when no
            // chapter-list link or metadata is found, 4 on an exception and 7 on cancel.
            public int resultCode = 2;

            public DBBookMeta doInBackground(Object... args) {
                CacheNodeHTML cacheNodeHTML = (CacheNodeHTML) htmlCache.get(match.url);
                // Cache hits use the looser 86400 threshold and skip both the network and the
                // in-progress set.
                if (cacheNodeHTML != null && !cacheNodeHTML.isExpired(86400)) {
                    return BookPageParser.parseBookMeta(match.rule, match.url, cacheNodeHTML.data, match.id);
                }
                // Check and claim happen under one lock, so only one task fetches a given URL; a
                // second caller returns null with code 100 instead of waiting.
                synchronized (loadingIds) {
                    if (loadingIds.contains(match.url)) {
                        LogHelper.debug(logTag, "already call:" + match.url);
                        this.resultCode = 100;
                        return null;
                    }
                    loadingIds.add(match.url);
                }
                DBBookMeta result = null;
                String claimedUrl = match.url;
                try {
                    String pageHtml = PageFetcher.fetchPage(match.url);
                    if (StringUtils.isEmpty((CharSequence) pageHtml)) {
                        this.resultCode = 1;
                    } else {
                        String nextUrl = null;
                        // Without a rule, the page is first resolved to its chapter-list page, and
                        // match.url is replaced by that page's base URL, so the cache key is the new
                        // URL; finally still releases the originally claimed URL.
                        if (match.rule == null) {
                            BookPageParser.ResolvedPage resolved = BookPageParser.findChapterListLink(pageHtml, match.url);
                            if (resolved == null) {
                                this.resultCode = 8;
                                // Returning from inside the try still runs the finally block, so
                                // the claim is released here too.
                                return null;
                            }
                            nextUrl = resolved.url;
                            match.url = resolved.baseUrl;
                            pageHtml = resolved.html;
                        }
                        result = BookPageParser.parseBookMeta(match.rule, match.url, pageHtml, match.id);
                        if (result == null) {
                            this.resultCode = 8;
                        } else {
                            // Only successful parses are cached, together with the chapter URL and
                            // the resolved next URL, so a failed page is fetched again next time.
                            htmlCache.put(match.url, new CacheNodeHTML(pageHtml, match.chapterUrl, nextUrl));
                        }
                    }
                } catch (Exception e) {
                    this.resultCode = 4;
                    LogHelper.error(logTag, e.getMessage());
                } finally {
                    synchronized (loadingIds) {
                        loadingIds.remove(claimedUrl);
                    }
                }
                return result;
            }

            // Runs on the main thread; a null result is reported as an error with whichever code
            // was set above.
            public void onPostExecute(DBBookMeta bookMeta) {
                if (bookMeta == null) {
                    listener.onLoadError(this.resultCode);
                } else {
                    listener.onLoadSuccess(bookMeta);
                }
            }

            // AsyncTask calls this instead of onPostExecute after a cancel, so it is the
            // listener's only callback in that case; it also drops the URL from the in-progress
            // set.
            public void onCancelled() {
                synchronized (loadingIds) {
                    loadingIds.remove(match.url);
                }
                this.resultCode = 7;
                listener.onLoadError(this.resultCode);
            }
        };
        AppUtil.executeParallel(task);
        return task;
    }

    /**
     * Drops the cached page so the next getCachedHtml or loadBookMeta call fetches it again.
     */
    public void evictHtml(String url) {
        if (htmlCache != null) {
            htmlCache.remove(url);
        }
    }

    public interface LoadListener {
        void onLoadError(int code);
        void onLoadSuccess(DBBookMeta book);
    }
}
