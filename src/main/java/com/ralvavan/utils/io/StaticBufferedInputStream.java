package com.ralvavan.utils.io;

import java.io.InputStream;

/**
 * Buffered stream reading through one static buffer, for streams used one at a time on the
 * same thread.
 */
public class StaticBufferedInputStream extends SharedBufferedInputStream {

    private static final byte[] BUFFER = new byte[16384];

    public StaticBufferedInputStream(InputStream in) {
        super(in, BUFFER);
    }
}
