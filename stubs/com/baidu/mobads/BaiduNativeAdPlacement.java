// Stand-in for the Baidu ad SDK (百度联盟 / mobads), which is not served: no ad is ever shown.
package com.baidu.mobads;

/** Placement of an H5 native ad. */
public class BaiduNativeAdPlacement {

    private String apId;

    public BaiduNativeAdPlacement() {
    }

    public void setApId(String apId) {
        this.apId = apId;
    }

    public String getApId() {
        return apId;
    }
}
