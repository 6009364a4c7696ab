package com.ralvavan.utils.debug;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Debug screen: shows the page of a web view element alone, in a plain WebView ("extra_url").
 */
public class PureWebViewActivity extends Activity {

    public static final String EXTRA_URL = "extra_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
