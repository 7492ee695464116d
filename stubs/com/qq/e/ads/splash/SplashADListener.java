// Stand-in for the Tencent ad SDK (GDT / 优量汇), which is not served: no ad is ever shown.
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

/** Splash ad events. */
public interface SplashADListener {
    void onADPresent();

    void onADDismissed();

    void onADClicked();

    void onNoAD(AdError error);

    void onADLoaded(long expireTimestamp);

    void onADTick(long millisUntilFinished);

    void onADExposure();
}
