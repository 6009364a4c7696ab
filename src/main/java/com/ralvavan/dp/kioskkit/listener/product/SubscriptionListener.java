/*
 * Callback for a purchase or subscription request, called with its outcome status; the product and
 * sku may both be null.
 */
package com.ralvavan.dp.kioskkit.listener.product;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;

public interface SubscriptionListener {
    void callback(@Nullable Product product, @Nullable String sku, @NonNull PurchaseCallbackType status);
}
