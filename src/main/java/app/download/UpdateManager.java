/*
 * Checks a remote endpoint for a newer app version, remembers the result in shared preferences and
 * reports it to registered listeners. checkUpdate decides whether a request is due, registers the
 * caller's listener and starts an asynchronous load whose response goes to requestCallback. That
 * callback parses the JSON into newestInfo, calls saveState to persist the show flags and request
 * time, and then tells each listener whether the app is up to date, an update exists, or the check
 * failed. loadState reads the same preference keys back, and the show flags decide where an update
 * prompt may appear.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.zalratec.ReaderApplication;
import com.shuqi.contq4.R;

import app.config.ConfigUpdater;
import app.config.UrlManager;
import app.log.LogHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
    public static UpdateManager instance = null;
    /**
     * Listeners stay registered after a result is delivered, so each later response reaches all of
     * them until removeListener is called.
     */
    public ArrayList<UpdateListener> listeners;
    public Context context;
    public SharedPreferences prefs;

    public boolean showInSetting;
    public boolean showInUpdate;
    /**
     * Set by each request made in checkUpdate to its fromAutoUpdate argument, and combined with
     * showInSetting in shouldShowInSetting.
     */
    public boolean autoCheck = true;

    public int lastUpdateType = 0;
    public long lastRequestTime = 0;
    public UpdateInfo newestInfo;

    public boolean isShowInUpdate() {
        return showInUpdate;
    }

    /**
     * Restores the flags from preferences. A show flag is true only if it was saved as true and
     * the stored newest version is greater than the installed versionCode, which counts as 0 when
     * package info is absent.
     */
    public void loadState() {
        PackageInfo manager = ReaderApplication.getPackageInfo();
        int currentVersion = 0;
        if (manager != null) {
            currentVersion = manager.versionCode;
        }

        int latestVersion = prefs.getInt("update_last_newest_version", 0);
        boolean hasUpdate = latestVersion > currentVersion;

        showInSetting = prefs.getBoolean("update_show_in_setting", false) && hasUpdate;
        showInUpdate = prefs.getBoolean("update_show_in_update", false) && hasUpdate;
        lastRequestTime = prefs.getLong("update_last_request_time", 0);
        lastUpdateType = prefs.getInt("update_last_type", 0);
    }

    public final void saveState() {
        PackageInfo manager = ReaderApplication.getPackageInfo();
        int currentVersion = 0;
        if (manager != null) {
            currentVersion = manager.versionCode;
        }

        // Requires newestInfo to be set. For example, server versionCode 12 against installed 10
        // with updateType 1 gives showInUpdate true and showInSetting false. With updateType 2
        // both are set, and any server version at or below the installed one clears both.
        boolean hasUpdate = newestInfo.versionCode > currentVersion;

        // The request time is stamped here, only on a parsed response, and is what the 12-hour
        // interval in checkUpdate measures from.
        lastRequestTime = System.currentTimeMillis();
        showInSetting = newestInfo.updateType == 2 && hasUpdate;
        showInUpdate = newestInfo.updateType != 0 && hasUpdate;
        lastUpdateType = newestInfo.updateType;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("update_show_in_setting", showInSetting);
        editor.putBoolean("update_show_in_update", showInUpdate);
        editor.putLong("update_last_request_time", lastRequestTime);
        editor.putInt("update_last_newest_version", newestInfo.versionCode);
        editor.putInt("update_last_type", newestInfo.updateType);
        editor.commit();
    }

    public CacheLoader.SimpleResultCallback requestCallback = new CacheLoader.SimpleResultCallback() {
        @Override
        public void onSuccess(String obj) {
            handleResponse(obj);
        }

        // A null body or unparseable JSON sends the failure message to every listener. Missing
        // fields fall back to defaults, such as versionCode 0 and updateType 0.
        public void handleResponse(String data) {
            if (null == data) {
                LogHelper.error(UpdateManager.class.getName(), "success failure: null == data");
                for (UpdateListener listener : listeners) {
                    listener.onError(context.getString(R.string.update_newest_fail));
                }
                return;
            }

            try {
                newestInfo = new UpdateInfo();
                JSONObject json = new JSONObject(data);
                newestInfo.versionCode = json.optInt("versioncode", 0);
                newestInfo.versionName = json.optString("versionname", "1");
                newestInfo.date = json.optString("date", "null");
                newestInfo.downloadLink = json.optString("link", null);
                newestInfo.description = json.optString("desc", "");
                newestInfo.updateType = json.optInt("updatetype", 0);

                LogHelper.info(UpdateManager.class.getName(), "success:" + newestInfo);
                // State is saved before listeners run, so they see the updated flags. The
                // comparison below checks against the installed versionCode again to choose
                // between onUpToDate and onUpdateFound.
                saveState();
                if (newestInfo.versionCode <= ReaderApplication.getPackageInfo().versionCode) {
                    for (UpdateListener listener : listeners) {
                        listener.onUpToDate();
                    }
                } else {
                    for (UpdateListener listener : listeners) {
                        listener.onUpdateFound(newestInfo);
                    }
                }
            } catch (JSONException e) {
                for (UpdateListener listener : listeners) {
                    listener.onError(context.getString(R.string.update_newest_fail));
                }
                LogHelper.error(UpdateManager.class.getName(), e.getMessage());
            }
        }

        @Override
        public void onError(String ex) {
            LogHelper.info("UpdateManager", "failure:" + ex);
            for (UpdateListener listener : listeners) {
                listener.onError(context.getString(R.string.update_newest_fail));
            }
        }
    };

    public UpdateManager(Context context) {
        listeners = new ArrayList<UpdateManager.UpdateListener>();
        this.context = context;
        prefs = SettingsStore.getPrefs();
    }

    public static UpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateManager(context);
        }
        return instance;
    }

    public boolean shouldShowInSetting() {
        return showInSetting && autoCheck;
    }

    /**
     * Copies newestInfo into the intent under the same keys as the response JSON. Before any
     * result exists, the intent comes back unchanged.
     */
    public Intent putVersionExtras(Intent in) {
        if (newestInfo == null) {
            return in;
        }

        in.putExtra("versioncode", newestInfo.versionCode);
        in.putExtra("versionname", newestInfo.versionName);
        in.putExtra("date", newestInfo.date);
        in.putExtra("link", newestInfo.downloadLink);
        in.putExtra("desc", newestInfo.description);
        in.putExtra("updatetype", newestInfo.updateType);
        return in;
    }

    /**
     * Adds only the link and version code, under different key names, and leaves the intent
     * untouched when no result exists.
     */
    public Intent putDownloadExtras(Intent in) {
        if (newestInfo != null) {
            in.putExtra("downloadUrl", newestInfo.downloadLink);
            in.putExtra("newestVersion", newestInfo.versionCode);
        }
        return in;
    }

    /**
     * Only the setting-flag key is honoured; any other key still commits an empty edit and changes
     * nothing.
     */
    public void clearShowInSetting(String showKey) {
        SharedPreferences.Editor editor = prefs.edit();
        if (UpdateManager.KEY_SHOW_IN_SETTING.equals(showKey)) {
            showInSetting = false;
            editor.putBoolean(UpdateManager.KEY_SHOW_IN_SETTING, showInSetting);
        }
        editor.commit();
    }

    public void removeListener(UpdateListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Null and already-registered listeners are ignored, so a listener gets each callback at most
     * once.
     */
    public void addListener(UpdateListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public interface UpdateListener {
        public void onUpToDate();

        public void onUpdateFound(UpdateInfo updateInfo);

        public void onError(String message);
    }

    /**
     * Inner class holding one parsed server response; its fields stay null or 0 until
     * handleResponse fills them.
     */
    public class UpdateInfo {
        public String description = null;
        public String downloadLink = null;
        public String date = null;
        public int updateType = 0;

        public int versionCode = 0;
        public String versionName = null;

        @Override
        public String toString() {
            return "mNewestVersionCode:" + versionCode
                    + ",mNewestVersionName:" + versionName
                    + ",mNewestUpdateType:" + updateType;
        }
    }

    private static final String KEY_SHOW_IN_SETTING = "update_show_in_setting";

    /**
     * With force true nothing is sent. Otherwise a request goes out when the last update type is 3
     * or more, when the call is not automatic, or when 43200000 ms (12 hours) have passed since
     * lastRequestTime. For example, an automatic check 5 hours after the last one with type 1 is
     * skipped, while a manual check at the same moment is sent.
     */
    public void checkUpdate(boolean fromAutoUpdate, UpdateListener listener, boolean force) {
        long now = System.currentTimeMillis();

        if (!force && (this.lastUpdateType >= 3
                || !fromAutoUpdate
                || now - this.lastRequestTime >= 43200000L /* 12小时 */)) {
            autoCheck = fromAutoUpdate;
            addListener(listener);

            String updateUrl = UrlManager.getInstance().getFullUrl("UPDATE_INFO_URL");
            // The response reaches requestCallback; automatic checks also start the config
            // refresh.
            CacheLoader.getInstance().loadAsync(updateUrl, requestCallback, 300);
            if (fromAutoUpdate) {
                ConfigUpdater.getInstance().startUpdate();
            }
        }
    }
}
