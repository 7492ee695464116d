// Stand-in for the Umeng analytics SDK (友盟), which is not served: nothing is collected or sent.
package com.umeng.commonsdk;

import android.content.Context;

/** SDK set-up: only remembers the log switch. */
public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    public static boolean logEnabled = false;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }
}
