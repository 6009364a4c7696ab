package com.ralvavan.dp.reader.layoutelements.webview;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Settings a web view needs to run HTML5 content from the document's files: scripts, DOM storage,
 * databases, local file access.
 */
public class WebViewConfiguration {

    public static void applyHTML5Configuration(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
    }
}
