/*
 * Opens input streams over a document folder's files, decrypting them with an AES key when a
 * non-empty key is given and the folder holds a trailer.key file, and handing back plain
 * FileInputStreams otherwise. One shared instance is held statically and built through
 * getInstance. The constructor decides the encrypted flag, decodes the Base64 key into a static
 * field and loads trailer.key into a map keyed by bare file name. The PDF helpers look a file's
 * name up in that map to get an offset and sizes, and fall back to the first 528 bytes (512 + 16)
 * when there is no entry.
 */
package com.ralvavan.utils.crypto;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.commons.io.IOUtils;

public class InputStreamFactory {

    private String _key;
    private String _documentPath;
    private boolean _crypted;
    /**
     * Filled only by decrypteTrailerFile. Keys are bare file names with no directory, so
     * same-named files in different folders share an entry. The PDF methods read index 0 as the
     * offset, index 2 as the encrypted length and index 1 as the size used when the offset is 0.
     */
    private Map<String, int[]> _pdfDecryptDetails;

    private static InputStreamFactory _sinstance;
    /**
     * Static and shared, so getInstance(String, String) can check whether a key was ever decoded
     * before deciding to rebuild.
     */
    private static byte[] _aesKey;

    private InputStreamFactory(String documentPath, String key) {

        _key = key;
        _documentPath = documentPath;
        // Both a non-empty key and an existing trailer.key are required. getInstance() passes null
        // for both, so the key test alone turns encryption off there.
        if (key == null || key.equals("") || !new File(_documentPath + File.separator + "trailer.key").exists()) {
            _aesKey = null;
            _pdfDecryptDetails = new HashMap<String, int[]>();
            _crypted = false;
        }
        else {
            // The key must be decoded before decrypteTrailerFile runs, because that method
            // decrypts with _aesKey. _crypted becomes true only after the trailer has been read.
            _aesKey = AESUtils.base64Decode(key.toCharArray());
            _pdfDecryptDetails = new HashMap<String, int[]>();
            decrypteTrailerFile();
            _crypted = true;
        }
    }

    /**
     * Clamps a requested byte count to the file's length, and a missing file gives 0. For example,
     * orig 528 with a 300-byte file gives 300, and with a 10000-byte file gives 528. The cast
     * cannot overflow because the result never exceeds orig.
     */
    private static int getDecryptSize(int orig, File input) {
        long size = input.exists() ? input.length() : 0;
        return (int) Math.min(orig, size);
    }

    public static int getDecryptSize(int orig, String inputPath) {
        File file = new File(inputPath);
        return getDecryptSize(orig, file);
    }

    /**
     * Returns whatever instance exists, with its settings. Only when none exists does it create an
     * unencrypted one with no path.
     */
    public static InputStreamFactory getInstance() {
        if (_sinstance == null)
            _sinstance = new InputStreamFactory(null, null);
        return _sinstance;
    }

    public static InputStreamFactory getInstance(String documentPath, String key) {
        // Rebuilds only if there is no instance, if the current one has no path and a path is now
        // given, or if no key was decoded and a key is now given. Otherwise the existing instance
        // is returned even when the arguments differ: after a call with "/a" and a key, a call
        // with "/b" and a key still yields the "/a" instance.
        if (_sinstance == null
                || _sinstance._documentPath == null && !TextUtils.isEmpty(documentPath)
                || _aesKey == null && !TextUtils.isEmpty(key)) {
            _sinstance = new InputStreamFactory(documentPath, key);
        }
        return _sinstance;
    }

    /**
     * The next getInstance call builds a fresh instance. The static _aesKey is left as is until a
     * constructor overwrites it.
     */
    public static void release() {
        _sinstance = null;
    }

    /**
     * Decrypts the whole file when encrypted. It prints the stack trace and returns null when
     * FileNotFoundException is thrown.
     */
    public InputStream createFileInputStream(File file) {
        InputStream ret = null;
        try {
            if (_crypted)
                ret = AESUtils.decryptFile(file, _aesKey);
            else
                ret = new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public InputStream createFileInputStream(String path) {
        InputStream ret = null;
        try {
            if (_crypted)
                ret = AESUtils.decryptFile(path, _aesKey);
            else
                ret = new FileInputStream(path);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same null-on-FileNotFoundException rule as the whole-file variant, but when encrypted only
     * the clamped head size is passed to the decryptor.
     */
    public InputStream createImageInputStream(File file) {
        InputStream ret = null;
        try {
            if (_crypted)
                ret = AESUtils.decryptFile(file, 0, getDecryptSize(512 + 16, file), _aesKey); // AES block, aes is a multiple of 16, so +16 for the size, 512 the max part of the file
            else
                ret = new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public InputStream createImageInputStream(String path) {
        InputStream ret = null;
        try {
            if (_crypted)
                ret = AESUtils.decryptFile(path, 0, getDecryptSize(512 + 16, path), _aesKey); // AES block, aes is a multiple of 16, so +16 for the size, 512 the max part of the file
            else
                ret = new FileInputStream(path);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public InputStream createInputStream(File file) {
        InputStream ret = null;
        try {
            // Only names ending in .xml or .proj, checked case-sensitively, are decrypted whole.
            // Any other encrypted file, PDFs included, goes through the head-limited image path.
            if (!_crypted)
                ret = new FileInputStream(file);
            else if (file.getAbsolutePath().endsWith(".xml") || file.getAbsolutePath().endsWith(".proj"))
                ret = createFileInputStream(file);
            else {
                ret = createImageInputStream(file);
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Wraps the caller's stream when encrypted; otherwise the same stream object is returned
     * untouched.
     */
    public InputStream createInputStream(InputStream stream) {
        if (_crypted) {
            stream = AESUtils.decryptFile(stream, _aesKey);
        }
        return stream;
    }

    public InputStream createInputStream(String path) {
        InputStream ret = null;
        try {
            if (!_crypted)
                ret = new FileInputStream(path);
            else if (path.endsWith(".xml") || path.endsWith(".proj"))
                ret = createFileInputStream(path);
            else {
                ret = createImageInputStream(path);
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    protected void decrypteTrailerFile() {
        if (new File(_documentPath + File.separator + "trailer.key").exists()) {
            InputStream stream = AESUtils.decryptFile(_documentPath + File.separator + "trailer.key", _aesKey);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            try {
                // Each line is "name;n1;n2;..." with the first field as the key and the rest
                // parsed as ints. A line without ';' stores an empty array. The PDF methods index
                // up to 2, so the entries they read need at least three numbers.
                while ((line = reader.readLine()) != null) {
                    String[] split = line.split(";");
                    int[] offsets = new int[split.length - 1];
                    for (int i = 0; i < offsets.length; i++) {
                        offsets[i] = Integer.parseInt(split[i + 1]);
                    }
                    _pdfDecryptDetails.put(split[0], offsets);
                }
            }
            catch (IOException e1) {
                e1.printStackTrace();
            }
            catch (NumberFormatException e) {
                throw new RuntimeException("You're hardcoding a key and there's a problem with trailer.key.");
            }
            finally {
                IOUtils.closeQuietly(stream);
            }
        }
    }

    public String getDocumentPath() {
        return _documentPath;
    }

    public String getKey() {
        return _key;
    }

    /**
     * data holds {offset, unused here, encrypted length}. Without an entry it defaults to {0, 0,
     * min(528, file length)}. Returns null when not encrypted or when the head cannot be read.
     */
    public byte[] getPdfDecryptedData(String pdfPath) {
        if (_crypted) {
            File pdfFile = new File(pdfPath);
            String filename = pdfFile.getName();
            String path = Uri.fromFile(pdfFile).getPath();
            Cipher cipher = AESUtils.getCipherOfKey(_aesKey);
            int[] data = new int[3];
            data[0] = 0;
            data[1] = 0;
            data[2] = getDecryptSize(512 + 16, pdfPath);
            if (_pdfDecryptDetails.containsKey(filename))
                data = _pdfDecryptDetails.get(filename);
            // The buffer length comes from the cipher's getOutputSize for the encrypted length in
            // data[2], not from the file size.
            int size = cipher.getOutputSize(data[2]);
            byte[] output = new byte[size];

            InputStream stream = null;
            try {
                stream = AESUtils.decryptFile(path, data[0], data[2], _aesKey);
                // Skipping moves the stream past the entry's offset before reading. A single read
                // can return fewer than size bytes, and any bytes it leaves unfilled stay zero.
                if (data[0] > 0)
                    stream.skip(data[0]);
                stream.read(output, 0, size);
            }
            catch (IOException e) {
                e.printStackTrace();
                output = null;
            }
            finally {
                IOUtils.closeQuietly(stream);
            }
            return output;
        }
        return null;
    }

    /**
     * Returns index 0 of the file's trailer entry, or 0 when unencrypted or when there is no
     * entry.
     */
    public int getPdfOffsetCrypted(String pdfPath) {
        int ret = 0;
        if (_crypted) {
            File pdfFile = new File(pdfPath);
            String filename = pdfFile.getName();
            if (_pdfDecryptDetails.containsKey(filename)) {
                int[] data = _pdfDecryptDetails.get(filename);
                ret = data[0];
            }
        }
        return ret;
    }

    public int getResultSizeDecryptedOf(String pdfPath) {
        int result = 0;
        if (_crypted) {
            File pdfFile = new File(pdfPath);
            String filename = pdfFile.getName();

            Cipher cipher = AESUtils.getCipherOfKey(_aesKey);

            // The default of 512 applies when there is no entry. With an entry whose offset is 0,
            // index 1 is returned: {0, 1000, 1008} gives 1000. Otherwise the cipher's output size
            // for index 2 is returned: {64, x, 528} gives getOutputSize(528).
            result = 512;
            if (_pdfDecryptDetails.containsKey(filename)) {
                if (_pdfDecryptDetails.get(filename)[0] == 0)
                    result = _pdfDecryptDetails.get(filename)[1];
                else
                    result = cipher.getOutputSize(_pdfDecryptDetails.get(filename)[2]);
            }
        }
        return result;
    }

    /**
     * Encrypted length: index 2 of the entry, or else min(528, file length). It is 0 when
     * unencrypted.
     */
    public int getSizeCryptedOf(String pdfPath) {
        int ret = 0;
        if (_crypted) {
            File pdfFile = new File(pdfPath);
            String filename = pdfFile.getName();

            if (_pdfDecryptDetails.containsKey(filename)) {
                ret = _pdfDecryptDetails.get(filename)[2];
            }
            else {
                ret = getDecryptSize(512 + 16, pdfPath);
            }
        }
        return ret;
    }

    /**
     * True only when the constructor found both a key and trailer.key and loaded the trailer
     * without error.
     */
    public boolean isZaveCrypted() {
        return _crypted;
    }
}
