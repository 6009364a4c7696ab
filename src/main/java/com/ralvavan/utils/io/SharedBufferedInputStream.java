package com.ralvavan.utils.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Buffered stream reading through a buffer given by the caller, so one buffer serves the streams
 * used one after the other (not at the same time).
 */
public class SharedBufferedInputStream extends BufferedInputStream {

    public SharedBufferedInputStream(InputStream in, byte[] buffer) {
        super(in, 1);
        buf = buffer;
    }
}
