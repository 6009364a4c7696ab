/*
 * IOException carrying the localized no-network message from the given Context's resources;
 * context must not be null.
 */
package com.ralvavan.exceptions;

import android.content.Context;

import com.ralvavan.framework.R;

import java.io.IOException;

/**
 * No network connection is available.
 */
public class NoNetworkException extends IOException {

    public NoNetworkException(Context context) {
        super(context.getString(R.string.no_network__please_try_again));
    }
}
