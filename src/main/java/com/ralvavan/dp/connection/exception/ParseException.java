package com.ralvavan.dp.connection.exception;

/**
 * Thrown when a server response can't be parsed.
 */
public class ParseException extends RuntimeException {

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
