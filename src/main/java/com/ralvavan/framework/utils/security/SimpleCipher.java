/*
 * Byte-array cipher contract; the implementations here either encrypt through the crypto library
 * or return input unchanged.
 */
package com.ralvavan.framework.utils.security;

import java.io.IOException;

import com.facebook.crypto.exception.KeyChainException;

/**
 * Used to encrypt or decrypt data.
 */
public interface SimpleCipher {
    public byte[] decrypt(byte[] crypted) throws IOException, KeyChainException;
    public byte[] encrypt(byte[] clear) throws IOException, KeyChainException;
}
