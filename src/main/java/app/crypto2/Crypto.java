/*
 * Encrypts and decrypts byte arrays and streams with an authenticated cipher. It is built from a
 * key source, a native library loader and a cipher configuration. The array methods run their data
 * through the stream methods, which pass to a GcmStreamCipher, and size their buffers from the
 * cipher's fixed overhead.
 */
package app.crypto2;

import com.facebook.crypto.CryptoConfig;

import app.errors.CryptoException;
import app.keys.BytesSource;
import app.nativelib.NativeLibraryLoader;
import crypto.stream.ByteArrayBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Crypto {
    private final BytesSource keyProvider;
    private final NativeLibraryLoader nativeLib;
    private final StreamCipher cipher;

    public Crypto(
        BytesSource keyProvider,
        NativeLibraryLoader cryptoLoader,
        CryptoConfig config
    ) {
        // Wrapped here so that any key or IV of the wrong length for the configuration throws
        // IllegalStateException before the cipher uses it.
        this.keyProvider = new LengthCheckingBytesSource(keyProvider, config);
        this.nativeLib = cryptoLoader;
        this.cipher = new GcmStreamCipher(nativeLib, this.keyProvider, config);
    }

    public byte[] decrypt(byte[] ciphertext, AadSource aadSource)
        throws IOException, CryptoException {
        int ciphertextSize = ciphertext.length;
        InputStream plaintextInputStream = decryptStream(
            new ByteArrayInputStream(ciphertext),
            aadSource);
        // The overhead is the header plus the IV plus the tag, so the plaintext is that much
        // shorter; for example, a 100-byte ciphertext with 30 bytes of overhead gives a 70-byte
        // starting buffer.
        int plaintextSize = ciphertextSize - getOverheadLength();
        ByteArrayBuffer plaintextBuffer = new ByteArrayBuffer(plaintextSize);

        // Read the decrypted data.
        byte[] buffer = new byte[1024];
        try {
        while (true) {
            int bytesRead = plaintextInputStream.read(buffer);
            if (bytesRead == -1) {
                break;
            }
            plaintextBuffer.write(buffer, 0, bytesRead);
        }
        } finally {
            // Closed in finally so the decrypting stream is released even when a read throws.
            plaintextInputStream.close();
        }
        return plaintextBuffer.toByteArray();
    }


    public byte[] encrypt(byte[] plaintext, AadSource aadSource)
        throws IOException, CryptoException {
        int ciphertextSize = plaintext.length + getOverheadLength();

        ByteArrayBuffer ciphertextBuffer = new ByteArrayBuffer(ciphertextSize);
        OutputStream cipherOutputStream = encryptStream(ciphertextBuffer, aadSource,
                                                        null);
        cipherOutputStream.write(plaintext);
        // Closed before the buffer is read so that anything the encrypting stream writes on close
        // is part of the result.
        cipherOutputStream.close();
        return ciphertextBuffer.toByteArray();
    }

    public InputStream decryptStream(
        InputStream stream,
        AadSource aadSource)
        throws IOException, CryptoException {
        return cipher.decryptStream(stream, aadSource);
    }

    int getOverheadLength() {
        return cipher.getOverheadLength();
    }

    public OutputStream encryptStream(
        OutputStream stream,
        AadSource aadSource,
        byte[] scratch)
        throws IOException, CryptoException {
        return cipher.encryptStream(stream, aadSource, scratch);
    }

    /**
     * Reports whether the native library loads; any Throwable, errors included, becomes false, and
     * the load is tried again on every call.
     */
    public boolean isAvailable() {
        try {
            nativeLib.loadNativeLibrary();
        } catch (Throwable t) {
            return false;
        }
        return true;
    }
}
