package com.ralvavan.dp.connection.error;

import android.support.annotation.NonNull;

import com.android.volley.VolleyError;

/**
 * Subclass of {@link VolleyError} to return {@link ConnectionError}
 *
 */
public class VolleyConnectionError extends VolleyError {

    /**
     * Carries a ConnectionError through Volley's error callback. The factory unwraps it and
     * returns this exact instance.
     */
    private ConnectionError _connectionError;

    /**
     * Instantiates a new volley connection error.
     *
     * @param connectionError the connection error
     */
    public VolleyConnectionError(@NonNull ConnectionError connectionError) {
        _connectionError = connectionError;
    }

    /**
     * Gets the connection error.
     *
     * @return the connection error
     */
    public ConnectionError getConnectionError() {
        return _connectionError;
    }
}
