/*
 * On process start, onCreate stores the instance for the static helpers and chains the crash
 * logger in front of the old default handler. It then loads the settings, fills Config with bar
 * sizes, sets up the image loader, creates the notification channel and starts the WorkPool
 * thread. Only getAppContext checks for a null instance. getPackageInfo falls back to a blank info
 * when instance is null, since the NullPointerException is caught, while isServiceRunning needs
 * onCreate to have run.
 */
package com.zalratec;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalratec.control.WorkPool;
import com.shuqi.contq4.R;
import com.utils.config.Config;

import app.download.SettingsStore;
import app.log.CrashLogger;
import app.log.LogHelper;
import app.storage2.DownloadStorage;
import app.util.StatusBarUtil;

import java.io.File;
import java.util.List;

/**
 * Application: loads the settings, starts the work thread, the crash logger and the image loader,
 * creates the foreground-service notification channel and records the system bar heights.
 */
public class ReaderApplication extends Application {

    public static final String TAG = "ReaderApplication";

    public static ReaderApplication instance = null;

    public String packageName;

    public static ReaderApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance == null ? null : instance.getApplicationContext();
    }

    /**
     * Package info of this app; a blank one when the package manager does not know it.
     */
    public static PackageInfo getPackageInfo() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (Exception e) {
            // versionName is set to an empty string so AboutActivity shows just V rather than
            // Vnull.
            PackageInfo info = new PackageInfo();
            info.versionName = "";
            return info;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(String className) {
        ActivityManager manager = (ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE puts no cap on how many entries come back; className must be the full
        // class name, as it is compared with getClassName.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        packageName = getPackageName();

        // Crashes are written to the log folder before the system handler runs.
        CrashLogger crashLogger = CrashLogger.getInstance(this);
        // The old handler is read before the new one is set; reading it afterwards would return
        // the logger itself.
        crashLogger.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashLogger);

        SettingsStore.loadPrefs();
        initBarHeights();
        initImageLoader();
        createServiceChannel();

        if (!WorkPool.getInstance().isAlive()) {
            WorkPool.getInstance().start();
        }
        LogHelper.debug(TAG, "onCreate " + packageName);
    }

    /**
     * Raw system bar heights in px (StatusBarUtil takes its own margin off them) and whether the
     * vendor reports a notch.
     */
    public final void initBarHeights() {
        Resources res = getResources();
        // getIdentifier returns 0 when the platform has no such dimen, and the height is then
        // stored as 0 rather than reading resource 0.
        int resId = res.getIdentifier("status_bar_height", "dimen", "android");
        Config.statusBarHeight = resId > 0 ? res.getDimensionPixelSize(resId) : 0;
        resId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        Config.navBarHeight = resId > 0 ? res.getDimensionPixelSize(resId) : 0;
        // The checks short-circuit: the first one that reports a notch skips the rest.
        Config.hasNotch = StatusBarUtil.hasHuaweiNotch(this) || StatusBarUtil.hasMiuiNotch()
                || StatusBarUtil.hasOppoNotch(this) || StatusBarUtil.isFtFeatureSupported(this);
    }

    public final void initImageLoader() {
        // Three loader threads; denying multiple sizes keeps one decoded size per image in the
        // memory cache.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory();
        try {
            File cacheDir = new File(DownloadStorage.getInstance().getUilCacheDir());
            // mkdirs returns false for a folder that already exists, so its result is not checked.
            cacheDir.mkdirs();
            builder.diskCache(new UnlimitedDiskCache(cacheDir));
        } catch (Exception e) {
            // No storage yet: the loader keeps its default cache folder.
            LogHelper.error(TAG, "uil cache dir: " + e);
        }
        ImageLoader.getInstance().init(builder.build());
    }

    /**
     * Channel "<package>.app_service" used by the update download and the read-aloud foreground
     * notices.
     */
    public final void createServiceChannel() {
        // Notification channels exist only from API 26; older systems take notices without one.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // The id is the package name plus .app_service, and IMPORTANCE_LOW shows notices without
        // sound. Creating an existing id again only updates its name, so this runs on every start.
        NotificationChannel channel = new NotificationChannel(getPackageName() + ".app_service",
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
    }
}
