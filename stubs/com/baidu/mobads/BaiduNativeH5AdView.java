// Stand-in for the Baidu ad SDK (百度联盟 / mobads), which is not served: no ad is ever shown.
package com.baidu.mobads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.baidu.mobad.feeds.RequestParameters;

/** H5 native ad view: makeRequest answers onAdFail on the main thread, so it stays empty. */
public class BaiduNativeH5AdView extends FrameLayout {

    /** Event listener (the SDK's spelling). */
    public interface BaiduNativeH5EventListner {
        void onAdClick();

        void onAdFail(String reason);

        void onAdShow();

        void onAdDataLoaded();
    }

    private BaiduNativeH5EventListner listener;

    public BaiduNativeH5AdView(Context context, BaiduNativeAdPlacement placement, int backgroundRes) {
        super(context);
    }

    public void setEventListener(BaiduNativeH5EventListner l) {
        listener = l;
    }

    public void makeRequest(RequestParameters parameters) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFail("no ad (ad SDK stand-in)");
                }
            }
        });
    }

    public void recordImpression() {
    }
}
