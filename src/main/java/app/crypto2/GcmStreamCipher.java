/*
 * Encrypts and decrypts streams over a native GCM cipher, framing each ciphertext as
 * [version][cipherId][iv] followed by what the wrapping stream produces. Encryption writes that
 * header, starts a fresh cipher with the provider's key and a new IV, then wraps the output.
 * Decryption reads and checks the header and reuses its IV. Both directions feed the same bytes in
 * as authenticated data: the version byte, then the cipher ID byte, then the caller's AAD. The two
 * directions must keep this order.
 */
package app.crypto2;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.cipher.NativeGCMCipher;

import app.errors.CryptoException;
import app.keys.BytesSource;
import app.nativelib.NativeLibraryLoader;
import app.nativelib.Preconditions;
import crypto.stream.DecryptingInputStream;
import crypto.stream.EncryptingOutputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A stream cipher that implements GCM encryption and decryption.
 * <p/>
 * Metadata format: [1:version][1:cipherId][N:iv]
 */
public class GcmStreamCipher implements StreamCipher {

    private final NativeLibraryLoader nativeLib;
    private final BytesSource keyProvider;
    private final CryptoConfig config;

    public GcmStreamCipher(
        NativeLibraryLoader nativeLib,
        BytesSource keyProvider,
        CryptoConfig config) {
        this.nativeLib = nativeLib;
        this.keyProvider = keyProvider;
        this.config = config;
    }

    private void updateAad(
        NativeGCMCipher cipher,
        byte version,
        byte cipherId,
        byte[] aad
    ) throws com.facebook.crypto.cipher.a_2 {
        // The version and cipher ID are also authenticated, so changing either header byte makes
        // tag verification fail even though both travel in the clear.
        cipher.updateAad(new byte[]{version}, 1);
        cipher.updateAad(new byte[]{cipherId}, 1);
        cipher.updateAad(aad, aad.length);
    }

    @Override
    public InputStream decryptStream(InputStream inputStream, AadSource aadSource)
        throws IOException, CryptoException {
        // read returns -1 at end of stream, which casts to byte -1 and so fails the version check
        // below.
        byte version = (byte) inputStream.read();
        byte cipherId = (byte) inputStream.read();

        Preconditions.check(
            version == 1,
            "Unexpected crypto version " + version);
        Preconditions.check(
            cipherId == config.cipherId,
            "Unexpected cipher ID " + cipherId);

        byte[] iv = new byte[config.ivLength];
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        // readFully throws EOFException when the stream ends before ivLength bytes have been read.
        dataInputStream.readFully(iv);

        NativeGCMCipher cipher = new NativeGCMCipher(nativeLib);
        cipher.decryptInit(keyProvider.getKey(), iv);
        updateAad(cipher, version, cipherId, aadSource.getAad());

        return new DecryptingInputStream(inputStream, cipher, config.tagLength);
    }

    @Override
    public OutputStream encryptStream(
        OutputStream outputStream,
        AadSource aadSource,
        byte[] scratch
    ) throws IOException, CryptoException {
        // Write [version][cipherId]
        outputStream.write(1);
        // write(int) keeps only the low eight bits, matching the single byte that decryptStream
        // reads back.
        outputStream.write(config.cipherId);

        // Write IV
        byte[] iv = keyProvider.getIv();
        NativeGCMCipher cipher = new NativeGCMCipher(nativeLib);
        cipher.encryptInit(keyProvider.getKey(), iv);
        outputStream.write(iv);

        // Update AAD
        byte[] aad = aadSource.getAad();
        updateAad(cipher, (byte) 1, (byte) config.cipherId, aad);

        // Return the EncryptingOutputStream
        return new EncryptingOutputStream(
            outputStream,
            cipher,
            scratch,
            config.tagLength
        );
    }


    @Override
    public int getOverheadLength() {
        // Two header bytes plus the IV plus the tag; with a 12-byte IV and a 16-byte tag this is
        // 30.
        return config.ivLength + 2 + config.tagLength;
    }
}
