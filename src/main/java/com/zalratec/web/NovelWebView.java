/*
 * A WebView that reports page start, progress, errors, loaded pages and closing to one optional
 * NovelWebListener. A load counts as successful only if every title the page reports is exactly
 * "ok"; otherwise its finish goes through the same error path as a real load error. Page scripts
 * can also report the page as loaded, or close it, through WebViewInterface, which calls
 * onPageLoaded, close and notifyClosed here.
 */
package com.zalratec.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.common.web.WebChromeBridge;
import app.log.LogHelper;

public class NovelWebView extends WebView {
    public static final String CLASS_NAME = NovelWebView.class.getName();
    /**
     * Reset to 0 at each page start; 2 means a title other than "ok" arrived, and 1 means an error
     * has already been reported for this load.
     */
    public int pageState = 0;
    public boolean animEnabled = true;

    /**
     * Every notify method checks this for null, so a view without a listener drops its events.
     */
    public NovelWebListener listener = null;

    public NovelWebView(Context context) {
        super(context);
        initWebView();
    }

    public NovelWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public NovelWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView();
    }

    public void notifyClosed() {
        if (listener != null) {
            listener.onClosed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void initWebView(){
        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                notifyPageStarted(url, favicon);
                // The state is reset after the listener is told, so this load starts with no
                // failure recorded.
                pageState = 0;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Example: a page titled "Not Found" leaves state 2, so finishing reports code -1
                // with an empty description and sets state 1; a page titled "ok" stays at 0 and is
                // shown; state 1 reports nothing more.
                if(pageState == 2) {
                    this.onReceivedError(view, -1, "", url);
                } else if(pageState == 0) {
                    onPageLoaded();
                }
                LogHelper.debug(CLASS_NAME, "webview height:" + getMeasuredHeight());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                notifyError(errorCode, description, failingUrl);
                // With state 1, the later onPageFinished neither shows the page nor reports a
                // second error.
                pageState = 1;
            }
        });

        // The bridge gets the name and class of WebViewInterface, whose static methods all take
        // the calling WebView as their first argument.
        setWebChromeClient(new WebChromeBridge(WebViewInterface.class.getSimpleName(), WebViewInterface.class) {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder pop = new AlertDialog.Builder(view.getContext()).setTitle("").setMessage(message).setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                // The dialog cannot be cancelled, so the script's alert stays pending until the
                // button calls confirm.
                pop.setCancelable(false);
                pop.create();
                pop.show();
                // True tells the WebView that this client handles the alert.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                notifyProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Only a new page start sets the state back to 0, so a later "ok" title does not
                // undo a failure.
                if(!title.equals("ok")) {
                    pageState = 2;
                }
            }
        });

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    }

    //! 页面加载结束回调
    public void onPageLoaded() {
        showView();

        if (listener != null) {
            listener.onPageFinished2();
        }
    }

    //! 显示WebView
    public void showView() {
        setVisibility(VISIBLE);
    }

    public void setAnim(boolean anim) {
        this.animEnabled = anim;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setJSEnable(boolean enable) {
        WebSettings settings = getSettings();
        if (settings != null) {
            settings.setJavaScriptEnabled(enable);
        }
    }

    public void setListener(NovelWebListener listener) {
        this.listener = listener;
    }

    /**
     * Both paths end in onClosed; the animated path calls it only when the 600 ms animation ends.
     */
    public void close() {
        if (animEnabled) {
            animateHeight();
        } else {
            if (listener != null) {
                listener.onClosed();
            }
        }
    }

    public class HeightAnimation extends Animation {
        public final float startHeight;
        public final float heightDelta;

        public HeightAnimation(float targetHeight, float currentHeight) {
            this.startHeight = currentHeight;
            this.heightDelta = targetHeight - currentHeight;
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.LayoutParams para = getLayoutParams();
            // Example: starting at 400 with target 0 gives a delta of -400, so the height is 300
            // at time 0.25 and 200 at time 0.5.
            para.height = (int) (startHeight + heightDelta * interpolatedTime);
            // A computed height of 0, as at time 1 when shrinking to 0, is not applied, so the
            // view keeps its last nonzero height.
            if (para.height != 0) {
                setLayoutParams(para);
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    public void animateHeight() {
        // Shrinks from the current measured height down to 0.
        Animation anim = new HeightAnimation(0, getMeasuredHeight());
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onClosed();
                }
            }
        });
        anim.setDuration(600);
        startAnimation(anim);
    }

    public void notifyPageStarted(String url, Bitmap favicon) {
        if (listener != null) {
            listener.onPageStarted2(url, favicon);
        }
    }

    public void notifyProgress(int newProgress) {
        if (listener != null) {
            listener.onProgress(newProgress);
        }
    }

    public void notifyError(int errorCode, String description, String failingUrl) {
        if (listener != null) {
            listener.onError(errorCode, description, failingUrl);
        }
    }

    /**
     * Every method is empty, so a listener overrides only the events it needs.
     */
    public static class NovelWebListener {
        public void onClosed() {

        }

        public void onProgress(int newProgress) {

        }

        public void onError(int errorCode, String description, String failingUrl) {

        }

        public void onPageStarted2(String url, Bitmap favicon) {
        }

        public void onPageFinished2() {

        }
    }
}
