// Stand-in for the Baidu ad SDK (百度联盟 / mobads), which is not served: no ad is ever shown.
package com.baidu.mobad.feeds;

import android.content.Context;
import android.view.View;

import java.util.List;

/** One native ad; the stand-in never hands one out. */
public interface NativeResponse {
    boolean isAdAvailable(Context context);

    String getImageUrl();

    String getIconUrl();

    String getTitle();

    String getBaiduLogoUrl();

    String getAdLogoUrl();

    List<String> getMultiPicUrls();

    void recordImpression(View view);

    void handleClick(View view);
}
