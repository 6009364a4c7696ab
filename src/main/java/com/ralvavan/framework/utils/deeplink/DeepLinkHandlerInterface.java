package com.ralvavan.framework.utils.deeplink;

import android.app.Activity;
import android.content.Context;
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

    /**
     * @return true when the uri is a deep link this handler can open
     */
    boolean isUrlDeepLink(Context context, Uri uri);

    void handleDeepLink(Activity activity, Uri data, OnDeepLinkHandledListener listener, DeepLinkOrigin deepLinkOrigin);
}
