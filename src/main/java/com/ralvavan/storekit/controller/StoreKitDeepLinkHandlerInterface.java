/*
 * Deep link handling that can also reject malformed links and cancel pending work.
 */
package com.ralvavan.storekit.controller;

import android.content.Context;
import android.net.Uri;

import com.ralvavan.framework.utils.deeplink.DeepLinkHandlerInterface;

/**
 * Deep link handler of StoreKit
 */
public interface StoreKitDeepLinkHandlerInterface extends DeepLinkHandlerInterface {

    boolean isDeepLinkMalformed(Context context, Uri data);

    void cancel();

    /**
     * Cancels only the work for the given link.
     */
    void cancel(String deepLinkUrl);
}
