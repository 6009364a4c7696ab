package com.ralvavan.utils;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.StatFs;

/**
 * Helpers to read the storage space of the device
 *
 */
public class MemoryUtils {

    /**
     * Return the number of byte available on the device
     *
     * @return
     */
    @SuppressLint("NewApi")
    public static long getDeviceFreeBytes() {
        // This measures the external storage volume, not internal storage.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

        // These StatFs byte methods need a newer API level, so the lint warning is suppressed.
        return stat.getAvailableBytes();
    }

    /**
     * Retrieve the free memory space available as a percentage of total memory
     * @return
     */
    public static int getDeviceFreeSpacePercentage() {
        // The division is done in long arithmetic and truncates before rounding. For example,
        // 1,999 of 10,000 bytes gives 100*1999/10000 = 19.
        return Math.round(100 * getDeviceFreeBytes() / getDeviceTotalBytes());
    }

    /**
     * Return the number of total bytes
     *
     * @return
     */
    @SuppressLint("NewApi")
    public static long getDeviceTotalBytes() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

        return stat.getTotalBytes();
    }
}
