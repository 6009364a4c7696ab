/*
 * Declares the subscription operations: looking up subscription products by SKU, by title or for
 * the current user, and subscribing through a SubscriptionListener. It also reports the app store
 * name and whether the device is linked.
 */
package com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces;

import android.content.Context;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.kioskkit.listener.product.SubscriptionListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.service.subscription.interfaces.SubscriptionServiceInterface;
import java.util.List;

public interface SubscriptionManagerInterface {

    String getAppStoreName();

    void initialize(Context context);

    void invalidateCaches();

    boolean isDeviceLinked();

    /**
     * Every retrieval takes an int cachePolicy, and its results arrive through a Callback of a
     * Product or of a list of Product.
     */
    void retrieveAllUserSubscriptions(int cachePolicy, Callback<List<Product>> callback);

    void retrieveSubscriptionBySku(String productID, int cachePolicy, Callback<Product> callback);

    void retrieveSubscriptionsBySku(List<String> skus, int cachePolicy, Callback<List<Product>> callback);

    void retrieveSubscriptionsByTitleID(String titleID, boolean includeCurrentSubs, int cachePolicy, Callback<List<Product>> callback);

    void retrieveUserSubscriptionsByTitleID(String titleID, int cachePolicy, Callback<List<Product>> callback);

    void setSubscriptionService(SubscriptionServiceInterface subscriptionService);

    /**
     * subscribe works either from a Product with the current title id or from a bundle id alone.
     */
    void subscribe(Product product, String currentTitleID,SubscriptionListener listener);

    void subscribe(String bundleID, SubscriptionListener listener);
}

