package com.ralvavan.dp.kioskwidgets.initialize;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when the kiosk kit is initialised, updated or failed to start.
 */
public interface KioskKitInitializedListener {

    void onKioskKitInitialized(boolean initializationSucceed);

    void onUpdateSucceed();

    void onErrorKioskKitInitializedHappened(ConnectionError error);
}
