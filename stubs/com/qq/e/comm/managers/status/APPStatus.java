// Stand-in for the Tencent ad SDK (GDT / 优量汇), which is not served: no ad is ever shown.
package com.qq.e.comm.managers.status;

/** Holds the app id the SDK was initialised with. */
public class APPStatus {

    private final String appId;

    public APPStatus(String appId) {
        this.appId = appId;
    }

    public String getAPPID() {
        return appId;
    }
}
