package app.crypto2;

import com.facebook.crypto.CryptoConfig;

import app.keys.BytesSource;

/**
 * A delegating {@link BytesSource}
 * A {@link LengthCheckingBytesSource} can be used to ensure that whatever {@link BytesSource} implementation that
 * may be backing it returns you bytes that are as long as the underlying cipher and key need. If your bytes turn out
 * to be the wrong length, you'll get an {@link IllegalStateException}.
 */
class LengthCheckingBytesSource implements BytesSource {

    private final BytesSource delegate;
    private final CryptoConfig config;

    public LengthCheckingBytesSource(BytesSource delegate, CryptoConfig config) {
        this.delegate = delegate;
        this.config = config;
    }

    /**
     * For example, a 16-byte key with keyLength 32 throws "Key should be 32 bytes long but is 16".
     */
    private void checkLength(byte[] bytes, int expectedLength, String bytesType) {
        if (bytes.length != expectedLength) {
            throw new IllegalStateException(bytesType + " should be " + expectedLength + " bytes long but is " + bytes.length);
        }
    }

    @Override
    public byte[] getIv() {
        // The delegate is asked on every call; the result is checked before it can reach the
        // cipher.
        byte[] iv = delegate.getIv();
        checkLength(iv, config.ivLength, "IV");
        return iv;
    }

    @Override
    public byte[] getKey() {
        byte[] key = delegate.getKey();
        checkLength(key, config.keyLength, "Key");
        return key;
    }
}
