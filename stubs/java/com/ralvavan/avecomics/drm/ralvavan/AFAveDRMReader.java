// Stand-in for the AVE comics DRM reader (not served; its encryption scheme is not known here):
// it loads no keys and decodes nothing. A page file that is stored unencrypted (a PNG, JPEG,
// GIF, WebP or BMP image, or an XML document) is handed back as it is; any other file is taken
// as encrypted and refused (uncode returns null).
package com.ralvavan.avecomics.drm.ralvavan;

public class AFAveDRMReader {

    private final String _comicDir;
    private final String _fileName;
    private byte[] _fileByte;

    /**
     * @param comicDir folder of the comic, fileName the file's name in it, userId the reader's id
     */
    public AFAveDRMReader(String comicDir, String fileName, String userId) {
        _comicDir = comicDir;
        _fileName = fileName;
    }

    /**
     * Forgets keys kept between readers: the stand-in keeps none.
     */
    public static void clearStaticFields() {
    }

    /**
     * Loads the comic's keys into the wrapper and tells whether the comic is protected. The
     * stand-in loads no keys, so it answers false.
     */
    public static boolean fillKeysField(String comicDir, AFAveMLFoundationDRMWrapper wrapper) {
        return false;
    }

    public void setFileByte(byte[] fileByte) {
        _fileByte = fileByte;
    }

    /**
     * The file as stored when it is unencrypted, else null.
     */
    public byte[] uncode() {
        if (_fileByte == null || !isPlain(_fileByte)) {
            android.util.Log.e("AFAveDRMReader", "encrypted file refused: " + _comicDir + _fileName);
            return null;
        }
        return _fileByte;
    }

    private static boolean isPlain(byte[] b) {
        return startsWith(b, 0x89, 'P', 'N', 'G') || startsWith(b, 0xFF, 0xD8, 0xFF)
                || startsWith(b, 'G', 'I', 'F', '8') || startsWith(b, 'B', 'M')
                || (startsWith(b, 'R', 'I', 'F', 'F') && b.length > 11 && b[8] == 'W' && b[9] == 'E')
                || startsWith(b, '<') || startsWith(b, 0xEF, 0xBB, 0xBF, '<');
    }

    private static boolean startsWith(byte[] b, int... head) {
        if (b.length < head.length)
            return false;
        for (int i = 0; i < head.length; i++)
            if ((b[i] & 0xFF) != head[i])
                return false;
        return true;
    }
}
