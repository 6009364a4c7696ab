package com.ralvavan.storekit.listener;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told how the StoreKit start (kiosk and connection) ended
 */
public interface StoreKitControllerInitializedListener {

    void storeKitControllerInitialized(@NonNull ConnectionError error);

    void storeKitControllerNotInitialized(@NonNull ConnectionError error);

    void storeKitControllerNetworkErrorOnInitialization();
}
