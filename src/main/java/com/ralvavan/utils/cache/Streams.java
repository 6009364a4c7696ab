package com.ralvavan.utils.cache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class Streams {

    /**
     * Skips by reading, for streams whose data must go through read (e.g. to be decrypted).
     *
     * @return the number of bytes skipped, less than byteCount at the end of the stream
     */
    public static long skipByReading(InputStream in, long byteCount) throws IOException {
        byte[] buffer = new byte[4096];
        long skipped = 0;
        while (skipped < byteCount) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, byteCount - skipped));
            if (read == -1) {
                break;
            }
            skipped += read;
        }
        return skipped;
    }
}
