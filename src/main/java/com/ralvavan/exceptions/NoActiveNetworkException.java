package com.ralvavan.exceptions;

import android.content.Context;

/**
 * A network is available, but none of the types the task may use.
 */
public class NoActiveNetworkException extends NoNetworkException {

    public NoActiveNetworkException(Context context) {
        super(context);
    }
}
