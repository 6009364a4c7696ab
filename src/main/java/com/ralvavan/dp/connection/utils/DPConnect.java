/*
 * Wraps a native context handle that the constructor gets from DPConnectLibrary using a URL and
 * public key, that the encode and decode methods pass back to the library, and that finalize
 * releases. Encode and decode calls lock cccrypto_mutex, so calls on one instance run one at a
 * time. The map overload of stringWithDataDictionary reads "crypt" and the nested "seal" entries
 * and hands them to the string overload, which Base64-decodes them before the library call.
 */
package com.ralvavan.dp.connection.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.util.Map;

public class DPConnect {

    // The native library "dpconnect" is not available: DPConnectLibrary (stubs/java) stands in
    // for its four calls.

    private final Object cccrypto_mutex = new Object();
    /**
     * Opaque handle from nInitCCCrypto, passed unchanged to every later library call.
     */
    private long cccrypto_ctx;

    public DPConnect(String dpUrl, String faMobileApiPublicKey) {
        cccrypto_ctx = nInitCCCrypto(dpUrl, faMobileApiPublicKey);
    }

    public String encodedDataWithString(String source) {
        synchronized (cccrypto_mutex) {
            return nEncodedDataWithString(cccrypto_ctx, source);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Frees the library context when the instance is garbage collected.
        nFreeCCCrypto(cccrypto_ctx);
    }

    public String stringWithDataDictionary(String encodedCrypt, String encodedCrypted, String envKey) {

        // A null or empty argument returns null without calling the library.
        if (TextUtils.isEmpty(encodedCrypt) || TextUtils.isEmpty(encodedCrypted) || TextUtils.isEmpty(envKey)) {
            return null;
        }

        byte[] cryptData = Base64.decode(encodedCrypt, Base64.NO_WRAP);
        byte[] cryptedData = Base64.decode(encodedCrypted, Base64.NO_WRAP);
        byte[] envData = Base64.decode(envKey, Base64.NO_WRAP);

        synchronized (cccrypto_mutex) {
            return nStringWithDataDictionary(cccrypto_ctx, cryptData, cryptedData, envData);
        }
    }

    public String stringWithDataDictionary(Map<String, Object> dataDictionary) {

        // A missing "crypt" yields a null result through the other overload, but a missing "seal"
        // map throws NullPointerException on the next get.
        String encodedCrypt = (String) dataDictionary.get("crypt");
        Map<String, String> sealDictionary = (Map<String, String>) dataDictionary.get("seal");
        String encodedCrypted = sealDictionary.get("crypted");
        String envKey = sealDictionary.get("envKey");

        return stringWithDataDictionary(encodedCrypt, encodedCrypted, envKey);
    }

    private static long nInitCCCrypto(String dpUrl, String faMobileApiPublicKey) { return DPConnectLibrary.nInitCCCrypto(dpUrl, faMobileApiPublicKey); }

    private static void nFreeCCCrypto(long ctx) { DPConnectLibrary.nFreeCCCrypto(ctx); }

    private static String nEncodedDataWithString(long ctx, String source) { return DPConnectLibrary.nEncodedDataWithString(ctx, source); }

    private static String nStringWithDataDictionary(long ctx, byte[] crypt, byte[] crypted, byte[] envKey) { return DPConnectLibrary.nStringWithDataDictionary(ctx, crypt, crypted, envKey); }
}
