// Stand-in for the Tencent ad SDK (GDT / 优量汇), which is not served: no ad is ever shown.
package com.qq.e.comm.managers;

import android.content.Context;

import com.qq.e.comm.managers.status.APPStatus;

/** SDK initialisation: only remembers the app id. */
public class GDTADManager {

    private static final GDTADManager instance = new GDTADManager();

    private APPStatus appStatus;

    public static GDTADManager getInstance() {
        return instance;
    }

    public synchronized boolean isInitialized() {
        return appStatus != null;
    }

    public synchronized boolean initWith(Context context, String appId) {
        appStatus = new APPStatus(appId);
        return true;
    }

    public synchronized APPStatus getAppStatus() {
        return appStatus;
    }
}
