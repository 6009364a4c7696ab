/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns the digest as Base64 text.
 */
package com.pelnenex.gongchengshibaodian.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Sha256Utils {

    /**
     * 计算 UTF-8 字节的 SHA-256 摘要, 以 Base64 编码返回; 失败时返回空字符串.
     */
    public static String sha256Base64(String data) {
        // A null input also ends here, because the NullPointerException from getBytes is caught.
        String result = "";

        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(data.getBytes(StandardCharsets.UTF_8));
            byte[] digest = sha.digest();
            // The 32-byte digest encodes to 44 characters; DEFAULT adds a trailing line break,
            // which trim removes.
            result = Base64.encodeToString(digest, Base64.DEFAULT).trim();
        } catch (Throwable e) {
        }

        return result;
    }
}
