package com.ralvavan.framework.utils.io;

import android.content.Context;
import android.os.StatFs;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * File system helpers.
 */
public class FileUtils {

    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;

    public static void closeQuietly(Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }

    /**
     * Deletes the file or the directory with all its content.
     *
     * @return true when nothing is left at path
     */
    public static boolean deleteDirectory(String path) {
        if (path == null) {
            return false;
        }
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        return file.delete() || !file.exists();
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * @return the extension of the file name with its dot (".xml"), lower case, or "" when none
     */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot).toLowerCase(Locale.US);
    }

    /**
     * Lists the files of directory accepted by fileFilter (all files when null), going down into
     * the sub directories accepted by directoryFilter (all when null) when recursive.
     */
    public static List<File> listFiles(File directory, FileFilter fileFilter, FileFilter directoryFilter, boolean recursive) {
        List<File> result = new ArrayList<File>();
        File[] children = directory.listFiles();
        if (children == null) {
            return result;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (recursive && (directoryFilter == null || directoryFilter.accept(child))) {
                    result.addAll(listFiles(child, fileFilter, directoryFilter, true));
                }
            } else if (fileFilter == null || fileFilter.accept(child)) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * @return the size in bytes of all the files under directory
     */
    public static long dirSize(File directory) {
        long size = 0;
        File[] children = directory.listFiles();
        if (children == null) {
            return directory.isFile() ? directory.length() : 0;
        }
        for (File child : children) {
            size += child.isDirectory() ? dirSize(child) : child.length();
        }
        return size;
    }

    /**
     * @return the megabytes free on the file system holding path
     */
    public static float megabytesAvailable(String path) {
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        if (file == null) {
            return 0;
        }
        StatFs stat = new StatFs(file.getAbsolutePath());
        return (float) stat.getAvailableBytes() / MB;
    }

    public static String byteCountToDisplaySize(long size) {
        if (size >= GB) {
            return String.format(Locale.US, "%.1f GB", (float) size / GB);
        } else if (size >= MB) {
            return String.format(Locale.US, "%.1f MB", (float) size / MB);
        } else if (size >= KB) {
            return String.format(Locale.US, "%.1f KB", (float) size / KB);
        }
        return size + " bytes";
    }

    /**
     * Appends text to the file at path, creating it when needed.
     */
    public static void createSimpleLogFile(Context context, String path, String text) {
        FileWriter writer = null;
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            writer = new FileWriter(file, true);
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(writer);
        }
    }
}
