package com.ralvavan.storekit.controller.interfaces;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Controller of the actions shared by every StoreKit activity
 */
public interface StoreKitGenericControllerInterface {

    void disconnectUser(DisconnectUserListener disconnectUserListener);

    interface DisconnectUserListener {
        void onUserDisconnected(ConnectionError connectionError);
    }
}
