/*
 * Keeps reading settings in the "readsetting" preferences and mirrors several of them in static
 * Config fields. loadPrefs copies stored values into Config, using the current Config values as
 * defaults. Each setter updates Config first and then writes the preference through putValue.
 * Getters for those settings read Config rather than preferences, so they reflect the last load or
 * set. It also builds an encoded token from the app signature and records the time of the first
 * request.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalratec.ReaderApplication;
import com.utils.config.Config;

import app.common2.AppUtil;
import app.log.LogHelper;
import app.util.PrefsUtils;
import app.util.StringUtils;

public class SettingsStore {
    public static final String TAG = "d.c.d.h";

    public static SharedPreferences prefs = null;
    public static SharedPreferences.Editor editor = null;

    /**
     * Only the editor counts: getPrefs alone can set prefs without marking the store as
     * initialised.
     */
    public static boolean isInited() {
        return editor != null;
    }

    public static boolean ensureInit() {
        if (!isInited()) {
            LogHelper.error(TAG, "config manager not inited!");
            return false;
        }
        return true;
    }

    public static synchronized void loadPrefs() {
        try {
            prefs = ReaderApplication.getAppContext().getSharedPreferences("readsetting",
                    Context.MODE_PRIVATE);
            editor = prefs.edit();

            Config.bookshelfUseGridView = prefs.getBoolean(
                "bookshelf-use-gridview", Config.bookshelfUseGridView);

            Config.showPicOnlyInWifi = prefs.getBoolean("show-pic-only-in-wifi", Config.showPicOnlyInWifi);

            Config.fatAutoRemoveFlag = prefs.getBoolean(
                    "fat-auto-remove-flag", Config.fatAutoRemoveFlag);
            Config.fatAutoRemoveChapterNum = prefs.getInt(
                    "fat-auto-remove-chapter-num", Config.fatAutoRemoveChapterNum);
            Config.secretHideFlag = prefs.getBoolean(
                    "secret_hide_flag", Config.secretHideFlag);
            Config.secretPasswords = prefs.getString(
                    "secret_passwords", Config.secretPasswords);

            // Reads true only when the key has never been written and then stores false, so any
            // later call reports false.
            Config.isFirstInstall = prefs.getBoolean("is-first-install", true);
            editor.putBoolean("is-first-install", false);
            editor.commit();
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
        }
    }

    public static void setShowPicOnlyInWifi(boolean showInWifi) {
        Config.showPicOnlyInWifi = showInWifi;
        putValue("show-pic-only-in-wifi", showInWifi);
    }

    public static void setInUea(boolean is) {
        putValue("is-in-uea", is);
    }

    /**
     * Defaults to true when never set. It reads prefs directly, so it needs loadPrefs or getPrefs
     * to have run first.
     */
    public static boolean isInUea() {
        return prefs.getBoolean("is-in-uea", true);
    }

    public static void setBookshelfGridView(boolean is) {
        Config.bookshelfUseGridView = is;
        putValue("bookshelf-use-gridview", is);
    }

    /**
     * Loads preferences first when no editor exists yet; a false result from PrefsUtils.putValue
     * is only logged.
     */
    public static void putValue(String key, Object value) {
        if (!ensureInit()) {
            loadPrefs();
        }
        if (!PrefsUtils.putValue(getEditor(), key, value)) {
            LogHelper.error(TAG, "config manager set invalue value for key:" + key);
        }
    }

    public static String getSignToken(Context context) {
        // The signature SHA-1 is computed once and cached in preferences, and "0" is stored
        // instead when it comes back empty.
        String signInfo = getPrefs().getString("apk-sign-info", "");
        if (StringUtils.isEmpty(signInfo)) {
            signInfo = AppUtil.getAppSignatureSha1(ReaderApplication.getAppContext());
            if (StringUtils.isEmpty(signInfo)) {
                signInfo = "0";
            }
            putValue("apk-sign-info", signInfo);
        }
        // The pipe-joined string includes the current time in milliseconds, so each call encodes a
        // different token.
        String auth = signInfo + "|"
                + System.currentTimeMillis() + "|"
                + context.getPackageName() + "|"
                + ReaderApplication.getPackageInfo().versionCode;
        auth = AppUtil.encodeString(auth);
        return auth;
    }

    /**
     * Lazily opens the same preferences file as loadPrefs, without copying any values into Config.
     */
    public static SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = ReaderApplication.getAppContext().getSharedPreferences("readsetting",
                    Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = getPrefs().edit();
        }
        return editor;
    }

    public static void setSecretPasswords(String passwds) {
        Config.secretPasswords = passwds;
        putValue("secret_passwords", passwds);
    }

    public static void setFatRemoveChapterNum(int num) {
        Config.fatAutoRemoveChapterNum = num;
        putValue("fat-auto-remove-chapter-num", num);
    }

    private static final String FIRST_REQ_TIME_KEY = "first-request-timestamp";
    public static long getFirstRequestTime() {
        // A stored 0 means no time is set yet: the first call stores the current time in
        // milliseconds, and later calls return that stored value.
        long time = getPrefs().getLong(FIRST_REQ_TIME_KEY, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
            putValue(FIRST_REQ_TIME_KEY, time);
        }
        return time;
    }

    public static void setSecretHidden(boolean is) {
        Config.secretHideFlag = is;
        putValue("secret_hide_flag", is);
    }

    /**
     * These getters return the Config copies set by loadPrefs or the setters.
     */
    public static boolean isSecretHidden() {
        return Config.secretHideFlag;
    }
    public static int getFatRemoveChapterNum() {
        return Config.fatAutoRemoveChapterNum;
    }
    public static String getSecretPasswords() {
        return Config.secretPasswords;
    }
    /**
     * Applies pending edits on the shared editor asynchronously and does nothing before an editor
     * exists.
     */
    public static void commitEditor() {
        if (editor != null) {
            editor.apply();
        }
    }
}
