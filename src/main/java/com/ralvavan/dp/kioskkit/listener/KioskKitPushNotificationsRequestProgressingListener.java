/*
 * Notified once a push notification request has finished processing.
 */
package com.ralvavan.dp.kioskkit.listener;

public interface KioskKitPushNotificationsRequestProgressingListener {
    void onPushNotificationsRequestProgressingCompleted();
}
