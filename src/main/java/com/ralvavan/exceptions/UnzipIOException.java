package com.ralvavan.exceptions;

import android.content.Context;

import java.io.IOException;

/**
 * Extracting an archive failed for another reason than the free space.
 */
public class UnzipIOException extends IOException {

    public UnzipIOException(Context context) {
        super("Unzip failed");
    }
}
