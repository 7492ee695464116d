/*
 * Shows one web page in a WebView under an action bar, taking the address and title from the
 * launching intent's "url" and "title" extras. onCreate reads those extras through onNewIntent
 * before it sets the title and loads the page. A WebViewClient switches between a progress bar,
 * the web view and an error view as each load starts, fails or finishes. The error view's refresh
 * button reloads the same address, and a spacer view is sized to the top system inset.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zalratec.view.QihooWebView;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.zalratec.widget.SimpleActionBar;
import com.shuqi.contq4.R;

import app.util.StatusBarUtil;

public class ReaderWebActivity extends BaseActivity implements FitSystemWindowsLinearLayout.OnFitSystemWindowsListener {

    @AutoFind(id = R.id.actionbar_head)
    public SimpleActionBar actionBar;

    @AutoFind(id = R.id.loading_view)
    public ProgressBar loadingView;

    @AutoFind(id = R.id.search_web)
    public QihooWebView webView;

    @AutoFind(id = R.id.view_status)
    public View statusView;

    public ErrorView errorView;

    public String title;
    public String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);
        setContentLayout(R.layout.activity_reader_web, false);

        ((FitSystemWindowsLinearLayout) findViewById(R.id.main_layout)).setFitsListener(this);

        // Created before the WebViewClient is installed, so the client's callbacks find it set.
        this.errorView = new ErrorView(this);
        this.errorView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the stored address, not the page that failed, so a failed link followed
                // inside the page is not retried.
                webView.loadUrl(url);
            }
        });

        webView.setBackgroundResource(R.color.transparent);
        webView.setWebViewClient(new WebViewClient() {

            // Shared by the three callbacks below. It is cleared when a load starts and set on
            // error. onPageFinished still runs after a failed load, so this flag keeps the web
            // view hidden and the error view shown.
            private boolean loadFailed;

            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (!loadFailed) {
                    webView.setVisibility(View.VISIBLE);
                    if (errorView != null) {
                        errorView.hideError();
                    }
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap facIcon) {
                loadFailed = false;
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                super.onPageStarted(view, url, facIcon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadFailed = true;
                if (errorView != null) {
                    errorView.showError();
                    webView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every clicked link in this same view; returning true stops the system from
                // opening it elsewhere.
                view.loadUrl(url);
                return true;
            }
        });
        // Must run before the next two lines, because it fills url and title from the intent;
        // otherwise both would still be null.
        onNewIntent(getIntent());
        actionBar.setText(title);
        webView.loadUrl(url);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (null != intent) {
            this.url = intent.getStringExtra("url");
            this.title = intent.getStringExtra("title");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onFitSystemWindows(Rect insets) {
        if (statusView != null) {
            ViewGroup.LayoutParams layoutParams = statusView.getLayoutParams();
            if (layoutParams != null) {
                // Makes the spacer as tall as the status bar, for example 72 px when insets.top is
                // 72, so content starts below it.
                layoutParams.height = insets.top;
                statusView.setLayoutParams(layoutParams);
            }
        }
        return true;
    }
}
