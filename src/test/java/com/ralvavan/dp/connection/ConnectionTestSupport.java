package com.ralvavan.dp.connection;

import android.app.Application;

import com.ralvavan.dp.connection.server.CatalogueServer;

import org.robolectric.RuntimeEnvironment;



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
}
