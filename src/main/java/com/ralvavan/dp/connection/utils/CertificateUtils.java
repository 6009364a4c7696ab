package com.ralvavan.dp.connection.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.exception.CertificateNotFoundException;
import com.ralvavan.dp.connection.model.certificate.CertificateInfo;
import com.ralvavan.dp.connection.parser.CertificateParser;
import com.ralvavan.utils.ResourceUtils;
import com.ralvavan.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class to initialise Sdk with a embeded certificate
 */
public final class CertificateUtils {

    /**
     * Certificate default location in the library
     */
    private static final String CERTIFICATE_DEFAULT_LOCATION = "com/ralvavan/dp/connection/resources/certificat.aveapp";

    /**
     * Size to store a key of aes 256 bits
     */
    private static final int KEY_SIZE_AES256 = 32;

    /**
     * The weak key
     */
    private static final String WEAK_KEY = "CERTIFICATE_KEY_PLACEHOLDER";

    /**
     * Private constructor to avoid instantiation
     */
    private CertificateUtils() {
    }

    /**
     * Get certificate file
     *
     * @param context  Context to obtain the InputStream
     * @param filePath If not null, it means that you want to decode a certificate file located on the system.
     * @return InputStream of the certificate
     */
    @Nullable
    private static InputStream getCertificateInputStream(@NonNull Context context, @Nullable String filePath) {
        InputStream inputStream = null;
        // if a file path is provided, load the files.
        if (filePath != null) {
            File certificatFile = new File(filePath);
            if (certificatFile.exists()) {
                try {
                    inputStream = new FileInputStream(certificatFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // if not use the default packaged one.
        }
        else {
            inputStream = ResourceUtils.getInputStream(context, CertificateUtils.class, CERTIFICATE_DEFAULT_LOCATION);
        }

        return inputStream;
    }

    /**
     * Initialize DPConnection with a certificate.
     * This certificate will be decoded.
     *
     * @param context Application Context
     * @return CertificateInfo
     * @throws CertificateNotFoundException if the certificate can't be found or decoded
     */
    @NonNull
    public static CertificateInfo init(@NonNull Context context) {
        return initWithPath(context, null);
    }

    /**
     * Initialize DPConnection with a certificate.
     * This certificate will be decoded.
     *
     * @param context     Application Context
     * @param filePathUri If not null, it means that you want to decode a certificate file located on the system.<br>
     *                    If null use the default certificate located in the SDK.
     * @return CertificateInfo
     * @throws CertificateNotFoundException if the certificate can't be found or decoded
     */
    @NonNull
    public static CertificateInfo initWithPath(@NonNull Context context, @Nullable String filePathUri) {
        InputStream inputStream = getCertificateInputStream(context, filePathUri);
        if (inputStream != null) {
            CertificateParser certificate = new CertificateParser();
            certificate.parseDocument(inputStream);
            CertificateInfo certificatInfo = certificate.getCertificateInfo();
            if (certificatInfo != null) {
                certificatInfo.decode();

                return certificatInfo;
            }
        }

        if (filePathUri != null) {
            throw new CertificateNotFoundException("Can't find file : " + filePathUri + ", please download the certificate file from www.publisher.example");
        }
        else {
            throw new CertificateNotFoundException("Can't find file : certificat.aveapp in package \"" + CERTIFICATE_DEFAULT_LOCATION + "\", please download the certificate file from www.publisher.example");
        }
    }

    /**
     * Convert a encoded data string to string
     *
     * @param encodedData The data to convert
     * @return The decoded string, null if decoding failed
     */
    @Nullable
    public static String stringWithData(@NonNull byte[] encodedData) {
        byte[] keyData = new byte[KEY_SIZE_AES256];
        byte[] weakKeyBytes = WEAK_KEY.getBytes();

        StringUtils.strcpy(keyData, weakKeyBytes, KEY_SIZE_AES256);
        SecretKey secretKey = new SecretKeySpec(keyData, 0, keyData.length, "AES");

        byte[] decodedData = symmetricalTransform(Cipher.DECRYPT_MODE, encodedData, secretKey);
        if (decodedData == null) {
            return null;
        }

        return new String(decodedData).trim();
    }

    /**
     * Encrypt/decrypt data
     *
     * @param mode            The encryption mode (Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE)
     * @param data            The data to encrypt or decrypt
     * @param symmetricFactor The secret key AES 256 bits to apply to the data
     * @return The transformed data, null on failure
     */
    @Nullable
    private static byte[] symmetricalTransform(int mode, @NonNull byte[] data, @NonNull SecretKey symmetricFactor) {
        try {
            Cipher cipherInstance = Cipher.getInstance("AES/ECB/NoPadding");
            cipherInstance.init(mode, symmetricFactor);

            return cipherInstance.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
