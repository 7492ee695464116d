/*
 * A banner ad container. Once its listener allows ads, it picks one configured placement at random
 * and loads it with one of two ad view types, swapping the ad in when it arrives. It hides itself
 * when the network is down or the ad is closed. Every show or hide goes through setAdVisibility,
 * which keeps the static currentAdHeight in step and tells the listener. While the window has
 * focus, a main-thread handler repeats refreshAd every ten minutes. Each provider has a loading
 * and an active reference; on success the old active ads are destroyed and the loading one becomes
 * active.
 */
package com.zalratec.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.zalratec.setting.ReadSetting;

import app.util.ScreenUtils;
import app.common2.AppUtil;
import app.common2.NetworkUtil;
import app.config.AdConfigManager;

import java.util.Random;

import org.json.JSONObject;

import proto.ReaderConfig;

public class BannerFrameLayout extends FrameLayout {

    public BannerListener bannerListener;
    /**
     * Static, so all instances share it; it equals adHeight only while an ad is shown, and
     * initLayout and release reset it to 0.
     */
    public static int currentAdHeight = 0;

    /**
     * canShowAd gates the first load and every timed refresh; onAdStateChanged follows each show
     * or hide.
     */
    public interface BannerListener {
        void onAdStateChanged();
        boolean canShowAd();
    }

    public BannerFrameLayout(Context context) {
        super(context);
        initLayout();
    }

    public BannerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public int adWidth = 0;
    public int adHeight = 0;

    /**
     * Makes loadWhenReady start loading at most once per instance.
     */
    public boolean adLoadRequested = false;

    public UnifiedBannerView activeGdtBanner, loadingGdtBanner;
    public AdView activeBaiduView, loadingBaiduView;

    /**
     * Set after an ad is shown or fails to load; the next focus gain then rechecks the network and
     * reloads a hidden banner.
     */
    public boolean needRetry = false;
    public boolean netAvailable = false;

    public boolean getNetAvailable() {
        return netAvailable;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Removed first, so repeated focus changes leave at most one refresh pending; on focus
        // loss nothing is reposted and the cycle stops.
        handler.removeCallbacks(refreshTask);
        if (hasWindowFocus) {
            if (needRetry) {
                if (!NetworkUtil.isNetworkAvailable()) {
                    netAvailable = false;
                    if (getVisibility() == VISIBLE) {
                        setAdVisibility(false);
                    }
                } else {
                    netAvailable = true;
                    if (getVisibility() == GONE) {
                        loadAdFromConfig();
                    }
                }
            }
            // 600 * 1000 ms is ten minutes.
            handler.postDelayed(refreshTask, 600 * 1000);
        }
    }

    public void setBannerListenr(BannerListener listener) {
        bannerListener = listener;
        // The parent must give RelativeLayout params, or the cast fails; the height is set to
        // adHeight before any ad arrives.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        if (params == null) {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, adHeight);
        } else {
            params.height = adHeight;
        }
        setLayoutParams(params);

        loadWhenReady();
    }

    public final void initLayout() {
        currentAdHeight = 0;

        if (ReadSetting.getInstance().isNightTheme()) {
            setAlpha(0.4f);
        }

        // Example: a shorter side of 1080 px gives width 1080 and height round(1080 / 6.4) =
        // round(168.75) = 169.
        int halfScreenW = ScreenUtils.getShorterSide();
        adWidth = halfScreenW;
        adHeight = Math.round((float) halfScreenW / 6.4f);
    }

    public void loadWhenReady() {
        if (adLoadRequested) {
            return;
        }
        if (bannerListener != null && bannerListener.canShowAd()) {
            adLoadRequested = true;
            refreshAd();
        }
    }

    public final void loadAdFromConfig() {
        needRetry = false;
        AdConfigManager configManager = AdConfigManager.getInstance();
        ReaderConfig.AdDetail[] details = (ReaderConfig.AdDetail[]) configManager.getAdPlaces().get(4);
        if (details != null) {
            Random random = new Random();
            for (ReaderConfig.AdDetail detail : details) {
                // Each entry gets its own draw from 0 to 99, so pri 30 gives it a 30 percent
                // chance, otherwise the next entry is tried. The first drawn entry with provider 2
                // or 1 is loaded and the loop stops; a drawn entry with any other provider is
                // passed over, and no ad may be loaded at all.
                if (random.nextInt(100) < detail.getPri()) {
                    // 拉取广告
                    if (detail.getProviderid() == 2) {    // 腾讯优量汇banner
                        loadingGdtBanner = new UnifiedBannerView((Activity) getContext(),
                                AppUtil.extractAppPart(detail.getAppplaceid()), new UnifiedBannerADListener() {
                            @Override
                            public void onADReceive() {
                                if (loadingGdtBanner != null) {
                                    if (getVisibility() == GONE) {
                                        setAdVisibility(true);
                                    }
                                    // The new banner is attached only once it has arrived,
                                    // replacing whatever was shown.
                                    if (getChildCount() > 0) {
                                        removeAllViews();
                                    }
                                    LayoutParams lp = new LayoutParams(adWidth, adHeight);
                                    lp.gravity = Gravity.CENTER | Gravity.BOTTOM;
                                    addView(loadingGdtBanner, lp);
                                    // Runs after the new banner is added, so it destroys the
                                    // earlier active ads of both providers, and only then is the
                                    // new banner made active.
                                    destroyAds();
                                    activeGdtBanner = loadingGdtBanner;
                                    loadingGdtBanner = null;
                                }
                            }

                            @Override
                            public void onADExposure() {
                                needRetry = true;
                            }

                            @Override
                            public void onADClosed() {
                                if (getVisibility() == VISIBLE) {
                                    setAdVisibility(false);
                                }
                            }

                            @Override
                            public void onADClicked() {
                            }

                            @Override
                            public void onADLeftApplication() {
                            }

                            @Override
                            public void onADOpenOverlay() {
                            }

                            @Override
                            public void onADCloseOverlay() {
                            }

                            @Override
                            public void onNoAD(AdError adError) {
                                // The null check ignores a failure that arrives after this banner
                                // was already promoted or cleared.
                                if (loadingGdtBanner != null) {
                                    loadingGdtBanner.destroy();
                                    loadingGdtBanner = null;
                                    needRetry = true;
                                }
                            }
                        });
                        loadingGdtBanner.loadAD();
                        break;

                    } else if (detail.getProviderid() == 1) {
                        // Unlike the other provider, this view is added to the layout before any
                        // ad arrives.
                        loadingBaiduView = new AdView(getContext(), detail.getAppplaceid());
                        loadingBaiduView.setListener(new AdViewListener() {
                            @Override
                            public void onAdSwitch() {
                            }

                            @Override
                            public void onAdShow(JSONObject jsonObject) {
                                if (loadingBaiduView != null) {
                                    if (getVisibility() == GONE) {
                                        setAdVisibility(true);
                                    }
                                    for (int i = 0; i < getChildCount(); ++i) {
                                        if (getChildAt(i) != loadingBaiduView) {
                                            removeViewAt(i);
                                        }
                                    }
                                    // Runs before promotion, so the earlier active ads are
                                    // destroyed and not this new view.
                                    destroyAds();
                                    activeBaiduView = loadingBaiduView;
                                    loadingBaiduView = null;
                                }
                                needRetry = true;
                            }

                            @Override
                            public void onAdClick(JSONObject jsonObject) {
                            }

                            @Override
                            public void onAdFailed(String s) {
                                if (loadingBaiduView != null) {
                                    removeView(loadingBaiduView);
                                    loadingBaiduView.destroy();
                                    loadingBaiduView = null;
                                    needRetry = true;
                                }
                            }

                            @Override
                            public void onAdReady(AdView adView) {
                            }

                            @Override
                            public void onAdClose(JSONObject jsonObject) {
                                if (getVisibility() == VISIBLE) {
                                    setAdVisibility(false);
                                }
                            }
                        });
                        // Example: a width of 1080 gives a height of 1080 * 3 / 20 = 162, lower
                        // than the 169 used by the other provider.
                        LayoutParams lp = new LayoutParams(adWidth, adWidth * 3 / 20);
                        lp.gravity = Gravity.CENTER | Gravity.BOTTOM;
                        addView(loadingBaiduView, lp);
                        break;
                    }
                }
            }
        }
    }

    public final void refreshAd() {
        // Offline, only a visible banner is hidden; needRetry is left as it was.
        if (!NetworkUtil.isNetworkAvailable()) {
            netAvailable = false;
            if (getVisibility() == VISIBLE) {
                setAdVisibility(false);
            }
        } else {
            netAvailable = true;
            loadAdFromConfig();
        }
    }

    /**
     * Assumes bannerListener is set. Showing stores the height before the listener is told; hiding
     * sets GONE and 0 first, so the listener always reads the new height.
     */
    private void setAdVisibility(boolean visibility) {
        if (visibility) {
            currentAdHeight = adHeight;
            bannerListener.onAdStateChanged();
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
            currentAdHeight = 0;
            bannerListener.onAdStateChanged();
        }
    }

    /**
     * Bound to the main looper, so refreshes run on the UI thread where the views are changed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Reposts only while ads are allowed; once canShowAd returns false, the cycle waits
            // for the next focus gain.
            if (null != bannerListener && bannerListener.canShowAd()) {
                refreshAd();
                handler.postDelayed(refreshTask, 600 * 1000);
            }
        }
    };

    public void release() {
        handler.removeCallbacks(refreshTask);
        destroyAds();
        currentAdHeight = 0;
    }

    /**
     * Only the active references are destroyed here; the loading ones are cleared by their own
     * failure callbacks or by promotion.
     */
    public final void destroyAds() {
        if (activeGdtBanner != null) {
            activeGdtBanner.destroy();
            activeGdtBanner = null;
        }

        if (activeBaiduView != null) {
            activeBaiduView.destroy();
            activeBaiduView = null;
        }
    }
}
