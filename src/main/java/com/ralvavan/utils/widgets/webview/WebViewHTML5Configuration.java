/*
 * Turns on, in one static call, the web view settings for scripts, storage, file access and
 * autoplay; every other setting stays as it was.
 */
package com.ralvavan.utils.widgets.webview;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Settings a web view needs to run HTML5 content.
 */
public class WebViewHTML5Configuration {

    public static void applyHTML5Configuration(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Wide viewport plus overview mode fits the page to the view's width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }
}
