/*
 * Recovers plain text from a Base64 string by decoding it and then decrypting with AES in CBC mode
 * with PKCS5 padding. The key and IV are fixed inside the method, and the decrypted bytes are read
 * back as a String.
 */
package com.pelnenex.gongchengshibaodian.utils;

import android.util.Base64;
import android.util.Log;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ConfigDecoder {

    private static final String TAG = "a";

    /**
     * Decrypts Base64-encoded AES/CBC ciphertext; returns null on failure.
     */
    public static String decrypt(String content) {

        // This decode runs outside the try, so malformed Base64 throws IllegalArgumentException to
        // the caller instead of producing null.
        byte[] dataByte = Base64.decode(content, Base64.DEFAULT);

        String iv = "IV_PLACEHOLDER16";
        String key = "KEY_PLACEHOLDER!";

        // getBytes uses the platform default charset; AES accepts only 16, 24 or 32 key bytes, and
        // CBC needs a 16-byte IV.
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

            byte[] decrypted = cipher.doFinal(dataByte);
            // The plaintext bytes are also decoded with the platform default charset.
            String origin = new String(decrypted);
            return origin;
        } catch (Throwable ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }

        return null;
    }
}
