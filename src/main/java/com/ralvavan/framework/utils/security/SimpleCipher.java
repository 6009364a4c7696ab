package com.ralvavan.framework.utils.security;

import java.io.IOException;

import n2.a_2;

/**
 * Used to encrypt or decrypt data.
 */
public interface SimpleCipher {
    /**
     * Decrypt must undo encrypt for the same instance. CipherUtils relies on that round trip.
     */
    public byte[] decrypt(byte[] crypted) throws IOException, a_2;
    public byte[] encrypt(byte[] clear) throws IOException, a_2;
}
