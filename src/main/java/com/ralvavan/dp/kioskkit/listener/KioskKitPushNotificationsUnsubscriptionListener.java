/*
 * Reports the end of a push notification unsubscription. Only failure carries the connection
 * error.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface KioskKitPushNotificationsUnsubscriptionListener {
    void onPushNotificationsUnsubscriptionCompleted();

    void onPushNotificationsUnsubscriptionFailed(ConnectionError connectionError);
}
