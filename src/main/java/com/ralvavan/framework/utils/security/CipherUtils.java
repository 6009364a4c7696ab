package com.ralvavan.framework.utils.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;

import com.facebook.crypto.exception.KeyChainException;

/**
 * Utils to manage encryption / decryption
 * </p>
 * Used to encrypt / decrypt data stored in SharedPreferences.
 */
public class CipherUtils {
    /**
     * Null until initGlobalCipher runs. Every load, store, encrypt and decrypt helper below
     * dereferences it, so initGlobalCipher must be called first.
     */
    private static SimpleCipher sGlobal;

    /**
     * Will initialise the global cipher.
     * In case of issues, a "not crypted" fallback will be used.
     */
    public static void initGlobalCipher(Context context){
        try {
            // Any exception while building the cipher selects the pass-through fallback instead of
            // propagating. This includes the "Crypto not supported" RuntimeException. Values
            // stored under the fallback are the plain bytes in Base64.
            sGlobal = new ConcealCipher(context);
        }
        catch (Exception e){
            Log.e("Conceal", "Couldn't initialise the cipher, a not crypted fallback will be used.");
            e.printStackTrace();
            sGlobal = new NotCryptedFallbackCipher();
        }
    }

    public static SimpleCipher getGlobalCipher(){
        return sGlobal;
    }

    /**
     * Read data.
     * @param key SharedPreferences key to look for.
     * @return the data previously stored (decrypted) or null if not previously stored.
     */
    public static byte[] loadEncyptedSharedPref(@NonNull SharedPreferences sp, @NonNull String key) throws IOException, KeyChainException {
        // A missing key returns null before any decoding or decryption.
        String b64Value = sp.getString(key, null);
        if(b64Value == null){
            return null;
        }

        // NO_WRAP on both the store and load sides keeps the stored string free of line breaks.
        // Both sides must use the same flags.
        byte[] decodedData = Base64.decode(b64Value, Base64.NO_WRAP);
        return sGlobal.decrypt(decodedData);
    }

    /**
     * String variant, decoded as UTF-8 :
     * @see CipherUtils#loadEncyptedSharedPref
     */
    public static String loadEncyptedSharedPrefString(@NonNull SharedPreferences sp, @NonNull String key) throws IOException, KeyChainException {
        byte[] decryptedBytes = loadEncyptedSharedPref(sp, key);
        if(decryptedBytes == null){
            return null;
        }
        // The UTF-8 charset must match the one used in storeEncyptedSharedPrefString.
        return new String(decryptedBytes, "UTF-8");
    }

    /**
     * Encrypt and save data to Shared preferences.
     * @param spEditor shared preferences editor to use.
     * @param key nickname to fetch value later.
     * @return shared preference editor with these data encrypted and stored.
     */
    public static SharedPreferences.Editor storeEncyptedSharedPref(@NonNull SharedPreferences.Editor spEditor, @NonNull String key, @NonNull byte[] value) throws IOException, KeyChainException {
        byte[] encryptedData = sGlobal.encrypt(value);
        String b64EncodedData = Base64.encodeToString(encryptedData, Base64.NO_WRAP);
        // This only queues the value on the editor. Nothing is persisted until the caller commits
        // or applies it.
        return spEditor.putString(key, b64EncodedData);
    }

    /**
     * @see CipherUtils#storeEncyptedSharedPref
     */
    public static SharedPreferences.Editor storeEncyptedSharedPrefString(@NonNull SharedPreferences.Editor spEditor, @NonNull String key, @NonNull String value) throws IOException, KeyChainException {
        return storeEncyptedSharedPref(spEditor, key, value.getBytes("UTF-8"));
    }


    /**
     * Encrypt string and return Base64 representation.
     */
    public static String encryptAndB64EncodeString(@NonNull String str) throws IOException, KeyChainException {
        byte[] strBytes = str.getBytes("UTF-8");
        byte[] encrypted = sGlobal.encrypt(strBytes);
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Reverse the "encryptAndB64EncodeString" method.
     */
    public static String decodeB64AndDecryptString(@NonNull String encoded) throws IOException, KeyChainException {
        // The flags and charset mirror encryptAndB64EncodeString so the round trip returns the
        // original string.
        byte[] encryptedB64 = Base64.decode(encoded, Base64.NO_WRAP);
        byte[] strBytes = sGlobal.decrypt(encryptedB64);
        return new String(strBytes, "UTF-8");
    }
}
