/*
 * Caches book meta list results in memory, keyed by string, and loads them on background tasks.
 * loadBookMetasAsync hands a caller-supplied loader a one-slot CacheNode array. The array holds
 * the cached node on a fresh hit, and is empty on a miss so the loader can fill it. A filled node
 * is cached only when the loader also returned metas. The listener hears success only for a
 * non-empty list.
 */
package app.download;

import android.os.AsyncTask;

import app.selmerex.CallbackTypes;
import app.cache.MemoryCache;
import app.common2.AppUtil;
import com.zalratec.modal.Book;
import com.zalratec.modal.CacheNode;

import java.util.ArrayList;
import java.util.List;

// Cache for book meta list

public class BookMetaCache {
    public static BookMetaCache instance = null;
    public MemoryCache<String, CacheNode> nodeCache = new MemoryCache<String, CacheNode>(10, 1) {
        @Override
        public int sizeOf(CacheNode node) {
            // An entry's size is the character length of its string data for type 1, the array
            // length of its byte data for type 2, and 0 for any other type.
            if (node.getCacheType() == 1) {
                return node.data.length();
            } else if (node.getCacheType() == 2) {
                return node.byteData.length;
            }
            return 0;
        }
    };

    public static MemoryCache getNodeCache(BookMetaCache cache) {
        return cache.nodeCache;
    }

    public static BookMetaCache getInstance() {
        if (instance == null) {
            instance = new BookMetaCache();
        }
        return instance;
    }

    public interface BookMetaListener {
        void onSuccess(List<Book.BookMeta> data, boolean isEnd);
        void onFailure(int errCode);
    }

    public static class BookMetaResult {
        public boolean isEnd = false;
        public ArrayList<Book.BookMeta> bookMetas = new ArrayList<Book.BookMeta>();
    }

    public AsyncTask loadBookMetasAsync(final String key, final BookMetaListener listener, final CallbackTypes.ValueLoader<CacheNode[], BookMetaResult> loader, final int cacheTtl) {
        // A ttl of 0 falls back to 86400; any other value is used as given.
        final int ttl = cacheTtl == 0 ? 86400 : cacheTtl;
        AsyncTask task = new AsyncTask<Object, Object, BookMetaResult>() {
            // Stays 6 when no step sets another code, e.g. a cache hit whose loader returns an
            // empty result.
            public int errCode = 6;

            @Override
            public BookMetaResult doInBackground(Object... params) {
                try {
                    final CacheNode node = nodeCache.get(key);
                    if (node != null && !node.isExpired(ttl)) {
                        return loader.load(new CacheNode[] { node }, key);
                    } else {
                        CacheNode[] nodes = new CacheNode[1];
                        BookMetaResult result = loader.load(nodes, key);
                        // A miss where the loader left the slot empty sets code 1, but the result
                        // is still returned and reaches onSuccess if it has metas.
                        if (nodes[0] == null) {
                            errCode = 1;
                        } else if (result != null && !result.bookMetas.isEmpty()) {
                            nodeCache.put(key, nodes[0]);
                        }
                        return result;
                    }
                } catch (Exception e) {
                    errCode = 2;
                    return null;
                }
            }

            @Override
            public void onPostExecute(BookMetaResult result) {
                if (result == null || result.bookMetas.isEmpty()) {
                    listener.onFailure(errCode);
                } else {
                    listener.onSuccess(result.bookMetas, result.isEnd);
                }
            }
        };
        AppUtil.executeParallel(task);
        return task;
    }
}
