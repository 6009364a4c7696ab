package com.ralvavan.dp.kioskkit;

import android.app.Application;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.server.CatalogueServer;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.framework.utils.security.CipherUtils;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static host.Await.await;
import static org.junit.Assert.assertTrue;

/**
 * Starts the catalogue server stand-in and a new KioskKitController the way EBApp does
 * (getInstance, isInitialized, connect), and waits for answers delivered on the main looper.
 */
final class KioskKitTestSupport {

    static CatalogueServer server;

    private KioskKitTestSupport() {
    }

    static KioskKitController startController() throws Exception {
        server = CatalogueServer.startInProcess();
        Application app = RuntimeEnvironment.getApplication();
        // as AFramework.init does when the app starts
        CipherUtils.initGlobalCipher(app);
        // one controller a process, as in the app: later tests reuse the first one
        final KioskKitController controller = KioskKitController.getInstance(app);

        final AtomicReference<Boolean> initialized = new AtomicReference<>();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller._connectionHelper != null;
            }
        });
        controller.isInitialized(new OnKioskKitInitializedListener() {
            @Override
            public void onKioskKitInitialized(boolean initializationSucceed) {
                initialized.set(initializationSucceed);
            }
        });
        assertTrue(await(initialized));

        final AtomicReference<ConnectionError> connected = new AtomicReference<>();
        controller.connect(new OnConnectionEstablishedListener() {
            @Override
            public void onConnectionEtablished(ConnectionError error) {
                connected.set(error);
            }
        });
        assertTrue(ConnectionError.isSuccess(await(connected)));
        return controller;
    }
}
