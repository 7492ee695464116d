/*
 * Shows a web page named by the "url" extra inside a NovelWebView. The listener's events switch
 * between the web view and an error view, drive the progress bar and loading dialog, and track the
 * current URL. Retry reloads the page that most recently started loading. Back first walks the web
 * history and closes the screen only when there is no page to go back to. The status spacer is
 * sized from the system insets.
 */
package com.zalratec.activity;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zalratec.web.NovelWebView;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.shuqi.contq4.R;

import app.dialog.LoadingDialog;
import app.util.StringUtils;
import app.util.StatusBarUtil;
import app.log.LogHelper;

/**
 * 各种webview显示界面
 */

public class WebViewActivity extends BaseActivity implements FitSystemWindowsLinearLayout.OnFitSystemWindowsListener {
    public static final String TAG = WebViewActivity.class.getName(); // TAG
    public NovelWebView webView;    //网页视图
    /**
     * Rewritten on every page start, so retry reloads the last page that began loading rather than
     * the original extra. While it is empty, loadUrl does nothing.
     */
    public String url = "";            //链接
    public ErrorView errorView;    //错误视图
    public ProgressBar progressBar;    //进度条
    @BaseActivity.AutoFind(id = R.id.view_status)
    public View statusView;

    /**
     * 回退键监听事件
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 建立
     *
     * @param savedInstanceState 保存Bundle实例
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);
        setContentLayout(R.layout.activity_web_view, false);
        FitSystemWindowsLinearLayout mainLayout = (FitSystemWindowsLinearLayout) findViewById(R.id.main_layout);
        mainLayout.setFitsListener(this);
        // Built in code rather than found in the layout; its refresh button reloads the current
        // url.
        errorView = new ErrorView(this);
        errorView.setText("加载失败");
        errorView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadUrl();
            }
        });

        errorView.setBackButtonVisibility(true);
        errorView.setBackButtonLisntener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through onBackPressed, so the back button also steps back through web
                // history before finishing.
                onBackPressed();
            }
        });

        webView = (NovelWebView) findViewById(R.id.web_view);
        webView.setListener(new NovelWebView.NovelWebListener() {
            @Override
            public void onError(int errorCode, String description, final String failingUrl) {
                LogHelper.debug(TAG, "load fail:" + url + " description:" + description);
                // Host lookup and connection failures get the network message; every other error
                // code gets the server message.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT) {
                    errorView.setText(getString(R.string.network_error_and_refresh));
                } else {
                    errorView.setText(getString(R.string.server_error));
                }
                // Hides the web view, shows the error view and dismisses the loading dialog.
                updateViewState(true);
                hideLoading();
            }

            @Override
            public void onProgress(int newProgress) {
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onClosed() {
                finish();
            }

            @Override
            public void onPageStarted2(final String url, final Bitmap favicon) {
                LogHelper.debug(TAG, "load url:" + url);
                // The parameter shadows the field, so the field is qualified with the outer class.
                WebViewActivity.this.url = url;
                showLoadingDialog();
            }

            @Override
            public void onPageFinished2() {
                // Restores the web view, hides the error view and fills the progress bar.
                updateViewState(false);
                progressBar.setProgress(100);
                hideLoading();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        // The field is overwritten only when the extra is present; otherwise it stays empty and
        // nothing loads.
        if (getIntent().hasExtra("url")) {
            url = getIntent().getStringExtra("url");
        }
        loadUrl();
    }

    /**
     * 破坏
     *
     * 可以做一些清理工作和释放资源到得操作
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Releases the web view's resources once the activity is being destroyed.
            webView.destroy();
        }
    }

    public final void loadUrl() {
        // Skips loading when StringUtils reports the url as empty.
        if (!StringUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    public final void showLoadingDialog() {
        // loadingDialog is declared outside this class. It is created once with a show delay of
        // 1000 and then reused, so each page start only calls show again.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setShowDelay(1000);
        }
        loadingDialog.show();
    }

    public final void updateViewState(final boolean error) {
        // true swaps the web view for the error view, and false does the reverse.
        if (error) {
            webView.setVisibility(View.GONE);
            errorView.showError();
        } else {
            webView.setVisibility(View.VISIBLE);
            errorView.hideError();
        }
    }

    @Override
    public boolean onFitSystemWindows(Rect insets) {
        // Sets the status spacer height to insets.top, the same way VersionUpdateActivity does,
        // and returns true in every case.
        if (statusView != null) {
            ViewGroup.LayoutParams params = statusView.getLayoutParams();
            if (params != null) {
                params.height = insets.top;
                statusView.setLayoutParams(params);
            }
        }
        return true;
    }
}
