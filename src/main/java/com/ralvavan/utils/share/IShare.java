package com.ralvavan.utils.share;

import android.net.Uri;

/**
 * Shares a message, with an optional link and image, through another app.
 */
public interface IShare {

    /**
     * Told of the end of a share.
     */
    interface IShareCallback {
    }

    void post(CharSequence sharedMessage, CharSequence title, String url, Uri imagePath, IShareCallback callback);
}
