// Stand-in for the Tencent ad SDK (GDT / 优量汇), which is not served: no ad is ever shown.
package com.qq.e.ads.banner2;

import com.qq.e.comm.util.AdError;

/** Banner events. */
public interface UnifiedBannerADListener {
    void onNoAD(AdError error);

    void onADReceive();

    void onADExposure();

    void onADClosed();

    void onADClicked();

    void onADLeftApplication();

    void onADOpenOverlay();

    void onADCloseOverlay();
}
