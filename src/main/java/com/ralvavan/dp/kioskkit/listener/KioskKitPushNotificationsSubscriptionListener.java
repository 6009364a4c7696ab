/*
 * Reports the end of a push notification subscription. Only the failure path carries an error.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface KioskKitPushNotificationsSubscriptionListener {
    void onPushNotificationsSubscriptionFailed(ConnectionError connectionError);

    void onPushNotificationsSubscriptionCompleted();
}
