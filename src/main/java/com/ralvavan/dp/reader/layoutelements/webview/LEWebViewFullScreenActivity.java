/*
 * Shows one web link full screen in a WebView. A spinner sits over a translucent dark background
 * until the requested page finishes loading. onCreate reads the link from the intent extras and
 * finishes if there is none. buildUI builds the views and rewrites remote pdf, doc and ppt links
 * to an embedded document viewer. It then loads the page and schedules a 10-second fallback that
 * attaches the web view under a spinner moved to the top. When the tracked URL finishes, the
 * fallback is cancelled and the spinner is swapped for the web view. Tapped links show the spinner
 * again and become the tracked URL. The lifecycle methods pause, resume and destroy the WebView.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralvavan.dp.reader.R;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.exception.AQReportableActivity;
import com.ralvavan.utils.widgets.OnAnimationEndListener;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

public class LEWebViewFullScreenActivity extends AQReportableActivity implements OnAnimationEndListener {

    /**
     * Static and shared by all instances, so onDestroy must remove pageInitializer, or the posted
     * Runnable would keep this activity alive.
     */
    private static final Handler _handler = SafeHandler.getInstance().createHandler();
    public static String EXTRA_WEB_LINK = "WebLink";
    private FrameLayout _rootLayout;
    private ProgressBar _progressBar;
    private RemoveableLinearLayout _webViewLayoutAnim;
    private WebView _webView;
    /**
     * The link passed in, replaced by the viewer address for document links before loading.
     */
    private String _url;
    /**
     * The URL most recently requested; only its onPageFinished reveals the web view.
     */
    private String _urlToLoad;

    @SuppressLint("NewApi")
    private void pauseWebView(){
        _webView.onPause();
    }

    @SuppressLint("NewApi")
    private void resumeWebView(){
        _webView.onResume();
    }


    protected void buildUI() {
        _rootLayout = new FrameLayout(this);
        _rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Alpha 96 of 255 gives a dimmed backdrop; onFinishedAppear later makes it white.
        _rootLayout.setBackgroundColor(Color.argb(96, 0, 0, 0));

        _webViewLayoutAnim = new RemoveableLinearLayout(this);
        _webViewLayoutAnim.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This activity receives the container's appear and disappear animation callbacks.
        _webViewLayoutAnim.setOnAnimationEnd(this);

        _webView = new WebView(this);
        _webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        WebViewConfiguration.applyHTML5Configuration(_webView);

        _webView.getSettings().setBuiltInZoomControls(true);

        _webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView webview, String url) {
                // Frames or redirects that finish with another URL do not reveal the page. Case is
                // ignored when comparing.
                if (_urlToLoad.equalsIgnoreCase(url)) {
                    _handler.removeCallbacks(pageInitializer);
                    showWebView();
                }
            }

            // Returning true keeps every tapped link in this WebView, showing the spinner and
            // tracking the new URL before loading it.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                showProgressPageLoading();
                _urlToLoad = url;
                view.loadUrl(url);
                return true;
            }
        });

        _webView.setWebChromeClient(new WebChromeClient());

        _webViewLayoutAnim.addView(_webView);

        _progressBar = new ProgressBar(this);
        _progressBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        _progressBar.setBackgroundResource(R.drawable.afdpreaderengine_background_waiting);
        int p = Pixels.convertPixelsToDips(8);
        _progressBar.setPadding(p, p, p, p);
        _progressBar.setIndeterminate(true);
        // At first only the spinner is attached; the web view container is added later by
        // showWebView or showProgressPageLoading.
        _rootLayout.addView(_progressBar);

        setContentView(_rootLayout);
        
        // DISPLAY IF IT'S A DOCUMENT LINK
        if ((_url.endsWith(".pdf") || _url.endsWith(".doc") || _url.endsWith(".ppt")) && ((_url.startsWith("http://") || _url.startsWith("https://") || _url.startsWith("ftp://")))) {
            _url = "https://docs.google.com/viewer?embedded=true&url=" + _url;
        }
        _webView.loadUrl(_url);

        _handler.removeCallbacks(pageInitializer);
        // Any earlier pending fallback is cleared first, so at most one is queued, firing 10000 ms
        // after the load starts.
        _handler.postDelayed(pageInitializer, 10000);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the exit transition with a plain fade-out.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _url = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            _url = extras.getString(EXTRA_WEB_LINK);
            _urlToLoad = _url;
        }
        // Without a link there is nothing to show, so the activity closes without building views.
        if (_url != null) {
            buildUI();
        } else {
            // no url
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the fallback so it cannot touch views after destruction.
        _handler.removeCallbacks(pageInitializer);
        if (_webView != null) {
            // Break reference cycle between a WebView and an Activity
            _webView.setWebViewClient(null);

            _webView.stopLoading();

            // The WebView is detached from its parent before destroy.
            _webViewLayoutAnim.removeView(_webView);
            _webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onFinishedAppear(View animatedObject) {
        // Once the container has finished appearing, the dimmed backdrop becomes solid white.
        _rootLayout.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onFinishedDisappear(View animatedObject) {

    }

    /**
     * Initialized with the instance, so it exists before onCreate calls buildUI.
     */
    Runnable pageInitializer = new Runnable() {
        public void run() {
            showProgressPageLoading();
        }
    };

    @Override
    protected void onPause() {
        pauseWebView();
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumeWebView();
        super.onResume();
    }

    public void showProgressPageLoading() {
        int p = Pixels.convertPixelsToDips(8);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        // The negative top margin of one padding unit pulls the spinner up against the top edge.
        params.setMargins(0, -p, 0, 0);

        _progressBar.setLayoutParams(params);
        _progressBar.setPadding(p, p, p, p);

        // Index 0 places the web content below the spinner. Both checks make repeated calls safe,
        // such as one per tapped link.
        if (_webViewLayoutAnim.getParent() == null) {
            _rootLayout.addView(_webViewLayoutAnim, 0);
        }
        if (_progressBar.getParent() == null) {
            _rootLayout.addView(_progressBar, _rootLayout.getChildCount());
        }
    }

    public void showWebView() {
        // removeView is a no-op if the spinner is already detached, so repeated page finishes are
        // harmless.
        _rootLayout.removeView(_progressBar);
        if (_webViewLayoutAnim.getParent() == null) {
            _rootLayout.addView(_webViewLayoutAnim);
        }
    }

}
