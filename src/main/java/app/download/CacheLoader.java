/*
 * Loads text or typed values from URLs on background AsyncTasks through one shared in-memory cache
 * keyed by URL. Each load checks the cache first, fetches again when the entry is missing or
 * expired, stores the fresh result, and then hands the outcome to a callback from onPostExecute.
 * loadAsync fetches text itself and parses it through the callback. loadAsyncTyped lets a loader
 * both build the value and supply the node to cache through a one-slot array. removeCache drops an
 * entry so the next load for that URL fetches again.
 */
package app.download;

import android.os.AsyncTask;

import com.zalratec.modal.CacheNode;

import app.selmerex.CallbackTypes;
import app.cache.MemoryCache;
import app.common2.AppUtil;
import app.network.HttpUtils;

public class CacheLoader {

    public static CacheLoader instance = null;

    /**
     * The cache holds at most 20 entries within 1% of the heap, where size is the character count
     * for text nodes and the byte count for byte nodes.
     */
    public MemoryCache<String, CacheNode> cache =
        new MemoryCache<String, CacheNode>(20, 1) {
        @Override
        public int sizeOf(CacheNode value) {
            // 1: text node, 2: byte node
            if (value.getCacheType() == 1) {
                return value.data.length();
            } else if (value.getCacheType() == 2) {
                return value.byteData.length;
            } else {
                return 0;
            }
        }
    };

    /**
     * Lazily creates the single shared instance, whose cache every load in this class reads and
     * fills.
     */
    public static CacheLoader getInstance() {
        if (instance == null) {
            instance = new CacheLoader();
        }
        return instance;
    }

    public void removeCache(String url) {
        if (cache == null) {
            return;
        }
        cache.remove(url);
    }

    public static interface ResultCallback<E> {
        E parse(String content);
        void onSuccess(E result);
        void onError(String message);
    }

    /**
     * Callback for raw text: parse returns its input unchanged, so onSuccess receives the fetched
     * or cached string itself.
     */
    public static abstract class SimpleResultCallback
            implements ResultCallback<String> {
        public String parse(String content) {
            return content;
        }
    }

    public <E> AsyncTask loadAsync(final String url,
            final ResultCallback<E> callback, int expire) {
        final int EXPIRE;
        // An expire of 0 selects the default 24*60*60 = 86400, which is passed on to
        // CacheNode.isExpired.
        if (expire == 0) {
            EXPIRE = 24 * 60 * 60;
        } else {
            EXPIRE = expire;
        }
        AsyncTask task = new AsyncTask<Object, Object, E>() {
            public String errorMessage = "unkown";
            @Override
            public E doInBackground(Object... args) {
                String content = null;
                try {
                    CacheNode cacheNode = cache.get(url);
                    // A missing or expired entry triggers a network fetch; otherwise the cached
                    // text is reused and no request is made.
                    if (cacheNode == null || cacheNode.isExpired(EXPIRE)) {
                        content = HttpUtils.fetchTextOrNull(url);
                        // A null fetch result counts as a network failure: returning null makes
                        // onPostExecute call onError with this message, and nothing is cached.
                        if (content == null) {
                            errorMessage = "neterr!";
                            return null;
                        }
                        cache.put(url, new CacheNode(content));
                    } else {
                        content = cacheNode.data;
                    }
                } catch (Exception ex) {
                    errorMessage = "servererr!";
                }
                // parse runs on the background thread; a null from it also routes to onError, with
                // the initial message when no error was recorded.
                return callback.parse(content);
            }

            // Runs on the main thread, so callbacks may touch the UI; a null result is the only
            // failure signal.
            @Override
            public void onPostExecute(E result) {
                if (result == null) {
                    callback.onError(errorMessage);
                } else {
                    callback.onSuccess(result);
                }
            }
        };
        AppUtil.executeParallel(task);
        return task;
    }

    public <T> AsyncTask loadAsyncTyped(final String url,
            final CallbackTypes.ResultCallback<T> callback,
            final CallbackTypes.ValueLoader<CacheNode[], T> loader,
            int expire) {
        final int EXPIRE;
        if (expire == 0) {
            EXPIRE = 24 * 60 * 60;
        } else {
            EXPIRE = expire;
        }
        AsyncTask task = new AsyncTask<Object, Object, T>() {
            // 1: network error, 2: server error
            public int errorType = 2;
            @Override
            public T doInBackground(Object... args) {
                try {
                    CacheNode cacheNode = cache.get(url);
                    if (cacheNode == null || cacheNode.isExpired(EXPIRE)) {
                        // On a miss the loader gets an empty slot and is expected to put the node
                        // to cache into containers[0]. An empty slot marks a network error, but
                        // the loader's value is still returned, so onSuccess fires if that value
                        // is non-null.
                        CacheNode[] containers = new CacheNode[1];
                        T v = loader.load(containers, url);
                        if (containers[0] == null) {
                            errorType = 1;
                        } else {
                            cache.put(url, containers[0]);
                        }
                        return v;
                    } else {
                        // On a fresh hit the cached node is passed in slot 0, so the loader builds
                        // the value from it without fetching.
                        CacheNode[] containers = new CacheNode[1];
                        containers[0] = cacheNode;
                        return loader.load(containers, url);
                    }
                } catch (Exception ex) {
                    // Any exception yields a null result, which is reported as error type 2.
                    errorType = 2;
                }
                return null;
            }

            @Override
            public void onPostExecute(T result) {
                if (result == null) {
                    callback.onError(errorType);
                } else {
                    callback.onSuccess(result);
                }
            }
        };
        AppUtil.executeParallel(task);
        return task;
    }
}
