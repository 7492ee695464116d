/*
 * Launch screen that requests permissions, shows a privacy dialog on first install, loads app data
 * on a background thread, then shows at most one splash ad before opening MainActivity. Control
 * moves through LoadingHandler messages on the main thread. Message 100 picks and shows an ad or
 * moves on, 101 waits until the screen has been up for minDisplayMillis, and 102 opens
 * MainActivity and finishes. Ad dismissals go through goToMainIfReady, which uses the resumed flag
 * so the jump happens only in the foreground.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobads.SplashAd;
import com.baidu.mobads.SplashAdListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.shuqi.contq4.R;
import com.utils.config.Config;

import app.common2.AppUtil;
import app.config.AdConfigManager;
import app.config.BookCategoryManager;
import app.config.ListRuleManager;
import app.config.RuleManager;
import app.config.UrlManager;
import app.config.WapRuleManager;
import app.config.WebConfigManager;
import app.permission.PermissionCallback;
import app.permission.PermissionRequester;
import app.storage2.ConfigStore;
import app.download.BookCacheManager;
import app.download.BookshelfManager;
import app.photo.BigMessageDialog;
import app.util.StatusBarUtil;

import java.util.Random;

import proto.ReaderConfig;

/**
 * <p>应用的启动页，启动页会读取一些数据和配置并检查权限
 */

public class LoadingActivity extends BaseActivity {

    @AutoFind(id = R.id.splash_container)
    public ViewGroup splashContainer;
    @AutoFind(id = R.id.skip_view)
    public TextView skipView;

    /**
     * Held only until the first onNoAD or onADLoaded callback, each of which calls preLoad and
     * then clears it.
     */
    public SplashAD splashAd;

    /**
     * Minimum time in milliseconds from loadAndInit to the 102 message.
     */
    public long minDisplayMillis = 1200;
    public long startTime = 0;
    /**
     * True between onResume and onPause. goToMainIfReady also sets it when an ad finishes while
     * the activity is paused, so that the next onResume performs the pending jump.
     */
    public boolean resumed = false;
    /**
     * Created in onCreate on the main thread, so messages sent from the loader thread are handled
     * where views may be touched.
     */
    public LoadingHandler handler = null;

    public class LoadingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each ad entry under key 1 is tried in order with a fresh roll from 0 to 99 and
                // is chosen when the roll is below getPri(). A pri of 30 wins about 30 times in
                // 100, and a pri of 100 always wins. The first chosen entry with provider id 1 or
                // 2 is shown and ends the loop, while chosen entries with other ids are passed
                // over.
                case 100: {
                    SparseArray<ReaderConfig.AdDetail[]> adDetailMap = AdConfigManager.getInstance().getAdPlaces();
                    boolean alreadyJump = false;
                    ReaderConfig.AdDetail[] adDetail = adDetailMap.get(1);
                    if (adDetail != null) {
                        Random random = new Random();
                        for (ReaderConfig.AdDetail ad : adDetail) {
                            int pri = random.nextInt(100);
                            if (pri < ad.getPri()) {
                                if (ad.getProviderid() == 2) {
                                    //广点通
                                    if (ad.getInfo() == 0) {
                                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                        params.setMargins(0, 0, 0, AppUtil.dpToPx(90f));
                                        splashContainer.setLayoutParams(params);
                                    }

                                    // The skip view is pushed down by Config.statusBarHeight, but only while its
                                    // top margin is still below that value. This keeps repeated
                                    // calls from adding the offset twice.
                                    if (Config.hasNotch && Config.statusBarHeight > 0) {
                                        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) skipView.getLayoutParams();
                                        if (margin != null) {
                                            if (margin.topMargin < Config.statusBarHeight) {
                                                margin.topMargin += Config.statusBarHeight;
                                                skipView.setLayoutParams(margin);
                                            }
                                        }
                                    }

                                    // The skip view starts with a plain white background and
                                    // switches to the circular one once onADPresent reports the ad
                                    // on screen.
                                    skipView.setBackgroundResource(R.color.white);
                                    skipView.setVisibility(View.VISIBLE);
                                    splashAd = new SplashAD(LoadingActivity.this, skipView, AppUtil.extractAppPart(ad.getAppplaceid()), new SplashADListener() {
                                        @Override
                                        public void onADPresent() {
                                            skipView.setBackgroundResource(R.drawable.background_circle);
                                        }

                                        @Override
                                        public void onADDismissed() {
                                            goToMainIfReady();
                                        }

                                        @Override
                                        public void onADClicked() {

                                        }

                                        @Override
                                        public void onNoAD(AdError e) {
                                            // With no ad, the SDK object is released and the timed
                                            // 101 path takes over, so startup continues.
                                            if (splashAd != null) {
                                                splashAd.preLoad();
                                                splashAd = null;
                                            }
                                            sendEmptyMessage(101);
                                        }

                                        @Override
                                        public void onADLoaded(long l) {
                                            if (splashAd != null) {
                                                splashAd.preLoad();
                                                splashAd = null;
                                            }
                                        }

                                        @Override
                                        public void onADTick(long l) {
                                            // The tick value is in milliseconds and is rounded to
                                            // whole seconds, so 4600 shows 5.
                                            skipView.setText(String.format("点击跳过 %d", Math.round(l / 1000f)));
                                        }

                                        @Override
                                        public void onADExposure() {

                                        }
                                    }, 0);
                                    splashAd.fetchAndShowIn(splashContainer);

                                    // Setting alreadyJump suppresses the 101 fallback below,
                                    // leaving the ad's dismiss or failure callback to move on.
                                    alreadyJump = true;
                                    break;
                                } else if (ad.getProviderid() == 1) {
                                    //百度
                                    if (ad.getInfo() == 0) {
                                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                        params.setMargins(0, 0, 0, AppUtil.dpToPx(90f));
                                        splashContainer.setLayoutParams(params);
                                    }

                                    // For this provider, the skip view opens MainActivity
                                    // immediately, bypassing the minimum-display wait.
                                    skipView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            openActivity(MainActivity.class);
                                            finish();
                                        }
                                    });

                                    new SplashAd(LoadingActivity.this, splashContainer, new SplashAdListener() {
                                        @Override
                                        public void onAdDismissed() {
                                            goToMainIfReady();
                                        }

                                        @Override
                                        public void onAdFailed(String s) {
                                            sendEmptyMessage(101);
                                        }

                                        @Override
                                        public void onAdPresent() {
                                            if (Config.hasNotch && Config.statusBarHeight > 0) {
                                                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) skipView.getLayoutParams();
                                                if (margin != null) {
                                                    if (margin.topMargin < Config.statusBarHeight) {
                                                        margin.topMargin += Config.statusBarHeight;
                                                        skipView.setLayoutParams(margin);
                                                    }
                                                }
                                            }

                                            skipView.setVisibility(View.VISIBLE);
                                            // The countdown only drives the skip label, 5.5
                                            // seconds in 1-second steps, so the first tick shows
                                            // 5. It neither ends the ad nor opens MainActivity.
                                            new CountDownTimer(5500, 1000) {
                                                @Override
                                                public void onTick(long millisUntilFinished) {
                                                    skipView.setText(String.format("点击跳过 %d", Math.round(millisUntilFinished / 1000f)));
                                                }

                                                @Override
                                                public void onFinish() {

                                                }
                                            }.start();
                                        }

                                        @Override
                                        public void onAdClick() {

                                        }

                                        @Override
                                        public void onADLoaded() {

                                        }
                                    }, ad.getAppplaceid(), true);

                                    alreadyJump = true;
                                    break;
                                }
                            }
                        }
                    }

                    // Reached when there are no entries, no roll succeeded, or no chosen entry had
                    // provider id 1 or 2.
                    if (!alreadyJump) {
                        sendEmptyMessage(101);
                    }
                    break;
                }
                case 101: {
                    // Waits out the rest of minDisplayMillis: after 500 ms of loading, 102 is
                    // delayed 700 ms, and after 1500 ms it is sent at once.
                    long loadingTime = System.currentTimeMillis() - startTime;
                    long delay = loadingTime < minDisplayMillis ? (minDisplayMillis - loadingTime) : 0;
                    sendEmptyMessageDelayed(102, delay);
                    break;
                }
                case 102: {
                    openActivity(MainActivity.class);
                    finish();
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen(false);
        StatusBarUtil.setTranslucentFlag(getWindow(), true);
        // The ad SDKs are initialized before loading starts, so case 100 can create ads later.
        AdConfigManager.getInstance().initSdk();
        setContentLayout(R.layout.activity_loading, false);
        handler = new LoadingHandler();

        PermissionRequester permissionRequester = PermissionRequester.create(this);
        // onGranted, onClose and onFinish all lead to loadAndInit, while onDenied only shows a
        // toast.
        permissionRequester.requestPermissions(new PermissionCallback() {
            @Override
            public void onGranted() {
                // On first install, loading waits for the privacy dialog. Confirm, close and the
                // cancel action all continue, while the cancel button finishes without loading.
                if (Config.isFirstInstall) {
                    BigMessageDialog dialog = new BigMessageDialog(LoadingActivity.this);
                    dialog.setTitle(R.string.privacy_alert);
                    dialog.setMessage(getString(R.string.privacy_loading));
                    dialog.setConfirmButton(R.string.privacy_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadAndInit();
                        }
                    });
                    dialog.setCancelButton(R.string.privacy_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });

                    dialog.setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadAndInit();
                        }
                    });

                    dialog.setCancelAction(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadAndInit();
                        }
                    });

                    dialog.show();
                } else {
                    loadAndInit();
                }
            }

            @Override
            public void onDenied(String name) {
                Toast.makeText(LoadingActivity.this, "请点击始终允许或打开允许修改开关", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClose() {
                loadAndInit();
            }

            @Override
            public void onFinish() {
                loadAndInit();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued and delayed messages, such as a pending 102, so MainActivity is not opened
        // after this activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key and the home key code keeps the user on this screen during
        // startup. Other keys get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause clears resumed, so it is already true here only when goToMainIfReady ran while
        // the activity was paused, and that call now opens MainActivity. The first resume just
        // sets the flag.
        if (resumed) {
            goToMainIfReady();
        }
        resumed = true;
    }

    public final void loadAndInit() {
        // startTime opens the minimum-display window measured in case 101. The managers are
        // initialized off the main thread, and message 100 is sent only after every call, ending
        // with ConfigStore.init, has returned.
        startTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                BookCacheManager.getInstance();
                BookshelfManager.getInstance().loadDatabase();
                UrlManager.getInstance();
                BookCategoryManager.getInstance();
                RuleManager.getInstance();
                ListRuleManager.getInstance();
                WapRuleManager.getInstance();
                WebConfigManager.getInstance();
                AdConfigManager.getInstance();
                ConfigStore.init();

                handler.sendEmptyMessage(100);
            }
        }).start();
    }

    public final void goToMainIfReady() {
        // In the foreground the jump happens now, and otherwise the flag is set for the next
        // onResume. For example, the user taps the ad, onPause clears resumed, the ad's dismissal
        // sets it, and returning to the app opens MainActivity.
        if (resumed) {
            openActivity(MainActivity.class);
            finish();
        } else {
            resumed = true;
        }
    }

}
