package com.ralvavan.exceptions;

import android.content.Context;

import com.ralvavan.framework.R;

import java.io.IOException;

/**
 * The storage has not enough free space for the operation.
 */
public class NoSpaceAvailableException extends IOException {

    public NoSpaceAvailableException(Context context) {
        super(context.getString(R.string.download_error_insufficient_space));
    }
}
