package com.ralvavan.framework.utils.security;

import android.content.Context;
import android.support.annotation.NonNull;

import com.facebook.crypto.CryptoConfig;

import java.io.IOException;

import app.crypto2.b_2;
import app.crypto2.e_2;

import n2.a_2;

import w1.c_2;

/**
 * Encapsulate a shared library for encryption / decryption.
 */
class ConcealCipher implements SimpleCipher {
    private b_2 _crypto;
    private e_2 _entity;

    /**
     * Every encrypt and decrypt call uses the entity built from this name.
     */
    private static final String ENTITY_NAME = "DUNNO";

    ConcealCipher(@NonNull Context context) {
        _crypto = new b_2(new c_2(context, CryptoConfig.KEY_128), new q2.c_2(), CryptoConfig.KEY_128);
        _entity = e_2.a(ENTITY_NAME);

        // Both fields are set before this check. A false result throws, and initGlobalCipher
        // catches it and switches to the fallback.
        if (!_crypto.f()) {
            throw new RuntimeException("Crypto not supported");
        }
    }

    public byte[] decrypt(byte[] crypted) throws IOException, a_2 {
        return _crypto.a(crypted, _entity);
    }

    public byte[] encrypt(byte[] clear) throws IOException, a_2 {
        return _crypto.b(clear, _entity);
    }
}
