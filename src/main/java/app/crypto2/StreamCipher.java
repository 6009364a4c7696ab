/*
 * Defines an authenticated stream cipher that wraps streams for encryption or decryption with
 * caller-supplied AAD.
 */
package app.crypto2;

import app.errors.CryptoException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * AEAD stream cipher interface.
 */
public interface StreamCipher {
    InputStream decryptStream(InputStream inputStream, AadSource aadSource)
        throws IOException, CryptoException;


    OutputStream encryptStream(
        OutputStream outputStream,
        AadSource aadSource,
        byte[] scratch)
        throws IOException, CryptoException;

    /**
     * Number of bytes that encryption adds on top of the plaintext.
     */
    int getOverheadLength();
}
