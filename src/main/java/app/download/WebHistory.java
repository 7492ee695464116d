/*
 * Keeps the six most recently added web page URLs with their titles, ordered oldest first, and
 * writes the map to private preferences after each addition.
 */
package app.download;

import android.app.Activity;
import android.content.SharedPreferences;

import com.zalratec.ReaderApplication;

import app.log.LogHelper;
import app.util.PrefsUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class WebHistory {

	public static final String TAG = "d.c.d.s";
	public static WebHistory instance = null;
	public SharedPreferences prefs = null;
	public LinkedHashMap<String, String> history = null;

	public static WebHistory getInstance() {
		if (null == instance) {
			instance = new WebHistory();
		}
		return instance;
	}

	public WebHistory() {
		load();
	}

	/**
	 * Creates prefs and reads the stored map only when they are unset, so repeated calls keep the
	 * in-memory copy.
	 */
	public final void load() {
		if (null == prefs) {
			prefs = ReaderApplication.getAppContext().getSharedPreferences("web-history",
					Activity.MODE_PRIVATE);
		}

		if (null == history) {
			history = (LinkedHashMap<String, String>) PrefsUtils.getStringMap(prefs, "history", new LinkedHashMap<String, String>());
		}
	}

	public synchronized void addHistory(String url, String pageTitle) {
		if (null == url || url.equals("")) {
			return;
		}

		if (null == history) {
			return;
		}

		try {
			// Removing before putting moves a revisited URL to the end of the insertion order.
			// When a seventh entry arrives, the first key, which is the oldest, is evicted.
			history.remove(url);
			history.put(url, pageTitle);
			if (history.size() > 6) {
				Iterator<String> iterator = history.keySet().iterator();
				history.remove(iterator.next()); //Remove first
			}
			PrefsUtils.putStringMap(prefs.edit(), "history", (LinkedHashMap<String, String>)history);
		} catch (Exception ex) {
			LogHelper.error(TAG, ex.getMessage());
		}
	}

	/**
	 * Returns the live map rather than a copy, so callers see later additions.
	 */
	public synchronized LinkedHashMap<String, String> getHistory() {
		return history;
	}
}
