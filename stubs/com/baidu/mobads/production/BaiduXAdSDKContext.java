// Stand-in for the Baidu ad SDK (百度联盟 / mobads), which is not served: no ad is ever shown.
package com.baidu.mobads.production;

/** SDK-wide state; nothing to release in the stand-in. */
public class BaiduXAdSDKContext {

    public static void exit() {
    }
}
