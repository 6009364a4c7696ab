package com.ralvavan.dp.connection.exception;

/**
 * Thrown when the kiosk certificate can't be found or read.
 */
public class CertificateNotFoundException extends RuntimeException {

    public CertificateNotFoundException(String message) {
        super(message);
    }
}
