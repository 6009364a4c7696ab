/*
 * Reports the result of a notification update through a connection error.
 */
package com.ralvavan.dp.connection.listener.notification;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnNotificationUpdateListener {

    void onNotificationUpdate(ConnectionError error);
}
