/*
 * Passes a subscription purchase for a Product to the kiosk subscription presentation. Its single
 * result (product, developer payload and PurchaseCallbackType) goes back unchanged to the caller's
 * SubscriptionListener.
 */
package com.ralvavan.storekit.controller.implement;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.kioskkit.listener.product.SubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.subscription.ItemSubscriptionControllerInterface;

public class ItemSubscriptionControllerImpl implements ItemSubscriptionControllerInterface {

    private SubscriptionPresentationInterface _subscriptionPresentation;

    public ItemSubscriptionControllerImpl() {
        // The presentation is fetched from the application singleton here, so the singleton must
        // be initialized before this controller is created.
        _subscriptionPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getSubscriptionPresentation();
    }

    @Override
    public void subscribe(Product product, String tag, String developerPayload, final SubscriptionListener callback) {
        _subscriptionPresentation.subscribe(product, tag, developerPayload, new SubscriptionPresentationInterface.SubscriptionPresentationListener() {
            @Override
            public void onSubscribe(@Nullable Product product, @Nullable String developerPayload, @NonNull PurchaseCallbackType callbackType) {
                // The callback is invoked without a null check, so callers must pass a listener.
                callback.callback(product, developerPayload, callbackType);
            }
        });
    }
}
