/*
 * Static helpers that each take the calling WebView first: they return URL settings from
 * UrlManager, forward load and close events to a NovelWebView, open app activities by class name,
 * post community messages to WorkPool, and show toasts or convert sizes.
 */
package com.zalratec.web;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Toast;

import com.zalratec.control.WorkPool;

import app.download.BookshelfManager;
import app.util.StringUtils;
import app.common2.AppUtil;
import app.config.UrlManager;

import java.util.AbstractMap;
import java.util.Iterator;

import org.json.JSONObject;

public class WebViewInterface {

    public static String getUrlConfig(WebView webview, String pageName) {
        String data = UrlManager.getInstance().getUrl(pageName);
        // A lookup that StringUtils.isEmpty treats as empty comes back as "", so callers never
        // receive null here.
        if (!StringUtils.isEmpty(data)) {
            return data;
        } else {
            return "";
        }
    }

    public static String getUrlSubfix(WebView webview) {
        return UrlManager.getInstance().getQueryParams();
    }

    public static void onLoaded(WebView webview, double dfWidth) {
        // Only a NovelWebView reacts; any other WebView makes this a no-op.
        if (webview instanceof NovelWebView)
            ((NovelWebView) webview).onPageLoaded();
    }

    public static void openActivity(WebView webview, String activityname, JSONObject action) {
        // Only a page of the app's own server may open its screens.
        String url = webview.getUrl();
        if (url == null || !url.startsWith(UrlManager.getBaseUrl() + "/")) {
            return;
        }
        try {
            Class c = Class.forName(activityname);
            // Classes that are not Activity subclasses are skipped without any error.
            if (Activity.class.isAssignableFrom(c)) {
                Intent intent = new Intent(webview.getContext(), c);

                if (null != action) {
                    Iterator<String> keys = action.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // optString turns each value into a string, so every extra arrives as a
                        // String and a nested object arrives as its JSON text.
                        intent.putExtra(key, action.optString(key));
                    }
                }

                webview.getContext().startActivity(intent);
            }
        } catch (ClassNotFoundException e) {
            // An unknown class name is logged and swallowed, so nothing opens.
            e.printStackTrace();
        }
    }

    public static int getHeight(WebView webview){
        return webview.getHeight();
    }

    public static boolean isOnBookShelf(WebView webView, String key) {
        return BookshelfManager.getInstance().hasRecord(key);
    }

    public static void sendCommunityMsg(WebView webView, int nGroupId) {
        // The one-argument form posts the group id paired with an empty URL string.
        WorkPool.getInstance().post(WorkPool.WorkPoolMsg.COMMUNITY_MSG, new AbstractMap.SimpleEntry(nGroupId, ""));
    }

    public static void sendCommunityMsg(WebView webView, int nGroupId, String szUrl) {
        WorkPool.getInstance().post(WorkPool.WorkPoolMsg.COMMUNITY_MSG, new AbstractMap.SimpleEntry(nGroupId, szUrl));
    }

    public static void showToast(WebView webView, String message) {
        Toast.makeText(webView.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static int getPx(WebView webview, float nDp) {
        return AppUtil.dpToPx(nDp);
    }

    public static void close(WebView webview) {
        if (webview instanceof NovelWebView)
            ((NovelWebView) webview).close();
    }

    public static void forceClose(WebView webview) {
        // Unlike close, this calls notifyClosed on the NovelWebView.
        if (webview instanceof NovelWebView)
            ((NovelWebView) webview).notifyClosed();
    }

    public static void openUrl(WebView webview, String url) {
        AppUtil.openUrl(webview.getContext(), url);
    }
}
