/*
 * Reports that remote user data of the given type was synchronised, with the connection error.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;

public interface KioskKitRemoteUserDataSynchronisationListener {
    void onRemoteUserDataSynchronized(RemoteUserDataInfo.Types type, ConnectionError error);
}
