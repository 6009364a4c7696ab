/*
 * Wraps native file handles opened from a path or from a byte buffer. The static create methods
 * check their arguments, pass Long holders to a native creator, throw PDFException on a non-zero
 * result, and otherwise wrap the handles with the requested mode. getSize, read and release all
 * require a non-zero handle and turn native error codes into PDFException. Static state (a
 * buffered stream and a skip buffer) is shared by every instance; readBuffer and skip use it, and
 * release on any instance discards or closes it.
 */
package com.zaltero.gsdk.utils;

import com.zaltero.gsdk.PDFException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileHandler {

    /**
     * The path-based create accepts all three modes; the buffer-based create accepts only
     * FILEMODE_READONLY and FILEMODE_TRUNCATE.
     */
    public static final int FILEMODE_WRITE = 0;

    public static final int FILEMODE_READONLY = 1;

    public static final int FILEMODE_TRUNCATE = 2;

    /**
     * Zero means never created or already released; methods throw PDFException(9999) in that
     * state.
     */
    protected long handle;

    private int fileMode;

    /**
     * Static, so one stream is shared by all instances; release on any instance closes it.
     */
    private static BufferedInputStream randomStream;

    private int getFileMode() {
        return this.fileMode;
    }

    /**
     * The mode defaults to read-only here; the create methods then overwrite it with the validated
     * mode.
     */
    protected FileHandler(long handle) {
        this.mFileHandle = 0;
        this.fileMode = FILEMODE_READONLY;
        this.handle = handle;
    }

    private FileHandler(long handle, long fileHandle) {
        this.fileMode = FILEMODE_READONLY;
        this.handle = handle;
        this.mFileHandle = fileHandle;
    }

    protected native static int Na_createFromFileName(String filePath, int fileMode, Long handle);

    public static FileHandler create(String filePath, int fileMode) throws PDFException {
        // A path made only of whitespace is rejected like an empty one, as is a mode outside 0 to
        // 2.
        if ((filePath == null) || (filePath.trim().length() == 0) || fileMode < FILEMODE_WRITE
                || fileMode > FILEMODE_TRUNCATE) {
            throw new PDFException(-9);
        }

        Long handle = new Long(0);
        int errCode = Na_createFromFileName(filePath, fileMode, handle);
        if (errCode != 0)
            throw new PDFException(errCode);

        FileHandler fileHandler = new FileHandler(handle);
        fileHandler.fileMode = fileMode;

        return fileHandler;
    }

    protected static native int Na_createFromMemory(byte[] array, int fileMode, Long handle, Long fileHandleLong);

    protected static native int Na_createFromStream(byte[] array, int fileMode, Long handle, Long fileHandleLong);

    /***
     * create file which save in memory.
     * 
     * @param buffer[in] to set the data of the buffer. This param must not be <CODE>null</CODE> or empty.
     * @param fileMode[in] : the file's attribution. This param must be <CODE>FILEMODE_READONLY</CODE>
     * or <CODE>FILEMODE_TRUNCATE</CODE>.
     * 
     * @return the file wrapper object.
     */
    public static FileHandler create(byte[] buffer, int fileMode) throws PDFException {
        if ((buffer == null) || (buffer.length < 1)) {
            throw new PDFException(-9);
        }
        if (fileMode != FILEMODE_READONLY && fileMode != FILEMODE_TRUNCATE) {
            throw new PDFException(-9);
        }

        Long handle = new Long(0);
        Long fileHandleLong = new Long(0);
        int errCode = Na_createFromMemory(buffer, fileMode, handle, fileHandleLong);
        if (errCode != 0) {
            throw new PDFException(errCode);
        }

        FileHandler fileHandler = new FileHandler(handle, fileHandleLong);
        fileHandler.fileMode = fileMode;
        return fileHandler;
    }

    // Reads len bytes after skipping paramPosition bytes of the shared stream, then resets it to its mark.
    private static byte[] readBuffer(int externalBufferSize, int paramPosition, int len) {
        // The read limit is one byte past externalBufferSize, so reset stays valid after reading
        // up to that many bytes from the mark.
        randomStream.mark(externalBufferSize + 1);
        byte[] buffer = new byte[len];

        try {
            FileHandler.skip(randomStream, paramPosition);

            // A single read can return fewer bytes than asked, so the loop keeps reading until len
            // bytes fill the buffer.
            for (int index = 0, offset = 0; index < len;) {
                offset = randomStream.read(buffer, index, len - index);
                index += offset;
                if (index < 0) {
                    break;
                }
            }

            if (randomStream.markSupported()) {
                // Reset returns the stream to the mark, so the next call skips from the same
                // starting point.
                randomStream.reset();
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buffer;
    }

    private static byte[] skipBuffer;

    /**
     * Skips by reading into a discard buffer, up to 4096 bytes at a time, and returns how many
     * bytes were actually consumed. Example: n = 10000 reads 4096, 4096, then 1808. At end of
     * stream it stops early and returns less than n; negative n returns -1.
     */
    private static long skip(InputStream stream, long n) throws IOException {
        final int DEFAULT_BUFFER_SIZE = 1024 * 4;
        final int SKIP_BUFFER_SIZE = DEFAULT_BUFFER_SIZE;

        if (n < 0) {
            return -1;
        } else if (n == 0) {
            return 0;
        }

        // Allocated on first use and shared across calls and instances; release sets it back to
        // null.
        if (skipBuffer == null) {
            skipBuffer = new byte[SKIP_BUFFER_SIZE];
        }
        byte[] localSkipBuffer = skipBuffer;

        long remaining = n;
        while (remaining > 0) {
            long ask = Math.min(remaining, SKIP_BUFFER_SIZE);
            long count = stream.read(localSkipBuffer, 0, (int) ask);
            if (count < 0) {
                break;
            }
            remaining -= count;
        }
        return n - remaining;
    }

    protected native static int Na_getSize(long handle, Integer size);

    public long getHandle() {
        return this.handle;
    }

    /**
     * getsize: Gets the size(length) of readable or writable file.
     */
    public int getSize() throws PDFException {
        if (this.handle == 0) {
            throw new PDFException(9999);
        }
        Integer size = new Integer(0);
        int errCode = Na_getSize(this.handle, size);
        if (errCode != 0) {
            throw new PDFException(errCode);
        }

        return size.intValue();
    }

    protected native static byte[] Na_read(long handle, int pos, int len, Integer errCode);

    /**
     * read: Reads data from a readable file.
     * 
     * @param offset [in] The position to read from.
     * @param length [in] The number of bytes to be read.
     * @return the buffer you read.
     */
    public byte[] read(int offset, int length) throws PDFException {
        if (0 == this.handle) {
            throw new PDFException(9999);
        }
        // Offset 0 is allowed, but at least one byte must be requested.
        if (offset < 0 || length <= 0) {
            throw new PDFException(-9);
        }

        Integer errCode = new Integer(0);
        byte[] ret = Na_read(this.handle, offset, length, errCode);
        if (errCode.intValue() != 0) {
            throw new PDFException(errCode);
        }

        return ret;
    }

    private long mFileHandle;

    protected native int Na_release(long handle, long fileHandle);

    /**
     * Releases a file_wrapper.
     */
    public void release() throws PDFException {
        if (this.handle == 0) {
            throw new PDFException(9999);
        }

        // Static buffers are dropped on every release, which also affects other live instances.
        if (skipBuffer != null) {
            skipBuffer = null;
        }

        try {
            if (randomStream != null) {
                randomStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        int errCode = Na_release(this.handle, this.mFileHandle);
        if (errCode != 0) {
            throw new PDFException(errCode);
        }

        // Both handles are zeroed only after the native release succeeds; on failure they are
        // kept, so release can be called again.
        this.handle = 0;
        this.mFileHandle = 0;
    }

}
