package com.ralvavan.dp.reader.services.search;

import android.app.Service;
import android.util.Log;

/**
 * Uncaught exception handler of the service threads: logs the exception and stops the service
 * instead of letting the process crash.
 */
public class NoCrashBoxException implements Thread.UncaughtExceptionHandler {

    private final Service _service;

    public NoCrashBoxException(Service service) {
        _service = service;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("NoCrashBoxException", "Uncaught exception in " + thread.getName(), ex);
        _service.stopSelf();
    }
}
