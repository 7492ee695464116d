/*
 * Fetches web search pages and hands them to a list a few rows at a time. fetchPage builds the url
 * from WEB_SEARCH_URL, takes the page text from CacheLoader's memory cache or from the network,
 * and parses it into hits. Task holds the paging state of one query. tryLoadNext starts an
 * AsyncTask that reads pages from page+1 onward, leaves the new rows in pending and posts a
 * message code to the handler in onPostExecute. The UI thread then calls applyPending to move the
 * rows into items, and release stops any later message.
 */
package app.common.bookfetch;

import android.os.AsyncTask;
import android.os.Handler;

import com.zalratec.modal.CacheNode;

import org.json.JSONArray;
import org.json.JSONObject;

import app.common2.AppUtil;
import app.config.UrlManager;
import app.download.CacheLoader;
import app.log.LogHelper;
import app.network.HttpUtils;
import app.selmerex.BookPageParser;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 全网搜索. Pages through the web search at UrlManager key WEB_SEARCH_URL, formatted with the
 * url-encoded keyword and the page number (the first page is 1), whose answer is
 * {data:[{title,desc,url}]}; a page without hits ends the search. A hit whose site has a list
 * rule carries the match that turns its page into a book (BookPageLoader).
 * <p>
 * The outcome of every page goes to the handler: 101 nothing found at all, 102 network error, 103
 * new rows or the end of the list. New rows wait in pending until applyPending (UI thread) moves
 * them into items, because the adapters read items directly.
 */
public class SearchResultSource {
    public static final String TAG = SearchResultSource.class.getName();

    public static final int MSG_EMPTY = 101;
    public static final int MSG_ERROR = 102;
    public static final int MSG_RESULT = 103;

    /** Pages are kept in CacheLoader's memory cache for five minutes, like suggestions. */
    public static final int CACHE_EXPIRE = 300;

    /** At most this many pages are read in one load when every hit of a page is filtered out. */
    public static final int MAX_SKIPPED_PAGES = 5;

    public static class Item {
        public String title;
        public String desc;
        public String url;
        public boolean clicked = false;
        /** null when the site has no list rule, so the page can not be converted. */
        public BookPageParser.BookUrlMatch match;
    }

    /**
     * One page of hits, or null on a network or format error. forceLoad skips the cached page.
     */
    public static List<Item> fetchPage(String query, int page, boolean forceLoad) {
        String url = UrlManager.getInstance().formatUrl("WEB_SEARCH_URL", StringUtils.encodeUrl(query), page);
        if (url == null) {
            return null;
        }
        CacheLoader loader = CacheLoader.getInstance();
        String content = null;
        // With forceLoad the cache is not read at all, so the page always comes from the network;
        // an expired node also leads to a network read.
        CacheNode node = forceLoad ? null : loader.cache.get(url);
        if (node != null && !node.isExpired(CACHE_EXPIRE)) {
            content = node.data;
        } else {
            content = HttpUtils.fetchTextOrNull(url);
            // A null from the network is reported as an error (null), not as an empty page,
            // because an empty page would end the search.
            if (content == null) {
                return null;
            }
        }

        // An answer without a data array yields an empty list, which Task reads as the end of the
        // results.
        List<Item> items = new ArrayList<Item>();
        try {
            JSONArray data = new JSONObject(content).optJSONArray("data");
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.optJSONObject(i);
                    // Entries that are not objects and hits without a url are skipped, so a page
                    // can parse to fewer items than its data array holds; if every entry is
                    // skipped, the page counts as empty.
                    if (obj == null) {
                        continue;
                    }
                    String link = obj.optString("url");
                    if (StringUtils.isEmpty(link)) {
                        continue;
                    }
                    Item item = new Item();
                    item.title = obj.optString("title");
                    item.desc = obj.optString("desc");
                    item.url = link;
                    item.match = BookPageParser.buildListUrl(AppUtil.getUrlHost(link), link, true);
                    items.add(item);
                }
            }
        } catch (Exception e) {
            // Any parse failure, including text that is not JSON, removes the url's entry from the
            // cache and returns null, so the caller sees an error rather than the end of the
            // results.
            LogHelper.error(TAG, "web search parse fail:" + e.getMessage());
            loader.removeCache(url);
            return null;
        }
        // The text is stored only after it parsed, and it is stored again even when it came from
        // the cache.
        loader.cache.put(url, new CacheNode(content));
        return items;
    }

    /**
     * The paging state of one query. Subclasses fill query (it may be set after construction),
     * may look at the first page's keyword in loadBooks and may drop hits in accept.
     */
    public static abstract class Task {
        public String query;
        public Handler handler;
        /** Rows moved into items so far; the offset of the next rows. */
        public int count = 0;
        public List<Item> items = new ArrayList<Item>();
        public List<Item> pending = new ArrayList<Item>();
        /** Pages read so far. */
        public int page = 0;
        /**
         * True from tryLoadNext until onPostExecute, onCancelled or release; it keeps two loads
         * from running at once.
         */
        public boolean loading = false;
        public boolean forceLoad = false;
        public boolean finished = false;
        /**
         * Set by release and never cleared, so a released Task starts no load and drops late
         * results.
         */
        public boolean released = false;
        public AsyncTask<Object, Object, Integer> worker = null;

        public Task(String query, Handler handler) {
            this.query = query;
            this.handler = handler;
        }

        /**
         * Runs off the UI thread before the first page is read.
         */
        public void loadBooks() {
        }

        /**
         * Whether a hit is kept; every hit by default.
         */
        public boolean accept(Item item) {
            return true;
        }

        public boolean hasMore() {
            return !finished;
        }

        /**
         * Starts reading the next page unless one is in flight, the query is empty or no page is
         * left; returns whether it started.
         */
        public boolean tryLoadNext() {
            if (loading || released || !hasMore() || StringUtils.isEmpty(query)) {
                return false;
            }
            loading = true;
            final String keyword = query;
            // Example: after pages 1 and 2 were read, page is 2, so this load tries pages 3 to 7
            // at most.
            final int firstPage = page + 1;
            worker = new AsyncTask<Object, Object, Integer>() {
                public List<Item> rows = new ArrayList<Item>();
                public int lastPage = firstPage;
                public boolean end = false;

                @Override
                public Integer doInBackground(Object... params) {
                    // loadBooks runs only in the load that starts at page 1, before that page is
                    // fetched.
                    if (firstPage == 1) {
                        loadBooks();
                    }
                    // A page whose hits are all dropped is followed by the next one, so a load
                    // that found anything never shows as empty.
                    for (int p = firstPage; p < firstPage + MAX_SKIPPED_PAGES; p++) {
                        if (isCancelled()) {
                            // A cancel between pages returns null, and onPostExecute ignores null.
                            return null;
                        }
                        List<Item> hits = fetchPage(keyword, p, forceLoad);
                        if (hits == null) {
                            // A failed page ends the load at once and the rows kept from earlier
                            // pages of this load are dropped; page does not move, so the next call
                            // starts again at firstPage.
                            return MSG_ERROR;
                        }
                        lastPage = p;
                        if (hits.isEmpty()) {
                            end = true;
                            break;
                        }
                        for (Item item : hits) {
                            if (accept(item)) {
                                rows.add(item);
                            }
                        }
                        // The load stops at the first page that kept a hit. Example: pages 3 and 4
                        // all dropped and page 5 with kept rows leave lastPage at 5.
                        if (!rows.isEmpty()) {
                            break;
                        }
                    }
                    // MSG_EMPTY is sent only when this load kept nothing and no rows were shown or
                    // pending before. Otherwise MSG_RESULT is sent, possibly with no new rows when
                    // all MAX_SKIPPED_PAGES pages were filtered out; finished then stays false and
                    // the next load goes on after those pages.
                    return rows.isEmpty() && count == 0 && pending.isEmpty() ? MSG_EMPTY : MSG_RESULT;
                }

                @Override
                public void onPostExecute(Integer what) {
                    loading = false;
                    // what is null after a cancel; a released Task changes no state and sends
                    // nothing.
                    if (released || what == null) {
                        return;
                    }
                    // Only a load without an error moves page and sets finished, so after an error
                    // the same pages are read again.
                    if (what != MSG_ERROR) {
                        page = lastPage;
                        finished = end;
                        pending.addAll(rows);
                    }
                    if (handler != null) {
                        handler.sendEmptyMessage(what);
                    }
                }

                @Override
                public void onCancelled() {
                    loading = false;
                }
            };
            AppUtil.executeParallel(worker);
            return true;
        }

        /**
         * Moves the rows read so far into items; UI thread only.
         */
        public void applyPending() {
            if (pending.isEmpty()) {
                return;
            }
            // Rows move here on the UI thread only, which keeps items unchanged while an adapter
            // reads it.
            items.addAll(pending);
            count += pending.size();
            pending.clear();
        }

        /**
         * Stops the page in flight; no message is sent after this.
         */
        public void release() {
            // released is set before the cancel, so an onPostExecute that still runs returns
            // early.
            released = true;
            AppUtil.cancelTask(worker);
            loading = false;
        }
    }
}
