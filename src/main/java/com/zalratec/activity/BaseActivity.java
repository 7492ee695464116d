/*
 * Every screen passes through onCreate here, which picks the theme from ThemeManager before the
 * views exist, and through setContentLayout, which inflates the layout and then fills @AutoFind
 * fields by reflection. The loading dialog is created on first use, hidden between uses and
 * dismissed in onDestroy, which also sets destroyed. The other helpers hand their work to AppUtil,
 * ConfirmDialogs, StatusBarUtil and LogHelper without keeping state of their own.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalratec.control.ThemeManager;

import app.common2.AppUtil;
import app.dialog.LoadingDialog;
import app.log.LogHelper;
import app.photo.ConfirmDialogs;
import app.util.StatusBarUtil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Parent of every screen: applies the day/night theme, fills @AutoFind fields when the layout is
 * set, and offers the shared helpers (screen start with animation, loading dialog, toasts, confirm
 * dialog, window flags, event logging).
 */
public class BaseActivity extends FragmentActivity {

    public static final String TAG = "BaseActivity";

    /**
     * Marks a public view field to be looked up with findViewById(id) by setContentLayout.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface AutoFind {
        /**
         * The view id passed to findViewById; a field whose id is not in the layout gets null.
         */
        int id();
    }

    /** Set in onDestroy, so late callbacks can tell the screen is gone. */
    public boolean destroyed = false;
    /**
     * Created by the first showLoading and reused for every later one.
     */
    public LoadingDialog loadingDialog;
    /** Toasts kept per message (string id or text) so a repeated message reuses its Toast. */
    public HashMap<Object, Toast> toastCache = new HashMap<Object, Toast>();
    public boolean swipeBackEnable = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before any view is created.
        ThemeManager.Theme theme = ThemeManager.getInstance().getCurrentTheme();
        // Returning false skips setTheme, so the theme from the manifest stays.
        if (canChangeTheme(theme)) {
            setTheme(ThemeManager.getInstance().getThemeStyle(theme));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        if (loadingDialog != null) {
            // Dismissed before super.onDestroy so its window is not left attached to a destroyed
            // screen.
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Whether this screen follows the day/night theme; subclasses that draw their own colours
     * return false.
     */
    public boolean canChangeTheme(ThemeManager.Theme theme) {
        return true;
    }

    /**
     * setContentView, then fills every @AutoFind field of this class and its parents. The flag is
     * kept for callers; every caller passes false.
     */
    public void setContentLayout(int layoutId, boolean unused) {
        setContentView(layoutId);
        injectViews();
    }

    public final void injectViews() {
        // Starts at the runtime class and walks up, stopping at BaseActivity so framework classes
        // are never scanned. For AboutActivity its three fields are filled, then cls becomes
        // BaseActivity and the loop ends.
        Class<?> cls = getClass();
        while (cls != null && cls != BaseActivity.class) {
            // getDeclaredFields covers private fields of each class too, but not inherited ones,
            // hence the walk up.
            for (Field field : cls.getDeclaredFields()) {
                AutoFind find = field.getAnnotation(AutoFind.class);
                if (find == null) {
                    continue;
                }
                try {
                    // Needed for non-public fields; public ones pass without it.
                    field.setAccessible(true);
                    // A view of the wrong type makes set throw; the error is logged, that field
                    // keeps its old value and the other fields are still filled.
                    field.set(this, findViewById(find.id()));
                } catch (Exception e) {
                    LogHelper.error(TAG, "AutoFind " + field.getName() + ": " + e);
                }
            }
            cls = cls.getSuperclass();
        }
    }

    public void openActivity(Class<?> cls) {
        // Both forms start the screen through AppUtil with its transition animation.
        AppUtil.startActivityWithAnimation(this, cls);
    }

    public void openActivity(Intent intent) {
        AppUtil.startActivityWithAnimation(this, intent);
    }

    public void showLoading() {
        showLoading(null);
    }

    public void showLoading(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.setMessage(msg);
        loadingDialog.show();
    }

    /** Safe to call when nothing is shown. */
    public void hideLoading() {
        if (loadingDialog != null) {
            // hide keeps the dialog for the next showLoading; only onDestroy dismisses it.
            loadingDialog.hide();
        }
    }

    /** Shows the delete progress; screens that delete build their own dialog. */
    public void showDeleteDialog() {
        showLoading();
    }

    public void showToast(int resId) {
        AppUtil.showToast(this, resId);
    }

    public void showToast(String text) {
        AppUtil.showToast(this, text);
    }

    public void showMessage(int msgId) {
        showToast(msgId);
    }

    public void showMessage(String msg) {
        showToast(msg);
    }

    public void showConfirmDialog(int message, View.OnClickListener listener) {
        ConfirmDialogs.showConfirmDialog(this, message, listener);
    }

    public void showConfirmDialog(String message, View.OnClickListener listener) {
        // The text form goes to showConfirmMessage, the id form to showConfirmDialog.
        ConfirmDialogs.showConfirmMessage(this, message, listener);
    }

    /** Adds or clears the window's fullscreen flag (status bar hidden). */
    public void setFullscreen(boolean fullscreen) {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        if (fullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Reading screens: fullscreen with the system bars hidden until swiped in.
     */
    public void applyFullScreen() {
        setFullscreen(true);
        Window window = getWindow();
        // The immersive flags need API 19; below it only FLAG_FULLSCREEN applies.
        if (window != null && Build.VERSION.SDK_INT >= 19) {
            // The LAYOUT flags lay the content out as if the bars were hidden, so it does not jump
            // when a swipe brings them back.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /** Lets the content use the notch area once the window is attached. */
    public void setupWindow() {
        if (getWindow() != null) {
            StatusBarUtil.applyNotchModeToWindow(getWindow());
        }
    }

    /** There is no swipe-back layout; the flag is only kept. */
    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
    }

    /**
     * Analytics: the SDK is not served, so events are only logged. One name per form:
     * logEvent(String) for a bare event, trackEvent(String,String,int) for an event with an
     * attribute and a value.
     */
    public void logEvent(String event) {
        LogHelper.debug(TAG, "event:" + event);
    }

    public void trackEvent(String event, String key, int value) {
        // Example: trackEvent("read", "page", 3) logs event:read page=3.
        LogHelper.debug(TAG, "event:" + event + " " + key + "=" + value);
    }
}
