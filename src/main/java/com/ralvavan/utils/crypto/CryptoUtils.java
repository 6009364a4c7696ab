/*
 * Static helpers that Base64-encode a string's UTF-8 bytes and turn an MD5 digest of a string, an
 * array or part of an array into lowercase hex characters. Each md5 overload creates a fresh
 * MessageDigest and shares convertToHex for formatting.
 */
package com.ralvavan.utils.crypto;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtils {

    public static String base64Encode(String aString) {
        byte[] bytes = null;
        try {
            bytes = aString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // DEFAULT output is line-wrapped and ends with a newline.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Converts a byte array to hex string
     */
    public static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < data.length; i++) {
            // Masking after the shift drops the sign-extended bits, so byte 0xAB (-85) gives 0x0A.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;

            // Runs twice per byte, first for the high nibble and then the low, so 0xAB yields "ab"
            // and the output is twice as long as the input.
            do {
                if ((halfbyte >= 0) && (halfbyte <= 9)) {
                    buf.append((char) ('0' + halfbyte));
                } else {
                    // Nibbles 10 to 15 map to 'a' to 'f'.
                    buf.append((char) ('a' + (halfbyte - 10)));
                }

                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }

        return buf.toString();
    }

    public static char[] md5(String aStr) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5 Processing", e.toString());
        }
        // getBytes() here uses the platform default charset, unlike base64Encode's explicit UTF-8.
        messageDigest.update(aStr.getBytes());

        // The 16-byte MD5 digest becomes 32 hex characters.
        return convertToHex(messageDigest.digest()).toCharArray();
    }

    public static char[] md5(byte[] byte_array) {
        MessageDigest message_digest = null;
        try {
            message_digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            Log.e("MD5 Processing", ex.toString());
        }

        message_digest.update(byte_array);

        return convertToHex(message_digest.digest()).toCharArray();
    }

    public static char[] md5(byte[] byte_array, int offset, int length) {
        MessageDigest message_digest = null;
        try {
            message_digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            Log.e("MD5 Processing", ex.toString());
        }

        // offset and length must lie inside the array or update throws IllegalArgumentException.
        message_digest.update(byte_array, offset, length);

        return convertToHex(message_digest.digest()).toCharArray();
    }


}
