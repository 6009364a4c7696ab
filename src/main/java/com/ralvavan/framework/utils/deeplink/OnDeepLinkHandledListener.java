package com.ralvavan.framework.utils.deeplink;

import android.content.Intent;

/**
 * Told when a deep link is handled, with the intent to start (null when there is none).
 */
public interface OnDeepLinkHandledListener {

    void onDeepLinkHandled(Intent intent);
}
