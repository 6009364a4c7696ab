package crypto.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds back the last tailSize bytes of the wrapped stream. Reads return only the bytes before
 * them, and getTailData returns them once the stream has ended.
 */
public class TailBufferInputStream extends FilterInputStream {

    private final byte[] tailBuffer;
    private final int tailSize;
    /**
     * Number of valid bytes at the start of tailBuffer, never more than tailSize.
     */
    private int bufferedCount;
    private boolean endOfStream;

    protected TailBufferInputStream(InputStream inputStream, int tailSize) {
        super(inputStream);
        this.tailBuffer = new byte[tailSize];
        this.tailSize = tailSize;
    }

    // Moves the last bytes written to the output buffer in front of the tail buffer, so that the
    // tail holds up to tailSize bytes. Returns how many bytes remain in the output buffer.
    private int refillTail(byte[] buffer, int offset, int count, int init) {
        // For example, with tailSize 16, 100 bytes in the buffer and 10 new tail bytes, the last 6
        // buffer bytes move in front, 16 are buffered and 94 are returned.
        int headroom = tailSize - count;
        int sliceIdx = Math.max(0, offset - headroom) + init;
        int sliceLen = Math.min(headroom, offset);
        if (sliceLen > 0) {
            if (count > 0) {
                System.arraycopy(tailBuffer, 0, tailBuffer, sliceLen, count);
            }

            System.arraycopy(buffer, sliceIdx, tailBuffer, 0, sliceLen);
        }
        bufferedCount = count + sliceLen;
        return sliceIdx - init;
    }

    /**
     * Can return 0 when every byte read ends up in the tail.
     */
    private int readChunk(byte[] buffer, int init, int count) throws IOException {
        // Check how many bytes the buffer space currently contains vs how many
        // bytes we're being asked for.
        if (count >= bufferedCount) {
            // The request is asking for at least as many bytes as we have buffered,
            // so read the additional bytes after the buffered ones.
            int contentOffset = init + bufferedCount;
            int nContentBytes = in.read(buffer,
                    contentOffset, count - bufferedCount);
            if (nContentBytes == -1) {
                // The buffered bytes stay in place as the tail.
                endOfStream = true;
                return -1;
            }

            // Request is asking for everything we have buffered, so copy all.
            if (bufferedCount > 0) {
                // This copy must come before the read below, which overwrites tailBuffer.
                System.arraycopy(tailBuffer, 0, buffer, init, bufferedCount);
            }

            // Refill the tail buffer, up to its size.
            int totalBytes = bufferedCount + nContentBytes;
            byte[] tmp = tailBuffer;
            int nTailBytes = in.read(tmp, 0, tailSize);
            if (nTailBytes == -1) {
                endOfStream = true;
                nTailBytes = 0;
            }
            return refillTail(buffer, totalBytes, nTailBytes, init);
        } else {
            // The request is asking for fewer bytes than what we currently have
            // buffered. Copy what was requested, shift the rest to the beginning
            // of the tail array, and attempt to fill up the buffer.
            int diff = bufferedCount - count;
            System.arraycopy(tailBuffer, 0, buffer, init, count);
            System.arraycopy(tailBuffer, count, tailBuffer, 0, diff);
            int nTailBytes = in.read(tailBuffer, diff, tailSize - diff);
            if (nTailBytes == -1) {
                // EOF, shift the tail back and do nothing.
                System.arraycopy(tailBuffer, 0, tailBuffer, count, diff);
                System.arraycopy(buffer, init, tailBuffer, 0, count);
                endOfStream = true;
                return -1;
            }
            return refillTail(buffer, count, diff + nTailBytes, init);
        }
    }

    public byte[] getTailData() throws IOException {
        // A stream shorter than tailSize never fills the tail, so this throws.
        if (bufferedCount != tailSize) {
            throw new IOException("Not enough tail data");
        }
        return tailBuffer;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int res;
        do {
            res = read(b, 0, 1);
        } while (res == 0);

        // Masks to the range 0 to 255 so a data byte is never confused with -1.
        return res == -1 ? -1 : (b[0] & 0xFF);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (endOfStream) {
            return -1;
        } else if (count == 0) {
            return 0;
        }

        int nBytes = 0;
        // Loops because a chunk can be absorbed entirely into the tail.
        while (nBytes == 0) {
            nBytes = readChunk(buffer, offset, count);
        }
        return nBytes;
    }
}
