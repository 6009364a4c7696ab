package com.ralvavan.dp.connection;

import android.app.Application;
import android.os.Looper;

import com.ralvavan.dp.connection.server.CatalogueServer;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the catalogue server stand-in and the connection the way KioskKitController does
 * (ConnectionManager.init, then ConnectionHelper), and waits for replies delivered on the main
 * looper.
 */
final class ConnectionTestSupport {

    static CatalogueServer server;

    private ConnectionTestSupport() {
    }

    static ConnectionHelper startConnection() throws Exception {
        server = CatalogueServer.startInProcess();
        Application context = RuntimeEnvironment.getApplication();
        ConnectionManager.getInstance(context).init();
        return ConnectionHelper.getInstance(context);
    }

    static <T> T await(AtomicReference<T> result) throws Exception {
        return await(new Callable<T>() {
            @Override
            public T call() {
                return result.get();
            }
        });
    }

    static <T> T await(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("no answer in time");
        return null;
    }
}
