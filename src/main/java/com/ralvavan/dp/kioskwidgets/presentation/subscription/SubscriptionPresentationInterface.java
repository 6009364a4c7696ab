/*
 * Declares subscribing at the presentation level over the subscription, issue and title managers
 * set on it. subscribe takes either a Product with a SKU or a SKU alone, plus a fromView string,
 * and reports through a SubscriptionPresentationListener. Listeners can also be added and removed
 * apart from any single call, and a SubscriptionConsumer can ask to be told about an earlier
 * subscription.
 */
package com.ralvavan.dp.kioskwidgets.presentation.subscription;

import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import android.support.annotation.Nullable;
import android.support.annotation.NonNull;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;

public interface SubscriptionPresentationInterface {

    interface SubscriptionPresentationListener {
        /**
         * product and sku may each be null, and callbackType, which is marked non-null, tells
         * which kind of result this is.
         */
        void onSubscribe(@Nullable Product product, @Nullable String sku, @NonNull PurchaseCallbackType callbackType);
    }

    /**
     * A listener told once of a subscription that happened before it asked.
     */
    interface SubscriptionConsumer {
        String getUniqueConsumerID();

        void onNotifySubscriptionOccurred();
    }

    void setSubscriptionManager(SubscriptionManagerInterface subscriptionManager);

    void setIssueManager(IssueManagerInterface issueManager);

    void setTitleManager(TitleManagerInterface titleManager);

    void addListener(SubscriptionPresentationListener listener);

    void removeListener(SubscriptionPresentationListener listener);

    void subscribe(Product product, String sku, String fromView, SubscriptionPresentationListener listener);

    void subscribe(String sku, String fromView, SubscriptionPresentationListener listener);

    void beNotifiedFromPreviousSubscription(SubscriptionConsumer consumer);
}

