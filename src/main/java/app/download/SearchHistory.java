/*
 * Keeps the last ten search keywords, each with a resource type, persisted as a JSON map in the
 * "search-history" SharedPreferences. The preferences and the map load lazily through loadHistory,
 * and the LinkedHashMap's insertion order records recency, oldest first and newest last.
 * saveHistory, getHistory, addHistory and clearHistory are synchronized on the shared instance;
 * they log and swallow exceptions.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalratec.ReaderApplication;

import app.log.LogHelper;
import app.util.PrefsUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * 搜索历史类
 */
public class SearchHistory
{
    /**
     * 历史项
     */
    public static class HistoryItem
    {
        /**
         * 关键词
         */
        public String keyword = "";
        /**
         * 资源类型
         */
        public int type = 0;
    }

    public static final String TAG = "d.c.d.p";

    public static SearchHistory instance = null;

    /**
     * Created lazily; the constructor does no I/O.
     */
    public static SearchHistory getInstance()
    {
        if (instance == null) {
            instance = new SearchHistory();
        }
        return instance;
    }

    /**
     * Maps each keyword to a JSON object holding "typex" and "freeze"; the field is null until
     * loadHistory runs.
     */
    public LinkedHashMap<String, JSONObject> history = null;

    public SharedPreferences preferences = null;

    public SearchHistory()
    {
    }

    /**
     * Entries saved here are not frozen, so later searches may change their type.
     */
    public synchronized void saveHistory(String keyword, int type)
    {
        try {
            addHistory(keyword, type, false);
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
        }
    }

    public synchronized HistoryItem[] getHistory()
    {
        int index = 0;
        Iterator<String> iterator = null;
        HistoryItem[] items = null;
        try {
            loadHistory();
            items = new HistoryItem[history.size()];
            iterator = history.keySet().iterator();
            // The iterator runs from oldest to newest while index counts down, so items[0] is the
            // newest keyword. Example: a history of a, b, c yields items c, b, a.
            for (index = history.size() - 1; index >= 0; --index) {
                items[index] = new HistoryItem();
                items[index].keyword = iterator.next();
                try {
                    // The value is re-parsed from its string form; a missing or unreadable type
                    // becomes 0.
                    JSONObject obj = new JSONObject(history.get(items[index].keyword).toString());
                    items[index].type = obj.optInt("typex", 0);
                } catch (Exception e1) {
                    items[index].type = 0;
                    LogHelper.error(TAG, e1.getMessage());
                }
            }
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
        }
        // Returns null when loading failed before the array was built.
        return items;
    }

    @SuppressWarnings("unchecked")
    public final void loadHistory()
    {
        // Preferences and map are loaded once. Later calls reuse the in-memory map even if the
        // stored data changed elsewhere.
        if (preferences == null) {
            preferences = ReaderApplication.getInstance().getSharedPreferences("search-history", Context.MODE_PRIVATE);
        }
        if (history == null) {
            history = (LinkedHashMap<String, JSONObject>) PrefsUtils.getJsonMap(preferences, "history", new LinkedHashMap<String, JSONObject>());
        }
    }

    public synchronized void addHistory(String keyword, int type, boolean freeze)
    {
        if (keyword == null || keyword.equals("")) {
            return;
        }
        try {
            loadHistory();
            // Removing and then re-inserting moves an existing keyword to the newest position.
            JSONObject value = history.remove(keyword);
            if (value != null) {
                // A frozen entry keeps its original type, and only unfrozen entries take the new
                // one. The freeze flag is set only when a keyword is first added.
                if (!value.optBoolean("freeze", false)) {
                    value.put("typex", type);
                }
            } else {
                value = new JSONObject();
                value.put("freeze", freeze);
                value.put("typex", type);
            }
            history.put(keyword, value);
            // At most ten keywords are kept: adding an eleventh removes the oldest, which is the
            // first key in iteration order.
            if (history.size() > 10) {
                history.remove(history.keySet().iterator().next());
            }
            // The whole map is written back after every addition.
            PrefsUtils.putJsonMap(preferences.edit(), "history", history);
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
        }
    }

    public synchronized void clearHistory()
    {
        try {
            loadHistory();
            // clear() removes every key in this preferences file. The in-memory map is emptied
            // only if the commit succeeded, which keeps the two in step.
            if (preferences.edit().clear().commit()) {
                history.clear();
            }
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
        }
    }
}
