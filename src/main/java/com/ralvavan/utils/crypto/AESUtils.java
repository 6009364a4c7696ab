package com.ralvavan.utils.crypto;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES decryption of the package files: a file is either ciphered as a whole, or has one ciphered
 * block of bytes (at an offset, of a length) followed by plain bytes.
 */
public class AESUtils {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static byte[] base64Decode(char[] data) {
        return Base64.decode(new String(data), Base64.DEFAULT);
    }

    /**
     * @return a cipher decrypting with the key, or null when the key is not an AES key
     */
    public static Cipher getCipherOfKey(byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static InputStream decryptFile(InputStream stream, byte[] key) {
        return new InputStreamAES(stream, getCipherOfKey(key));
    }

    public static InputStream decryptFile(File file, byte[] key) throws FileNotFoundException {
        return decryptFile(new FileInputStream(file), key);
    }

    /**
     * Opens the file; a missing file gives null.
     */
    public static InputStream decryptFile(String path, byte[] key) {
        try {
            return decryptFile(new File(path), key);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @param offset        where the ciphered block starts
     * @param cryptedLength the length of the ciphered block
     */
    public static InputStream decryptFile(File file, int offset, int cryptedLength, byte[] key) throws FileNotFoundException {
        return new InputStreamAES(new FileInputStream(file), offset, cryptedLength, getCipherOfKey(key));
    }

    public static InputStream decryptFile(String path, int offset, int cryptedLength, byte[] key) throws FileNotFoundException {
        return decryptFile(new File(path), offset, cryptedLength, key);
    }
}
