/*
 * Wraps the com.facebook.crypto Crypto engine, using 128-bit keys held by a
 * SharedPreferences-backed key chain, behind SimpleCipher. The constructor builds the engine and
 * one Entity that every call reuses. It throws if native crypto is unavailable, so a caller can
 * fall back to another cipher. Both methods turn the library's initialization failure into
 * IOException.
 */
package com.ralvavan.framework.utils.security;

import android.content.Context;
import android.support.annotation.NonNull;

import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.IOException;

/**
 * Encapsulate a shared library for encryption / decryption.
 */
class ConcealCipher implements SimpleCipher {
    private Crypto _crypto;
    private Entity _entity;

    private static final String ENTITY_NAME = "DUNNO";

    ConcealCipher(@NonNull Context context) {
        _crypto = new Crypto(new SharedPrefsBackedKeyChain(context, CryptoConfig.KEY_128), new SystemNativeCryptoLibrary(), CryptoConfig.KEY_128);
        _entity = Entity.create(ENTITY_NAME);

        if (!_crypto.isAvailable()) {
            throw new RuntimeException("Crypto not supported");
        }
    }

    public byte[] decrypt(byte[] crypted) throws IOException, KeyChainException {
        try {
            return _crypto.decrypt(crypted, _entity);
        } catch (CryptoInitializationException e) {
            // Wrapped so the method's exceptions match the SimpleCipher throws clause.
            throw new IOException(e);
        }
    }

    public byte[] encrypt(byte[] clear) throws IOException, KeyChainException {
        try {
            return _crypto.encrypt(clear, _entity);
        } catch (CryptoInitializationException e) {
            throw new IOException(e);
        }
    }
}
