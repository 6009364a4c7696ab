package com.ralvavan.framework.utils.net.exceptions;

import java.io.IOException;

/**
 * An HTTP request answered with an unexpected status code.
 */
public class HttpException extends IOException {

    private final int _statusCode;

    public HttpException(int statusCode) {
        super("HTTP status " + statusCode);
        _statusCode = statusCode;
    }

    public int getStatusCode() {
        return _statusCode;
    }
}
