/*
 * A WebView that picks network or cache-only loading from the current connectivity, and reloads
 * only on a first load, a new URL or a switch from online to offline. loadUrl always goes through
 * internalLoadUrl; onResume does too once a URL is stored, and attaching to a window or becoming
 * visible calls onResume. That shared path keeps the last URL and a three-state flag telling
 * whether the last load ran offline, online or not at all. The page-finished and error flags are
 * cleared before each real load and are otherwise set only through their setters. Touches are
 * dropped while navigation is disabled.
 */
package com.ralvavan.dp.kioskwidgets.view.customview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AQWebView extends WebView
{

    protected boolean _isPageFinished = false;
    protected boolean _anErrorOccurred = false;

    private boolean _isNavigable;
    private String _url;
    /**
     * Null means nothing has loaded yet, true means the last load ran offline, and false means it
     * ran online.
     */
    private Boolean _isLastLoadUrlInOffline;

    public AQWebView(Context context)
    {
        this(context, null);
    }

    public AQWebView(Context context, AttributeSet attrs)
    {
        this(context, attrs, -1);
    }

    public AQWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initialize();
    }

    @SuppressWarnings("deprecation")
    private void initialize()
    {
        _isNavigable = true;
        // Starting at null makes the first internalLoadUrl do a real load in either branch.
        _isLastLoadUrlInOffline = null;

        WebSettings settings = getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setSaveFormData(true);
        settings.setAllowContentAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        setScrollContainer(true);
        setFocusable(true);
        setFocusableInTouchMode(true);

        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDisplayZoomControls(false);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setSupportZoom(true);

        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(false);
        settings.setDatabaseEnabled(true);

        settings.setBuiltInZoomControls(true);

        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setWebChromeClient(new WebChromeClient()
        {
        });

        getSettings().setDomStorageEnabled(true);
        // Points the application cache at the app's cache directory, which cache-only loading
        // reads from when offline.
        getSettings().setAppCachePath(getContext().getApplicationContext().getCacheDir().getAbsolutePath());
    }

    /**
     * Chooses the cache mode from connectivity and reloads only when the state changes away from
     * online or a different URL is given. Online after offline just resumes without reloading.
     * Offline after online reloads
     * the stored URL from cache.
     */
    private void internalLoadUrl(String url)
    {
        // Kept before _url is overwritten so the online branch can tell whether the URL changed.
        String previousUrl = _url;
        _url = url;

        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or network info is handled as offline.
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;

        if (activeNetwork != null && activeNetwork.isConnected())
        {
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            // Reloads on a first load or a URL change. The same URL, whether the last load was
            // online or offline, only resumes, so for example going online to offline to online
            // with one URL loads once online and once from cache.
            if (_isLastLoadUrlInOffline == null || !TextUtils.equals(url, previousUrl))
            {
                // Cleared before loading so that isPageFinished and isAnErrorOccurred describe the
                // new load, not the previous one.
                setPageFinished(false);
                setAnErrorOccurred(false);

                super.loadUrl(url);
            }
            else
            {
                // Calls the WebView resume directly; this class's onResume would re-enter
                // internalLoadUrl.
                super.onResume();
            }
            _isLastLoadUrlInOffline = false;
        }
        else
        {
            getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);

            // Resumes only when the previous load was also offline; after a first or online load
            // it reloads from cache.
            if (_isLastLoadUrlInOffline != null && _isLastLoadUrlInOffline)
            {
                super.onResume();
            }
            else
            {
                setPageFinished(false);
                setAnErrorOccurred(false);

                // _url already holds the new url here.
                super.loadUrl(_url);
            }
            _isLastLoadUrlInOffline = true;
        }
    }

    public boolean isAnErrorOccurred()
    {
        return _anErrorOccurred;
    }

    public boolean isPageFinished()
    {
        return _isPageFinished;
    }

    @Override
    public void loadUrl(String url)
    {
        internalLoadUrl(url);
    }

    /**
     * Reload the web page and restore the cache policy.
     * <p/>
     * This method can only be invoked from the UI thread.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Dispatches to this class's onResume, so attaching rechecks connectivity and may reload.
        onResume();
    }

    @Override
    public void onResume()
    {
        // With no stored URL there is nothing to reload, so the WebView resumes as is.
        if (!TextUtils.isEmpty(_url))
        {
            internalLoadUrl(_url);
        }
        else
        {
            super.onResume();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean toReturn;

        // When not navigable, the event is reported as unhandled and never reaches the WebView.
        if (_isNavigable)
        {

            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                // On each press, reports a scroll change whose old and new positions are the same.
                onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
            }

            toReturn = super.onTouchEvent(event);

        }
        else
        {
            toReturn = false;
        }

        return toReturn;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);

        // Only the visible state resumes; hiding the window does not pause anything here.
        if (visibility == View.VISIBLE)
            onResume();
    }

    public void setAnErrorOccurred(boolean anErrorOccurred)
    {
        _anErrorOccurred = anErrorOccurred;
    }

    public void setNavigable(boolean isNavigable)
    {
        _isNavigable = isNavigable;
    }

    public void setPageFinished(boolean isPageFinished)
    {
        _isPageFinished = isPageFinished;
    }

}
