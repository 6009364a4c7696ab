package com.ralvavan.framework.utils.deeplink;

import android.app.Activity;
import android.net.Uri;

/**
 * Handles the deep links opened from the reader, the banners and the web views.
 */
public interface DeepLinkHandlerInterface {

    enum DeepLinkOrigin {
        deepLinkFromReader,
        deepLinkFromBanner,
        deepLinkFromWebView
    }

    void handleDeepLink(Activity activity, Uri data, OnDeepLinkHandledListener listener, DeepLinkOrigin deepLinkOrigin);
}
