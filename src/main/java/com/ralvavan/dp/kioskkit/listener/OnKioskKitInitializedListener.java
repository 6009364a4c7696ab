/*
 * Notified when initialization ends, with whether it succeeded.
 */
package com.ralvavan.dp.kioskkit.listener;

public interface OnKioskKitInitializedListener {
    void onKioskKitInitialized(boolean initializationSucceed);
}
