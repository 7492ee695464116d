// Stand-in for the Baidu ad SDK (百度联盟 / mobads), which is not served: no ad is ever shown.
package com.baidu.mobads;

import android.content.Context;

/** Hands out H5 native ad views. */
public class BaiduNativeH5AdViewManager {

    private static final BaiduNativeH5AdViewManager instance = new BaiduNativeH5AdViewManager();

    public static BaiduNativeH5AdViewManager getInstance() {
        return instance;
    }

    public BaiduNativeH5AdView getBaiduNativeH5AdView(Context context, BaiduNativeAdPlacement placement,
                                                      int backgroundRes) {
        return new BaiduNativeH5AdView(context, placement, backgroundRes);
    }
}
