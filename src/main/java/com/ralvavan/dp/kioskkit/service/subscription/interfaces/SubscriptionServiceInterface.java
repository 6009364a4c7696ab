/*
 * Subscription products fetched by sku, by a list of skus, by title id (optionally families only),
 * or as the user's own, either all or per title. Every fetch takes flags and answers through a
 * Callback, and invalidateCaches targets cached results.
 */
package com.ralvavan.dp.kioskkit.service.subscription.interfaces;

import android.support.annotation.NonNull;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.kioskkit.model.Product;
import java.util.List;

public interface SubscriptionServiceInterface {
    void invalidateCaches();

    void retrieveAllUserSubscriptions(int flags, Callback<List<Product>> callback);

    void retrieveSubscriptionBySku(String subscriptionSku, int flags, Callback<Product> callback);

    void retrieveSubscriptionsBySku(List<String> subscriptionSkuList, int flags, Callback<List<Product>> callback);

    void retrieveSubscriptionsByTitleID(@NonNull String titleID, boolean familiesOnly, int flags, @NonNull Callback<List<Product>> callback);

    void retrieveUserSubscriptionsByTitleID(@NonNull String titleID, int flags, @NonNull Callback<List<Product>> callback);
}
