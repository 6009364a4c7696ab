/*
 * Reports how a purchase ended. The failure callback tells whether the user cancelled the payment.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface KioskKitPurchaseListener {
    void onPurchaseFailed(String s, ConnectionError connectionError, boolean paymentCancelledByUser);

    void onPurchaseCompleted(String iabProductId, String serviceProductId);
}
