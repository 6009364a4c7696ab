package com.ralvavan.utils.debug;

import android.util.Log;

/**
 * Log of the framework's debug tools; stop() ends it, e.g. once a crash report is written.
 */
public class AQLog {

    private static volatile boolean sStopped;

    public static void d(String tag, String message) {
        if (!sStopped) {
            Log.d(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (!sStopped) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (!sStopped) {
            Log.e(tag, message);
        }
    }

    public static void stop() {
        sStopped = true;
    }
}
