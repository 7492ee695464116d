/*
 * Reads the active network from ConnectivityManager using the application context.
 * getConnectedNetworkInfo returns only a connected network, and getNetworkType,
 * getNetworkTypeName, isNetworkAvailable and isWifi build on it. getNetType checks availability on
 * its own and maps the result to CacheJob.NetType.
 */
package app.common2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalratec.ReaderApplication;
import com.zalratec.modal.CacheJob;

public class NetworkUtil {

    public static NetworkInfo getConnectedNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                ReaderApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Null covers both having no active network and having one that is not yet connected.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return null;
        }
        return networkInfo;
    }

    public static CacheJob.NetType getNetType() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                ReaderApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return CacheJob.NetType.NONE;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Checks isAvailable rather than isConnected, and every non-Wi-Fi type, ethernet included,
        // is reported as MOBILE.
        if (info != null && info.isAvailable()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return CacheJob.NetType.WIFI;
            } else {
                return CacheJob.NetType.MOBILE;
            }
        } else {
            return CacheJob.NetType.NONE;
        }
    }

    public static int getNetworkType() {
        NetworkInfo networkInfo = getConnectedNetworkInfo();
        if (networkInfo == null) {
            // -1 is the "no connected network" value that isNetworkAvailable tests for.
            return -1;
        } else {
            return networkInfo.getType();
        }
    }

    public static String getNetworkTypeName() {
        NetworkInfo networkInfo = getConnectedNetworkInfo();
        if (networkInfo == null) {
            // A fixed message string is returned instead of null when nothing is connected.
            return "\u5f53\u524d\u7f51\u7edc\u4e0d\u53ef\u7528";
        } else {
            return networkInfo.getTypeName();
        }
    }

    public static boolean isNetworkAvailable() {
        return getNetworkType() != -1;
    }

    public static boolean isWifi() {
        return getNetworkType() == ConnectivityManager.TYPE_WIFI;
    }
}
