/*
 * Encrypts everything written to it with a GCM cipher and writes the ciphertext to the wrapped
 * stream. Input is fed to cipher.update in chunks small enough for each result to fit in
 * encryptBuffer. On the first close, encryptFinal fills blockBuffer, blockBuffer is written after
 * the last ciphertext, and the cipher is destroyed before the wrapped stream is closed.
 */
package crypto.stream;

import com.facebook.crypto.cipher.NativeGCMCipher;

import java.io.IOException;
import java.io.OutputStream;

public class EncryptingOutputStream extends OutputStream {
    private final OutputStream output;
    private final NativeGCMCipher cipher;
    private final byte[] blockBuffer;
    private final int chunkSize;
    private final byte[] encryptBuffer;

    private boolean finished = false;

    public EncryptingOutputStream(
            OutputStream output,
            NativeGCMCipher cipher,
            byte[] encryptBuffer,
            int blockBufferSize) {
        this.output = output;
        this.cipher = cipher;
        // Filled by encryptFinal and written whole, all blockBufferSize bytes, as the last thing
        // before the stream closes.
        this.blockBuffer = new byte[blockBufferSize];

        // The encrypt buffer keeps room for one extra cipher block beyond each chunk.
        int excess = cipher.getCipherBlockSize();

        // Default size is one cipher block plus 256. For a 16-byte block that is 272 bytes, which
        // gives a chunkSize of 256.
        if (encryptBuffer == null) {
            encryptBuffer = new byte[excess + 256];
        } else if (encryptBuffer.length < (excess + 1)) {
            // Leaves at least one byte of chunk beside the reserved block, so chunkSize is never
            // zero and the division in write is defined.
            throw new IllegalArgumentException("encryptBuffer cannot be smaller than " + (excess + 1) + "B");
        }

        // Each update call takes at most chunkSize input bytes, so its output fits in
        // encryptBuffer with one block to spare.
        this.chunkSize = encryptBuffer.length - excess;
        this.encryptBuffer = encryptBuffer;
    }

    private void finishEncryption() throws IOException {
        if (finished) {
            return;
        }
        finished = true;
    
        try {
            this.cipher.encryptFinal(blockBuffer, blockBuffer.length);
            this.output.write(blockBuffer);
        } finally {
            this.cipher.destroy();
        }
    }

    @Override
    public void close() throws IOException {
        try {
            finishEncryption();
        } finally {
            this.output.close();
        }
    }

    @Override
    public void flush() throws IOException {
        this.output.flush();
    }

    @Override
    public void write(int myByte) throws IOException {
        write(new byte[] { (byte) myByte }, 0, 1);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int size) throws IOException {
        if (buffer.length < offset + size) {
            throw new ArrayIndexOutOfBoundsException(offset + size);
        }
    
        // With size 600 and chunkSize 256, this makes two full chunks of 256 and a leftover of 88.
        int cipherBlocks = size / chunkSize;
        int leftOver = size % chunkSize;
    
        for (int i = 0; i < cipherBlocks; i++) {
            // encryptBuffer is reused from index 0 on each pass, so each chunk is written out
            // before the next update overwrites it.
            int bytesWrote = cipher.update(buffer, offset, chunkSize, encryptBuffer, 0);
            output.write(encryptBuffer, 0, bytesWrote);
            offset += chunkSize;
        }
    
        if (leftOver > 0) {
            int bytesWrote = cipher.update(buffer, offset, leftOver, encryptBuffer, 0);
            output.write(encryptBuffer, 0, bytesWrote);
        }
    }
}
