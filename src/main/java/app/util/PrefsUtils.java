/*
 * Stores sets and maps in SharedPreferences as single delimited strings and reads them back. Sets
 * are joined with ';', string maps as key#value entries each ended by '♂', and JSON maps as
 * key=json entries each ended by ';'; each getter splits on the delimiters its put method wrote.
 * putValue picks a typed editor call or one of these encoders from the value's runtime type. The
 * map getters return the caller's default when nothing parses, and getStringSet adds into the
 * default set it was given.
 */
package app.util;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefsUtils {
	/**
	 * Reads the "key=json;" entries that putJsonMap writes. An empty or missing value splits to
	 * one empty piece and yields the default. An entry whose JSON fails to parse is only logged
	 * and skipped, so the other entries still load.
	 */
	public static Map<String, JSONObject> getJsonMap(SharedPreferences pref, String key, Map<String, JSONObject> defaultValue) {
		Map<String, JSONObject> content = new LinkedHashMap<String, JSONObject>();
		String hosts = pref.getString(key, "");
		String[] thirdsArray = hosts.split(";");
		for (int i = 0; i < thirdsArray.length; i++) {
			// The split has no limit, so only the text between the first and second '=' is parsed
			// as JSON; "a={\"x\":1};" gives key "a" and the object {"x":1}.
			String[] hostAndDomain = thirdsArray[i].split("=");
			if (hostAndDomain.length > 1 && !hostAndDomain[0].equals("")) {

				try {
					JSONObject domain = new JSONObject(hostAndDomain[1]);
					content.put(hostAndDomain[0], domain);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if (content.size() > 0) {
			return content;
		}

		return defaultValue;
	}
	
	/**
	 * Returns false for a null argument or an unhandled type. The Map branch returns putJsonMap's
	 * result, and putJsonMap has already committed. Every other branch reaches the commit below.
	 * For a Set, putSet's result is ignored, so an empty set writes nothing yet still commits and
	 * returns true.
	 */
	public static boolean putValue(SharedPreferences.Editor pref, String key, Object t) {
		if (pref == null || key == null || t == null) {
			return false;
		}

		if (t instanceof Boolean) {
			pref.putBoolean(key, (Boolean) t);
		} else if (t instanceof Integer) {
			pref.putInt(key, (Integer) t);
		} else if (t instanceof Long) {
			pref.putLong(key, (Long) t);
		} else if (t instanceof Float) {
			pref.putFloat(key, (Float) t);
		} else if (t instanceof String) {
			pref.putString(key, (String) t);
		} else if (t instanceof Set) {
			PrefsUtils.putSet(pref, key, (Set<?>) t);
		} else if (t instanceof Map) {
			return PrefsUtils.putJsonMap(pref, key, (Map<String, JSONObject>) t);
		} else {
			return false;
		}
		pref.commit();
		return true;
	}
	
	/**
	 * Writes each element's toString followed by ';' in iteration order, so {a, b} becomes "a;b;".
	 * It does not commit, so the caller must. An empty set returns false and leaves the stored
	 * value unchanged.
	 */
	public static boolean putSet(SharedPreferences.Editor pref, String key, Set<?> set) {
		if (pref == null || key == null || set == null) {
			return false;
		}
		if (set.isEmpty()) {
			return false;
		}

		Object[] array = set.toArray();
		String value = "";
		for (int i = 0; i < array.length; i++) {
			value += array[i].toString() + ";";
		}
		pref.putString(key, value);
		return true;
	}

	/**
	 * Parses putSet's format and skips empty pieces. A non-null defaultValue receives the parsed
	 * entries and is the set returned; otherwise a new HashSet is made. If getString throws with
	 * exactly this message, the key is removed and the default comes back. Any other
	 * RuntimeException also returns the default.
	 */
	public static Set<String> getStringSet(SharedPreferences pref, String key, Set<String> defaultValue) {
		String result = null;
		try {
			result = pref.getString(key, "");
		} catch (RuntimeException e) {
			if (e.getMessage().equals("java.util.HashSet cannot be cast to java.lang.String")) {
				pref.edit().remove(key).commit();
			} else {
				return defaultValue;
			}
		}

		if (result == null || result.length() == 0) {
			return defaultValue;
		}
		String[] hosts = result.split(";");

		if (defaultValue == null) {
			defaultValue = new HashSet<String>();
		}
		for (int i = 0; i < hosts.length; i++) {
			if (hosts[i].length() != 0) {
				defaultValue.add(hosts[i]);
			}
		}
		return defaultValue;
	}
	
	/**
	 * Writes "key#value♂" for each entry, with a null value stored as empty and the empty key
	 * skipped: {a=1, b=null} becomes "a#1♂b#♂". Commits and returns true.
	 */
	public static boolean putStringMap(SharedPreferences.Editor editor, String key, Map<String, String> map) {
		if (editor == null || key == null || map == null) {
			return false;
		}
		StringBuilder sBuilder = new StringBuilder();
		for (String k : map.keySet()) {
			String d = map.get(k);
			if (k.equals("")) {
				continue;
			}
			sBuilder.append(k);
			sBuilder.append("#");
			sBuilder.append(d == null ? "" : d);
			sBuilder.append("♂");
		}
		editor.putString(key, sBuilder.toString());
		editor.commit();
		return true;
	}
	
	/**
	 * Reads putStringMap's format into a LinkedHashMap that keeps the stored order. Returns the
	 * default when no entry has a non-empty key.
	 */
	public static Map<String, String> getStringMap(SharedPreferences pref, String key, Map<String, String> defaultValue) {
		Map<String, String> content = new LinkedHashMap<String, String>();
		String hosts = pref.getString(key, "");
		String[] thirdsArray = hosts.split("♂");
		for (int i = 0; i < thirdsArray.length; i++) {
			String[] hostAndDomain = thirdsArray[i].split("#", 2);
			// With a limit of 2, "b#" gives ["b", ""] and any further '#' stays in the value.
			if (hostAndDomain.length < 1 || hostAndDomain[0].equals("")) {
				continue;
			}
			if (hostAndDomain.length == 1) {
				content.put(hostAndDomain[0], "");
			} else {
				content.put(hostAndDomain[0], hostAndDomain[1]);
			}
		}
		if (content.size() > 0) {
			return content;
		}

		return defaultValue;
	}
	
	/**
	 * Writes "key=json;" for each entry in the map's iteration order, skips the empty key, then
	 * commits.
	 */
	public static boolean putJsonMap(SharedPreferences.Editor pref, String key, Map<String, JSONObject> map) {
		if (pref == null || key == null || map == null) {
			return false;
		}

		StringBuilder builder = new StringBuilder();
		for (String k1 : map.keySet()) {
			String domain = map.get(k1).toString();
			if (k1.equals("")) {
				continue;
			}
			builder.append(k1);
			builder.append("=");
			builder.append(domain);
			builder.append(";");
		}

		pref.putString(key, builder.toString());
		pref.commit();
		return true;
	}
}
