// Stand-in for the Baidu ad SDK (百度联盟 / mobads), which is not served: no ad is ever shown.
package com.baidu.mobad.feeds;

/** Reason a native request failed. */
public enum NativeErrorCode {
    /**
     * Only this code exists here; the SDK's enum has others.
     */
    LOAD_AD_FAILED
}
