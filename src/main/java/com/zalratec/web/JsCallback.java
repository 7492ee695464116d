/*
 * Declares a nested checked exception type with a fixed serialVersionUID, and a constructor that
 * takes a WebView, a script function name and an id.
 */
package com.zalratec.web;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class JsCallback {

    public static class JsCallbackException extends Exception {

        public static final long serialVersionUID = 1L;

        public JsCallbackException(String msg) {

        }

    }

    public JsCallback(WebView web, String jsFuncName, int id) {
        WeakReference<WebView> webViewRef = new WeakReference<>(web);

    }

}
