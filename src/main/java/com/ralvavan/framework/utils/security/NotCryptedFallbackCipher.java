package com.ralvavan.framework.utils.security;

/**
 * Used when the shared library is not working correctly.
 * It will do nothing on every data.
 */
class NotCryptedFallbackCipher implements SimpleCipher {
    private static final String ENTITY_NAME = "DUNNO";

    /**
     * Returns the same array instance, so input and output are one object.
     */
    public byte[] decrypt(byte[] data) {
        return data;
    }

    public byte[] encrypt(byte[] data) {
        return data;
    }
}
