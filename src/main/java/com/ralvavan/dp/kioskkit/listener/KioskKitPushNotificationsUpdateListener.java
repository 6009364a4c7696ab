/*
 * Reports the end of a push notification update. Failure carries the connection error.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface KioskKitPushNotificationsUpdateListener {
    void onPushNotificationsUpdateCompleted();

    void onPushNotificationsUpdateFailed(ConnectionError connectionError);
}
