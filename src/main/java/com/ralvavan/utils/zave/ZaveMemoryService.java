package com.ralvavan.utils.zave;

import com.ralvavan.framework.utils.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Describes the zaves stored in a cache folder: one sub folder per zave, named by its id,
 * holding the ".downloaded" marker once complete.
 */
public class ZaveMemoryService {

    private static final String DOWNLOADED_MARKER = ".downloaded";

    public static ZaveFileDescription buildZaveDescription(File directory, String zaveId) {
        return new ZaveFileDescription(new File(directory, zaveId));
    }

    /**
     * @return the transformed descriptions of each zave found directly under directory
     */
    public static <T> List<T> buildZaveDescriptionList(File directory, ZaveFileDescriptionInterface.ZaveDescTransformerInterface<T> transformer) {
        List<T> result = new ArrayList<T>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (isZaveFile(file)) {
                    result.add(transformer.transformZaveDataDescription(new ZaveFileDescription(file)));
                }
            }
        }
        return result;
    }

    /**
     * @return true for a zave folder: a directory whose name is not hidden
     */
    public static boolean isZaveFile(File file) {
        return file != null && file.isDirectory() && !file.getName().startsWith(".");
    }

    /**
     * @return true when the zave folder is complete (marked as downloaded)
     */
    public static boolean isValid(File zaveFolder) {
        return isZaveFile(zaveFolder) && new File(zaveFolder, DOWNLOADED_MARKER).exists();
    }

    /**
     * A zave folder with its size and download date.
     */
    public static class ZaveFileDescription implements ZaveFileDescriptionInterface {

        private final File _file;

        public ZaveFileDescription(File file) {
            _file = file;
        }

        public ZaveFileDescription(ZaveFileDescription zaveFileDescription) {
            this(zaveFileDescription.getFile());
        }

        public File getFile() {
            return _file;
        }

        public String getFileName() {
            return _file.getName();
        }

        @Override
        public long getFileSize() {
            return _file.exists() ? FileUtils.dirSize(_file) : 0;
        }

        /**
         * @return when the zave was marked as downloaded, else when the folder last changed
         */
        @Override
        public Date getDownloadedDate() {
            File marker = new File(_file, DOWNLOADED_MARKER);
            return new Date(marker.exists() ? marker.lastModified() : _file.lastModified());
        }

        @Override
        public int compareTo(ZaveFileDescriptionInterface other) {
            return getDownloadedDate().compareTo(other.getDownloadedDate());
        }
    }
}
