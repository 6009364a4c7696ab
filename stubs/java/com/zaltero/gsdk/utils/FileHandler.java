// Stand-in for the Zaltero PDF SDK's FileHandler (com.zaltero.gsdk.utils): the SDK's own class wraps a
// native file handle (JNI, library not available); this one keeps the file path for PDFDocument.open.
package com.zaltero.gsdk.utils;

import com.zaltero.gsdk.PDFException;

import java.io.File;

public class FileHandler {

    public static final int FILEMODE_WRITE = 0;
    public static final int FILEMODE_READONLY = 1;
    public static final int FILEMODE_TRUNCATE = 2;

    protected long handle;
    private String mPath;

    protected FileHandler(long handle) {
        this.handle = handle;
    }

    public static FileHandler create(String filePath, int fileMode) throws PDFException {
        if ((filePath == null) || (filePath.trim().length() == 0) || fileMode < FILEMODE_WRITE
                || fileMode > FILEMODE_TRUNCATE) {
            throw new PDFException(-9);
        }
        if (fileMode == FILEMODE_READONLY && !new File(filePath).isFile()) {
            throw new PDFException(1);
        }
        FileHandler fileHandler = new FileHandler(filePath.hashCode());
        fileHandler.mPath = filePath;
        return fileHandler;
    }

    public String getPath() {
        return mPath;
    }

    public void release() throws PDFException {
        handle = 0;
    }
}
