/*
 * Starts remote book searches on a background task and throttles repeats. startSearch and
 * runLocalSearch share the static lastKeyword, lastType and lastTime, so a call to either one can
 * throttle the other. startSearch also keeps one task in searchTask and hands the previous one to
 * AppUtil.cancelTask before starting the next. For the first page of type 0, the task also
 * searches bookshelf records and reports the first match.
 */
package app.download;

import android.os.AsyncTask;

import app.selmerex.BookSourceRouter;
import app.common2.AppUtil;
import app.common2.TimeUtil;
import com.zalratec.activity.SearchResultFragment;
import com.zalratec.modal.Book;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for issuing search requests.
 */
public class SearchController {
    /**
     * Structure holding the results of one search.
     */
    public static class SearchResult {
        public BookshelfManager.ShelfEntry firstChapter = null;
        public boolean hasMore = false;
        /**
         * The search results.
         */
        public ArrayList<Book.BookMeta> results = new ArrayList<Book.BookMeta>();
        /**
         * Flag to signal if the search is completed;
         */
        public boolean complete = false;
    }

    public static interface SearchCallback {
        void onSuccess(List<Book.BookMeta> data, boolean isEnd, int errCode, BookshelfManager.ShelfEntry firstChapter, boolean hasMore);
        void onFailure(int errCode);
    }

    public static SearchTask searchTask = null;
    /* type of the last search */
    public static int lastType = 0;
    /* the last search keyword */
    public static String lastKeyword = "";
    /* the time of the last search */
    public static int lastTime = 0;

    public static class SearchTask extends AsyncTask<Object, Object, SearchResult> {
        /**
         * Starts at 2, but the router's search result code replaces it before onPostExecute reads
         * it.
         */
        public int errorCode = 2;
        public SearchCallback callback = null;
        public int type;
        public String keyword;
        public int page;
        public int pageSize;

        public SearchTask(SearchCallback callback, int type, String keyword, int page, int pageSize) {
            this.callback = callback;
            this.type = type;
            this.keyword = keyword;
            this.page = page;
            this.pageSize = pageSize;
        }

        @Override
        public void onPostExecute(SearchResult searchResult) {
            if (searchResult == null) {
                callback.onFailure(errorCode);
            } else {
                callback.onSuccess(searchResult.results, searchResult.complete, errorCode, searchResult.firstChapter, searchResult.hasMore);
            }
        }

        @Override
        public void onCancelled() {
            callback.onFailure(7);
        }

        @Override
        public SearchResult doInBackground(Object... params) {
            SearchResult searchResult = new SearchResult();
            // only for the first page of type 0
            if (page == 0 && type == 0) {
                List<BookshelfManager.ShelfEntry> list = BookshelfManager.getInstance().searchRecords(keyword, 0L, 2L, SettingsStore.isSecretHidden());
                if (list != null && list.size() != 0) {
                    // firstChapter is the first record found, and hasMore is set when more than
                    // one record came back.
                    searchResult.firstChapter = list.get(0);
                    searchResult.hasMore = list.size() != 1;
                }
            }
            errorCode = BookSourceRouter.search(type, keyword, page, pageSize, searchResult);
            // A shelf match keeps the result even when the remote search failed, so onSuccess can
            // receive a nonzero errCode.
            if (errorCode == 0 || searchResult.firstChapter != null) return searchResult;
            return null;
        }
    }

    public static AsyncTask<Object, Object, SearchResult> startSearch(String keyword, SearchCallback callback, int type, int page, int pageSize) {
        int period = TimeUtil.getCurrentSeconds();
        // Only page 0 is throttled: the same keyword and type less than 3 seconds after the last
        // accepted call, e.g. last at 100 and now 102, fails with -1 and returns the current task
        // instead of starting one; keyword must be non-null.
        if (keyword.equals(lastKeyword) && type == lastType && (period - lastTime < 3) && page == 0) {
            callback.onFailure(-1);
            return searchTask;
        }

        // The time is updated only on accepted calls, so rejected repeats do not extend the
        // window.
        lastTime = period;
        lastKeyword = keyword;
        lastType = type;
        AppUtil.cancelTask(searchTask);
        searchTask = new SearchTask(callback, lastType, keyword, page, pageSize);
        AppUtil.executeParallel(searchTask);
        return searchTask;
    }

    /**
     * Returns -1 for a search repeated within 3 seconds, otherwise 0 if the
     * fragment accepts the keyword and 7 if it does not.
     */
    public static int runLocalSearch(String keyword, int type, int page, SearchResultFragment.SearchFragment tabPage) {
        int period = TimeUtil.getCurrentSeconds();
        if (keyword.equals(lastKeyword) && type == lastType && (period - lastTime < 3) && page == 0) {
            return -1;
        }

        // Updates the same throttle fields as startSearch without starting any task.
        lastTime = period;
        lastKeyword = keyword;
        lastType = type;
        return tabPage.isSameQuery(keyword) ? 0 : 7;
    }
}
