/*
 * Configures a WebView once at construction and reports scroll changes to a single
 * OnScrollChangedListener. Setup is skipped in the layout editor preview, where isInEditMode is
 * true. initSettings stores the WebSettings in the settings field, which getWebSettings fills
 * lazily when construction skipped setup. getScrollRemaining tells callers how far the page is
 * from its bottom.
 */
package com.zalratec.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.common2.NetworkUtil;
import app.log.LogHelper;
import app.common.DeviceInfo;

public  class QihooWebView extends WebView {
	public final static String TAG = QihooWebView.class.getName();
	public OnScrollChangedListener scrollListener;
    public WebSettings settings;
	public interface OnScrollChangedListener{
		public void onScrolled(int l,int t,int oldl,int oldt);
	}

	public QihooWebView(Context context) {
		super(context);
        if(!isInEditMode()) {
            initSettings();
        }
	}

    public QihooWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
        if(!isInEditMode()) {
            initSettings();
        }
	}

    public QihooWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        if(!isInEditMode()) {
            initSettings();
        }
	}
	
	/**
	 * Content height scaled to screen pixels minus the bottom edge of the visible area; e.g.
	 * content 2000 at scale 1.5 is 3000, and with height 800 and scrollY 2000 it returns 200. Zero
	 * or less means the bottom is showing.
	 */
	public float getScrollRemaining() {
		return (getContentHeight() * getScale() - (getHeight() + getScrollY()));
	}

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public final void initSettings() {

	    this.settings = getSettings();
        this.settings.setJavaScriptCanOpenWindowsAutomatically(true);
        this.settings.setJavaScriptEnabled(true);
        this.settings.setAppCacheEnabled(true);
        this.settings.setBuiltInZoomControls(false);
        this.settings.setSupportZoom(false);
        this.settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        this.settings.setUseWideViewPort(true);

		if (NetworkUtil.isNetworkAvailable()) {
			this.settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			this.settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
        this.settings.setDefaultTextEncodingName("UTF-8");
        this.settings.setDomStorageEnabled(true);
        this.settings.setPluginState(WebSettings.PluginState.ON);
        this.settings.setAllowFileAccess(true);
        this.settings.setGeolocationEnabled(true);
        this.settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        this.settings.setNeedInitialFocus(false);
        this.settings.setLoadWithOverviewMode(true);
        this.settings.setDatabaseEnabled(true);
        this.settings.setAppCacheEnabled(true);
        // setMixedContentMode exists only from Lollipop, hence the version check.
        if (DeviceInfo.sdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            this.settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        this.setScrollbarFadingEnabled(true);
        this.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);

        this.setMapTrackballToArrowKeys(false);

        super.removeJavascriptInterface("searchBoxJavaBridge_");
        removeSearchBoxBridge();
	}
		
	/**
	 * Returns true only when running below JELLY_BEAN_MR1 and the removal did not throw; a thrown
	 * exception is logged with its message and false is returned.
	 */
	public boolean removeSearchBoxBridge() {
		// 低于 Android 4.2 时移除系统注入的 searchBoxJavaBridge_
		try {
			if (DeviceInfo.sdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				super.removeJavascriptInterface("searchBoxJavaBridge_");
				return true;
			}
		} catch (Exception e) {
			LogHelper.error(TAG, e.getMessage());
		}
		return false;
	}

    public  WebSettings getWebSettings() {
        // Null only when the constructor skipped initSettings in edit mode.
        if(this.settings==null){
            this.settings = super.getSettings();
        }
        return this.settings;
    }

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The listener is told before the superclass handles the change.
		if (this.scrollListener != null) {
			scrollListener.onScrolled(l, t, oldl, oldt);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		// Only one listener is kept; a new one replaces the old, and null stops the calls.
		this.scrollListener = listener;
	}
}
