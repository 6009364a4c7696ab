/*
 * Provides file helpers: deleting a file or directory, measuring the size of a file or tree, and
 * formatting a byte count as text. AQFileDescription wraps a File and computes its name, size and
 * modification date lazily on first access, then caches them. Later getter calls return the cached
 * values, and setters replace them directly.
 */
package com.ralvavan.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class AQFileMemoryService {

    public static boolean deleteFile(File file) {
        boolean result = true;

        try {
            // Any path that is not a regular file, including a directory or a missing path, goes
            // to deleteDirectory.
            if (file.isFile()) {
                FileUtils.forceDelete(file);
            } else {
                FileUtils.deleteDirectory(file);
            }
        } catch (IOException e) {
            // Failure is reported as false after printing the stack trace; no exception reaches
            // the caller.
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    @NonNull
    public static String humanReadableByteCount(long count, boolean si) {
        int unit = si ? 1000 : 1024;
        if (count < unit) return count + " B";
        // The exponent picks the unit prefix; for example, 1536 with si false gives exp 1 and
        // prefix "Ki", so the result is "1.5 KiB".
        int exp = (int) (Math.log(count) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", count / Math.pow(unit, exp), pre);
    }

    public static long getFileSize(@Nullable File file) {
        long result = 0;
        // A null or nonexistent file counts as 0 bytes.
        if (file != null && file.exists()) {
            result = FileUtils.sizeOf(file);
        }
        return result;
    }

    public static class AQFileDescription implements AQFileDescriptionInterface {
        public File _file;
        public String _fileName;
        public long _fileSize;
        public Date _modificationDate;

        public AQFileDescription(File file) {
            _file = file;
        }

        /**
         * Copies the file, name and date through the source's getters, which fills the source's
         * lazy cache; the size is left at 0 and is computed on the first getFileSize.
         */
        public AQFileDescription(AQFileDescription aqFileDescription) {
            _file = aqFileDescription.getFile();
            _fileName = aqFileDescription.getFileName();
            _modificationDate = aqFileDescription.getModificationDate();
        }

        @Override
        public boolean deleteFile() {
            return AQFileMemoryService.deleteFile(_file);
        }

        @Override
        public File getFile() {
            return _file;
        }

        @Override
        public String getFileName() {
            // An empty or null name falls back to the file's own name, which is then cached.
            _fileName = TextUtils.isEmpty(_fileName) ? _file.getName() : _fileName;
            return _fileName;
        }

        @Override
        public long getFileSize() {
            // Zero means "not computed", so an empty file is measured again on every call.
            _fileSize = _fileSize == 0 ? AQFileMemoryService.getFileSize(_file) : _fileSize;
            return _fileSize;
        }

        @Override
        public Date getModificationDate() {
            // The date is taken from lastModified on first use and kept afterwards, even if the
            // file changes later.
            _modificationDate = _modificationDate == null ? new Date(_file.lastModified()) : _modificationDate;
            return _modificationDate;
        }

        @Override
        public void setFile(File file) {
            this._file = file;
        }

        @Override
        public void setFileName(String fileName) {
            this._fileName = fileName;
        }

        @Override
        public void setFileSize(long fileSize) {
            this._fileSize = fileSize;
        }

        @Override
        public void setModificationDate(Date modificationDate) {
            this._modificationDate = modificationDate;
        }
    }
}
