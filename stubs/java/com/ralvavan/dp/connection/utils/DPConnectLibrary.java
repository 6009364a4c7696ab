package com.ralvavan.dp.connection.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the native library "dpconnect" (libdpconnect.so), which DPConnect loads and which
 * is not available. It does the four native calls of DPConnect with a codec of its own, and offers
 * the same codec to the server side (the catalogue server stand-in):
 * <ul>
 * <li>request "data": URL-safe Base64 of IV + AES/CBC(key, JSON);</li>
 * <li>reply {crypt, seal{crypted, envKey}}: crypt = AES/CBC(sessionKey, IV, JSON), crypted = IV,
 * envKey = AES/ECB(key, sessionKey), each in Base64.</li>
 * </ul>
 * The key is derived from the certificate's server key and application key, which both sides read.
 */
public final class DPConnectLibrary {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicLong NEXT_CONTEXT = new AtomicLong(1);
    private static final Map<Long, byte[]> CONTEXTS = new ConcurrentHashMap<>();

    private DPConnectLibrary() {
    }

    static long nInitCCCrypto(String serverKey, String applicationKey) {
        long ctx = NEXT_CONTEXT.getAndIncrement();
        CONTEXTS.put(ctx, key(serverKey, applicationKey));
        return ctx;
    }

    static void nFreeCCCrypto(long ctx) {
        CONTEXTS.remove(ctx);
    }

    static String nEncodedDataWithString(long ctx, String source) {
        return encodeRequestData(CONTEXTS.get(ctx), source);
    }

    static String nStringWithDataDictionary(long ctx, byte[] crypt, byte[] crypted, byte[] envKey) {
        try {
            byte[] sessionKey = transform(Cipher.DECRYPT_MODE, "AES/ECB/PKCS5Padding", CONTEXTS.get(ctx), null, envKey);
            return new String(transform(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", sessionKey, crypted, crypt), UTF8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The key shared by the application and the server. */
    public static byte[] key(String serverKey, String applicationKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((serverKey + ":" + applicationKey).getBytes(UTF8));
            return Arrays.copyOf(digest, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encodeRequestData(byte[] key, String json) {
        byte[] iv = random();
        byte[] crypted = transform(Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", key, iv, json.getBytes(UTF8));
        byte[] data = new byte[iv.length + crypted.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(crypted, 0, data, iv.length, crypted.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /** Server side: the JSON a request's "data" parameter carries. */
    public static String decodeRequestData(byte[] key, String data) {
        byte[] bytes = Base64.getUrlDecoder().decode(data);
        byte[] iv = Arrays.copyOf(bytes, 16);
        return new String(transform(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", key, iv,
                Arrays.copyOfRange(bytes, 16, bytes.length)), UTF8);
    }

    /** Server side: the reply "data" object for a JSON, as {crypt, crypted, envKey}. */
    public static String[] sealReply(byte[] key, String json) {
        byte[] sessionKey = random();
        byte[] iv = random();
        Base64.Encoder encoder = Base64.getEncoder();
        return new String[]{
                encoder.encodeToString(transform(Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", sessionKey, iv, json.getBytes(UTF8))),
                encoder.encodeToString(iv),
                encoder.encodeToString(transform(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", key, null, sessionKey))};
    }

    private static byte[] random() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] transform(int mode, String transformation, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            if (iv == null) {
                cipher.init(mode, new SecretKeySpec(key, "AES"));
            } else {
                cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
