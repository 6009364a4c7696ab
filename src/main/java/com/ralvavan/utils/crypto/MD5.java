package com.ralvavan.utils.crypto;

/**
 * MD5 of a string, as lower case hexadecimal.
 */
public class MD5 {

    public static String getHashString(String value) {
        return new String(CryptoUtils.md5(value));
    }
}
