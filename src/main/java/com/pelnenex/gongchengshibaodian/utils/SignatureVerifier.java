/*
 * Checks that the app is signed with an expected certificate by comparing SHA-1 fingerprints. The
 * constructor hashes the encoding of the first signing certificate once and caches the result as
 * uppercase hex pairs joined by colons. verify then compares that cached text with the expected
 * value after trimming both. The comparison is exact and case-sensitive, so the expected value
 * must use the same format.
 */
package com.pelnenex.gongchengshibaodian.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

// 校验应用签名的 SHA-1 值
public class SignatureVerifier {

    // 真实签名值
    private String expectedSha1;
    // 上下文
    private Context context;

    /**
     * Computed once in the constructor; verify reads it and never recomputes it.
     */
    private String signatureHash = null;

    public SignatureVerifier(Context context, String expectedSha1) {
        this.context = context;
        this.expectedSha1 = expectedSha1;

        signatureHash = getSignatureSha1();
    }

    /**
     * Integer.toHexString sign-extends negative bytes, so (byte) 0xAB gives "ffffffab" and only
     * the last two digits are kept. A single digit gets a leading zero, so 0x05 gives "05". The
     * bytes {0x0A, 0xAB} become "0A:AB".
     */
    private String toHexString(byte[] by) {
        StringBuilder strbuff = new StringBuilder(by.length * 2);
        String str;
        for (int i = 0; i < by.length; i++) {
            str = Integer.toHexString(by[i]);
            int len = str.length();
            if (len == 1) {
                str = "0" + str;
            }
            if (len > 2) {
                str = str.substring(len - 2, len);
            }
            strbuff.append(str.toUpperCase());
            if (i < by.length - 1) {
                strbuff.append(':');
            }
        }
        return strbuff.toString();
    }

    // 验证方法
    public boolean verify() {
        // A null expected value is logged and yields false; otherwise the result is true only on
        // an exact match.
        if (expectedSha1 != null) {
            // Trimming reassigns both fields, so later calls compare values that are already
            // trimmed.
            signatureHash = signatureHash.trim();
            expectedSha1 = expectedSha1.trim();
            if (signatureHash.equals(expectedSha1)) {
                return true;
            }
        } else {
            Log.e("SignCheck", "未给定真实的签名 SHA-1 值");
            return false;
        }
        return false;
    }

    public String getSignatureSha1() {
        String signatureHash = null;

        // 获取 context 的签名仓库
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;

        PackageInfo packageInfo = null;

        try {
            // With GET_SIGNATURES, PackageInfo.signatures holds the signing certificates.
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 获取签名数组
        Signature[] signatures = packageInfo.signatures;
        // Only the first certificate is fingerprinted; any others are ignored.
        byte[] cert = signatures[0].toByteArray();

        // 将签名转成输入流
        InputStream input = new ByteArrayInputStream(cert);
        // 建立 X509 证书书工厂
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (Exception e) {
            e.printStackTrace();
        }

        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The digest covers the whole encoded certificate; its 20 bytes format to 59
            // characters, 40 hex digits plus 19 colons.
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(c.getEncoded());
            String sha1 = toHexString(publicKey);
            signatureHash = sha1;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return signatureHash;
    }
}
