package com.ralvavan.dp.kioskwidgets.cache;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.ralvavan.dp.kioskwidgets.view.customview.AQWebView;
import com.ralvavan.utils.cache.CacheService;

import java.util.Map;

/**
 * This singleton keeps a pool of {@link WebView}, indexed by page ID.
 */
public class WebViewManager
{
    private static WebViewManager         _webViewManager;
    /**
     * Views are keyed by page ID; null or empty IDs are never stored or looked up.
     */
    private CacheService<String, WebView> _webCellViewCache;

    private WebViewManager()
    {
        // keeps up to 4 views
        _webCellViewCache = new CacheService<>(4, 3600 * 1000 * 1000L);
    }

    public static WebViewManager getInstance()
    {
        if (_webViewManager == null)
        {
            _webViewManager = new WebViewManager();
        }
        return _webViewManager;
    }

    public void cacheWebView(String journalIssuePageID, WebView webViewToCache)
    {
        if (!TextUtils.isEmpty(journalIssuePageID))
        {
            _webCellViewCache.put(journalIssuePageID, webViewToCache);
        }
    }

    public void clear(Context context)
    {
        // Only views whose context is that same instance are removed. Views of other contexts stay
        // in the cache.
        Map<String, WebView> all = _webCellViewCache.getAll();
        for (Map.Entry<String, WebView> stringWebViewEntry : all.entrySet())
        {
            if (stringWebViewEntry.getValue().getContext() != null && stringWebViewEntry.getValue().getContext() == context)
            {
                _webCellViewCache.removeKey(stringWebViewEntry.getKey());
            }
        }
    }

    /**
     * Try to retrieve the {@link WebView} which correspond to the given {@code journalIssuePageID}
     *
     * @return the {@link WebView}, or null if not exists
     */
    public WebView getWebView(String journalIssuePageID)
    {
        if (!TextUtils.isEmpty(journalIssuePageID))
        {
            WebView result = _webCellViewCache.get(journalIssuePageID);
            return result;
        }

        return null;
    }

    public boolean isEmpty()
    {
        // A cache with no entries counts as empty.
        return _webCellViewCache == null || _webCellViewCache.size() == 0;
    }

    /**
     * Retrieve the webView, and remove it from the cache.
     */
    public WebView poolWebView(String journalIssuePageID)
    {
        // Unlike getWebView, this hands the view over and removes it, so it is never given to two
        // callers.
        if (!TextUtils.isEmpty(journalIssuePageID))
        {
            WebView webView = _webCellViewCache.pool(journalIssuePageID);
            return webView;
        }
        return null;
    }

    /**
     * Remove the {@link WebView} from the cache if exists
     */
    public void remove(AQWebView aqWebView)
    {
        // Entries are matched by the view value, not by key.
        _webCellViewCache.removeValue(aqWebView);
    }

}
