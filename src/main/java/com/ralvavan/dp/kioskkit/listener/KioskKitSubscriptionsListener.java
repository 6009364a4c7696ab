/*
 * Notified when subscriptions are updated. The callback carries no data.
 */
package com.ralvavan.dp.kioskkit.listener;

public interface KioskKitSubscriptionsListener {
    void onSubscriptionsUpdated();
}
