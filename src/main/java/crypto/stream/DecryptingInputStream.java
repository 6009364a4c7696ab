/*
 * Decrypts a stream with a GCM cipher as it is read. A TailBufferInputStream holds back the last
 * authTagSize bytes so they are never returned as data. At end of stream, or on close, those bytes
 * go to decryptFinal as the tag, and the cipher is then destroyed. Array reads decrypt in place in
 * the caller's buffer. Single-byte read, mark and reset throw.
 */
package crypto.stream;

import com.facebook.crypto.cipher.NativeGCMCipher;

import java.io.IOException;
import java.io.InputStream;

public class DecryptingInputStream extends InputStream {

    private final NativeGCMCipher cipher;

    private final TailBufferInputStream tailStream;
    private byte[] skipBuffer;
    /**
     * Makes finishDecryption run at most once, whether end of stream or close comes first.
     */
    private boolean finished = false;

    public DecryptingInputStream(
            InputStream inputStream,
            NativeGCMCipher cipher,
            int authTagSize) {
        this.tailStream = new TailBufferInputStream(inputStream, authTagSize);
        this.cipher = cipher;
    }

    private void finishDecryption() throws IOException {
        if (finished) {
            return;
        }

        finished = true;
        try {
            byte[] tail = tailStream.getTailData();
            cipher.decryptFinal(tail, tail.length);
        } finally {
            // In a finally block so the native cipher is released even when decryptFinal throws.
            cipher.destroy();
        }
    }

    @Override
    public int available() throws IOException {
        return tailStream.available();
    }

    @Override
    public void close() throws IOException {
        try {
            finishDecryption();
        } finally {
            tailStream.close();
        }
    }

    @Override
    public void mark(int readLimit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (buffer.length < offset + count) {
            throw new ArrayIndexOutOfBoundsException(offset + count);
        }

        int nBytes = tailStream.read(buffer, offset, count);
        if (nBytes == -1) {
            finishDecryption();
            return -1;
        }

        // Decrypts the nBytes just read in place and returns the count that the cipher reports.
        return cipher.update(buffer, offset, nBytes, buffer, offset);
    }

    @Override
    public synchronized void reset() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long skip(long n) throws IOException {
        if (skipBuffer == null) {
            // Allocated on first use. Skipped bytes are still read and decrypted, which keeps the
            // cipher in step with the stream. For example, skip(600) reads 256, 256, then 88
            // bytes.
            skipBuffer = new byte[256];
        }

        long total = 0;
        while (n > 0) {
            int req = (int)Math.min(n, 256);
            int nBytes = read(skipBuffer, 0, req);
            if (nBytes < 0) {
                break;
            }
            n -= nBytes;
            total += nBytes;
        }
        return total == 0 ? -1 : total;
    }
}
