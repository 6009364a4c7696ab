/*
 * Routes subscription purchases from the UI to the subscription manager and sends each result to
 * the caller, to registered listeners and to analytics tracking. Any purchase result marks that a
 * subscription has occurred. A successful one also clears the caches of the subscription, issue
 * and title managers and forgets which consumers were already told. Consumers that appear later
 * ask through beNotifiedFromPreviousSubscription and are told once per unique ID. subscribe, the
 * cache reset and the tracking all call into the managers, so the setters run first.
 */
package com.ralvavan.dp.kioskwidgets.presentation.subscription;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.product.SubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.tracking.ISKTracking;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriptionPresentationImpl implements SubscriptionPresentationInterface {

    private SubscriptionManagerInterface _subscriptionManager;
    private IssueManagerInterface _issueManager;
    private TitleManagerInterface _titleManager;
    /**
     * Copy-on-write lists let notifyListeners iterate a snapshot, so listeners added or removed
     * during a callback do not change the loop in progress.
     */
    private CopyOnWriteArrayList<SubscriptionPresentationListener> _presentationListeners = new CopyOnWriteArrayList<>();
    /**
     * Unique consumer IDs already told about the latest subscription result; cleared on each
     * successful purchase.
     */
    private CopyOnWriteArrayList<String> _consumers = new CopyOnWriteArrayList<>();
    /**
     * Turns true after the first subscribe result of any status and is never set back to false in
     * this class.
     */
    private boolean _canNotifyConsumers = false;

    @Override
    public void setSubscriptionManager(SubscriptionManagerInterface subscriptionManager) {
        // Set-once: a later call keeps the existing manager and only prints the stack trace of an
        // exception that is created but not thrown, so execution continues.
        if(_subscriptionManager == null) {
            _subscriptionManager = subscriptionManager;
        } else {
            new RuntimeException("KioskKit Subscription Manager " + _subscriptionManager.getClass() + " has already been set. Set this manager only once when application is starting.").printStackTrace();
        }
    }

    @Override
    public void setIssueManager(IssueManagerInterface issueManager) {
        if(_issueManager == null) {
            _issueManager = issueManager;
        } else {
            new RuntimeException("KioskKit Issue Manager " + _issueManager.getClass() + " has already been set. Set this manager only once when application is starting.").printStackTrace();
        }
    }

    @Override
    public void setTitleManager(TitleManagerInterface titleManager) {
        if(_titleManager == null) {
            _titleManager = titleManager;
        } else {
            new RuntimeException("KioskKit Title Manager " + _titleManager.getClass() + " has already been set. Set this manager only once when application is starting.").printStackTrace();
        }
    }

    @Override
    public void addListener(SubscriptionPresentationListener listener) {
        // Duplicates are skipped by equals, so a listener is notified once per result however
        // often it is added.
        if(! _presentationListeners.contains(listener)) {
            _presentationListeners.add(listener);
        }
    }

    @Override
    public void removeListener(SubscriptionPresentationListener listener) {
        if(_presentationListeners != null) {
            _presentationListeners.remove(listener);
        }
    }

    @Override
    public void subscribe(Product product, String sku, final String fromView, final SubscriptionPresentationListener listener) {
        // Event 10 is tracked here before the request starts, using the caller's product; the
        // sku-only overload tracks it only after the result arrives.
        trackOnMoreInformationEvent(product, sku, 10, fromView);
        _subscriptionManager.subscribe(product, sku, new SubscriptionListener() {
            @Override
            public void callback(@Nullable Product product, @Nullable String sku, @NonNull PurchaseCallbackType status) {
                if(PurchaseCallbackType.SUCCESS.equals(status)) {
                    trackOnMoreInformationEvent(product, sku, 11, fromView);
                    trackOnMoreInformationEvent(product, sku, 18, fromView);
                    // Clearing the consumer IDs before notifyListeners lets registered consumers
                    // be re-added right after, while consumers that are not registered listeners
                    // can be told again through beNotifiedFromPreviousSubscription.
                    invalidateCaches();
                } else {
                    trackOnMoreInformationEvent(product, sku, 12, fromView);
                }
                _canNotifyConsumers = true;
                // The per-call listener is told first, then every registered listener; one that is
                // both receives onSubscribe twice.
                listener.onSubscribe(product, sku, status);
                notifyListeners(product, sku, status);
            }
        });
    }

    @Override
    public void subscribe(String sku, final String fromView, final SubscriptionPresentationListener listener) {
        _subscriptionManager.subscribe(sku, new SubscriptionListener() {
            @Override
            public void callback(@Nullable Product product, @Nullable String sku, @NonNull PurchaseCallbackType status) {
                // Product and sku come from the manager's result here, so with a null product no
                // event 10 is tracked.
                trackOnMoreInformationEvent(product, sku, 10, fromView);
                if(PurchaseCallbackType.SUCCESS.equals(status)) {
                    trackOnMoreInformationEvent(product, sku, 11, fromView);
                    trackOnMoreInformationEvent(product, sku, 18, fromView);
                    invalidateCaches();
                } else {
                    trackOnMoreInformationEvent(product, sku, 12, fromView);
                }
                _canNotifyConsumers = true;
                listener.onSubscribe(product, sku, status);
                notifyListeners(product, sku, status);
            }
        });
    }

    @Override
    public void beNotifiedFromPreviousSubscription(SubscriptionConsumer consumer) {
        // Example: after any purchase result, a consumer with ID "A" calls this and is notified; a
        // second call with "A" does nothing until a successful purchase clears the IDs. Before any
        // result nothing is recorded, so "A" can still be notified later.
        if(_canNotifyConsumers && addConsumer(consumer)) {
            consumer.onNotifySubscriptionOccurred();
        }
    }

    /**
     * Returns true only when the ID was not yet recorded, so it acts as a once-per-ID gate.
     */
    private boolean addConsumer(SubscriptionConsumer consumer) {
        boolean addedConsumer = false;
        String uniqueID = consumer.getUniqueConsumerID();
        if(! _consumers.contains(uniqueID)) {
            _consumers.add(uniqueID);
            addedConsumer = true;
        }
        return addedConsumer;
    }

    /**
     * Drops cached data in all three managers and resets the consumer record, so each consumer ID
     * can be told once more.
     */
    private void invalidateCaches() {
        _subscriptionManager.invalidateCaches();
        _issueManager.invalidateCaches();
        _titleManager.invalidateCaches();
        _consumers.clear();
    }

    private void notifyListeners(@Nullable Product product, @Nullable String sku, @NonNull PurchaseCallbackType status) {
        for(SubscriptionPresentationListener listener : _presentationListeners) {
            listener.onSubscribe(product, sku, status);
            // Recording listener consumers as told keeps a later
            // beNotifiedFromPreviousSubscription call from notifying them a second time for the
            // same result.
            if(listener instanceof SubscriptionConsumer) {
                addConsumer(((SubscriptionConsumer)listener));
            }
        }
    }

    /**
     * Sends a kiosk element event only for a non-null product: it first asks the title manager for
     * the titles behind the product's title IDs, then builds the event in the callback. The sku
     * argument is not read; the event takes the sku from the product.
     */
    public void trackOnMoreInformationEvent(@Nullable final Product subscription, @Nullable String sku, final int eventType, final String fromView) {
        if (subscription != null) {
            _titleManager.retrieveTitlesByBundleIDs(subscription.getTitleIDs(), 1, false,
                    0, 0, new Callback<List<Title>>() {
                @Override
                public void callback(@Nullable List<Title> titles, int totalBrowsableCount, @NonNull ConnectionError error) {
                    // The event is sent whatever the error value, with titles exactly as the title
                    // manager returned them.
                    ISKTracking tracking = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
                    tracking.onTrackEvent(tracking.createKioskElementEvent()
                            .setTitlesRef(titles)
                            .setProductRef(subscription)
                            .setSkuRef(subscription.getSku())
                            .setCurrentViewName(fromView)
                            .setType(eventType));
                }
            });
        }
    }
}
