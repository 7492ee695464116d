/*
 * Adapts the SearchResultSource web search to the change-source dialog. SearchSession filters out
 * hits the dialog already lists, and reload wraps each item it applies in a SearchResult row. The
 * other session methods forward to the task's own.
 */
package app.selmerex;

import android.os.Handler;

import app.common.bookfetch.SearchResultSource;

import java.util.ArrayList;
import java.util.List;

/**
 * 全网搜索 for the change-source dialog: the web search of SearchResultSource run on a book name.
 */
public class SearchHelper {

    public static class SearchResult {
        public String title;
        public String info;
        public String jumpUrl;
        /** match.url becomes the new source id; null when the site has no list rule. */
        public BookPageParser.BookUrlMatch match;

        public SearchResult(SearchResultSource.Item item) {
            this.title = item.title;
            this.info = item.desc;
            this.jumpUrl = item.url;
            this.match = item.match;
        }
    }

    /**
     * Pages through the hits for bookName. sources holds the source ids the dialog already lists,
     * and hits that lead to one of them are left out. Messages as in SearchResultSource; the
     * rows reach results only through reload() on the UI thread.
     */
    public static class SearchSession extends SearchResultSource.Task {
        public String bookName;
        public List<String> sources = new ArrayList<String>();
        public List<SearchResult> results = new ArrayList<SearchResult>();

        public SearchSession(String bookName, Handler handler) {
            super(bookName, handler);
            this.bookName = bookName;
        }

        @Override
        public boolean accept(SearchResultSource.Item item) {
            // Hits without a match are always kept. A hit is dropped when match.url is already in
            // sources; for example, with "x" listed, a hit whose match.url is "x" is left out.
            // sources is read on each call, so ids added later affect only hits checked
            // afterwards.
            return item.match == null || !sources.contains(item.match.url);
        }

        public void loadNext() {
            tryLoadNext();
        }

        public void reload() {
            applyPending();
        }

        @Override
        public void applyPending() {
            // The size is taken before super runs, so only the items appended from that index
            // onward become new rows. Rows already in results are never rebuilt or removed.
            int from = items.size();
            super.applyPending();
            for (int i = from; i < items.size(); i++) {
                results.add(new SearchResult(items.get(i)));
            }
        }

        public void cancel() {
            release();
        }

        public boolean isDone() {
            return !hasMore();
        }
    }
}
