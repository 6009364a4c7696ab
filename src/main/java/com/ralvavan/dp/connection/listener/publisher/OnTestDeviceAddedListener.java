/*
 * Reports the result of adding a test device through a connection error.
 */
package com.ralvavan.dp.connection.listener.publisher;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnTestDeviceAddedListener {

    void onTestDeviceAdded(ConnectionError error);
}
