/*
 * Looks up subscription products in four ways, each through its own Scheduler: all of the user's
 * subscriptions, by SKU list, by title, and the user's subscriptions for a title. Each lookup
 * builds a task id from the operation name, its arguments and the current account's getCryptedMail
 * value. It then defines a Job where runDB reads local data from the KioskKitController, runWS
 * asks the controller for remote data, and notifyCB hands results to a caller callback. Both run
 * paths report through cacheAndNotify. Which paths run, and when, is left to Scheduler.schedule
 * and the given flags.
 */
package com.ralvavan.dp.kioskkit.service.subscription;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.product.ProductType;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleListener;
import com.ralvavan.dp.kioskkit.listener.product.ProductsBySku;
import com.ralvavan.dp.kioskkit.listener.subscription.AllUserSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.subscription.TitleSubscriptionsListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.Scheduler;
import com.ralvavan.dp.kioskkit.service.subscription.interfaces.SubscriptionServiceInterface;
import com.ralvavan.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Implementation of {@link SubscriptionServiceInterface}
 */

public class SubscriptionServiceImpl implements SubscriptionServiceInterface {

    /**
     * One scheduler per lookup kind keeps the jobs of different lookups apart; invalidateCaches
     * clears all four.
     */
    private Scheduler<Callback<List<Product>>, List<Product>> _retrieveSubscriptionsByTitleID = new Scheduler<>();
    private Scheduler<Callback<List<Product>>, List<Product>> _retrieveUserSubscriptionByTitleID = new Scheduler<>();
    private Scheduler<Callback<List<Product>>, List<Product>> _retrieveSubscriptionsBySku = new Scheduler<>();
    private Scheduler<Callback<List<Product>>, List<Product>> _retrieveAllUserSubscriptions = new Scheduler<>();
    private KioskKitController _kkController;

    /**
     * @param context {@link Context} which will be used by {@link KioskKitController}
     */
    public SubscriptionServiceImpl(Context context) {
        _kkController = KioskKitController.getInstance(context);
    }

    /**
     * Parts are joined with a single space. Because the account value is one of the parts, the
     * same lookup for two accounts yields different ids whenever their getCryptedMail values
     * differ.
     */
    private String getTaskId(Object... params) {
        return StringUtils.join(params, " ");
    }

    /**
     * Clears all four schedulers together, so no lookup kind keeps cached entries that the others
     * have dropped.
     */
    @Override
    public void invalidateCaches() {
        _retrieveSubscriptionsByTitleID.clearCache();
        _retrieveUserSubscriptionByTitleID.clearCache();
        _retrieveSubscriptionsBySku.clearCache();
        _retrieveAllUserSubscriptions.clearCache();
    }

    /**
     * @see SubscriptionServiceInterface#retrieveAllUserSubscriptions(int, Callback)
     */
    @Override
    public void retrieveAllUserSubscriptions(int flags, Callback<List<Product>> callback) {
        // Requires user data with an account. getUserData().getAccount() is dereferenced without
        // checks, so a missing one throws NullPointerException before anything is scheduled; the
        // same holds for each lookup below.
        String taskId = getTaskId("retrieveAllUserSubscriptions", _kkController.getUserData()
                .getAccount()
                .getCryptedMail());
        // Job is an inner class of Scheduler, so it is created against this particular scheduler
        // instance; the same task id goes to both the Job and schedule.
        Scheduler.Job job = Objects.requireNonNull(_retrieveAllUserSubscriptions).new Job(taskId, flags) {

            @Override
            public void runDB(int flags) {
                List<Product> localData = _kkController.getAllSubscribedProducts();
                // Local reads always report NO_ERROR, even when the returned list is empty.
                this.cacheAndNotify(localData, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // The remote list and its error are passed on as received, with the flags the
                // scheduler gave runWS.
                _kkController.requestApplicationUserSubscriptions(new AllUserSubscriptionsListener() {
                    @Override
                    public void callback(List<Product> list, ConnectionError connectionError) {
                        cacheAndNotify(list, flagsToNotify, connectionError);
                    }
                });
            }

            @Override
            public void notifyCB(Callback<List<Product>> cb, List<Product> data, int flags, @NonNull ConnectionError error) {
                cb.callback(data, flags, error);
            }
        };

        _retrieveAllUserSubscriptions.schedule(taskId, flags, job, callback);
    }

    /**
     * @see SubscriptionServiceInterface#retrieveSubscriptionBySku(String, int, Callback)
     */
    @Override
    public void retrieveSubscriptionBySku(String subscriptionSku, int flags, final Callback<Product> callback) {
        // The single SKU is wrapped in a one-element list so it shares the list lookup, its task
        // id format and its scheduler.
        retrieveSubscriptionsBySku(Collections.singletonList(subscriptionSku), flags, new Callback<List<Product>>() {
            @Override
            public void callback(@Nullable List<Product> products, int flags, @NonNull ConnectionError error) {
                // A null or empty list becomes a null product and any products after the first are
                // ignored; flags and error pass through unchanged.
                callback.callback(products != null && products.size() > 0 ? products.get(0) : null, flags, error);
            }
        });
    }

    /**
     * @see SubscriptionServiceInterface#retrieveSubscriptionsBySku(List, int, Callback)
     */
    @Override
    public void retrieveSubscriptionsBySku(final List<String> subscriptionSkuList, int flags, Callback<List<Product>> callback) {
        String taskId = getTaskId("retrieveSubscriptionsBySku", subscriptionSkuList, _kkController.getUserData()
                .getAccount()
                .getCryptedMail());
        Scheduler.Job job = Objects.requireNonNull(_retrieveSubscriptionsBySku).new Job(taskId, flags) {

            @Override
            public void runDB(int flags) {
                // The whole SKU list is resolved locally in one call.
                List<Product> localData = _kkController.getProductsFromSku(subscriptionSkuList);
                this.cacheAndNotify(localData, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // Only SUBSCRIPTION_PRODUCT items are requested, and the controller's isInCache
                // answer is folded into the flags given to the caller.
                _kkController.requestProductsFromSku(subscriptionSkuList, ProductType.SUBSCRIPTION_PRODUCT, new ProductsBySku() {
                    @Override
                    public void callback(List<Product> subscriptionProducts, boolean isInCache, ConnectionError error) {
                        // 0x20000 marks results served from the cache
                        int callbackFlags = isInCache ? flagsToNotify | 0x20000 : flagsToNotify;
                        cacheAndNotify(subscriptionProducts, callbackFlags, error);
                    }
                });
            }

            @Override
            public void notifyCB(Callback<List<Product>> cb, List<Product> data, int flags, @NonNull ConnectionError error) {
                cb.callback(data, flags, error);
            }
        };

        _retrieveSubscriptionsBySku.schedule(taskId, flags, job, callback);
    }

    /**
     * @see SubscriptionServiceInterface#retrieveSubscriptionsByTitleID(String, boolean, int, Callback)
     */
    @Override
    public void retrieveSubscriptionsByTitleID(@NonNull final String titleID, final boolean familiesOnly, int flags, @NonNull Callback<List<Product>> callback) {
        String taskId = getTaskId("retrieveSubscriptionsByTitleID", titleID, _kkController.getUserData()
                .getAccount()
                .getCryptedMail());
        Scheduler.Job job = Objects.requireNonNull(_retrieveSubscriptionsByTitleID).new Job(taskId, flags) {

            @Override
            public void runDB(int flags) {
                // familiesOnly selects product families instead of all products of the title. The
                // same choice is repeated after the remote refresh, so both paths return the same
                // kind of list.
                List<Product> localData = familiesOnly
                        ? _kkController.getProductFamiliesFromTitle(titleID)
                        : _kkController.getProductsFromTitle(titleID);
                this.cacheAndNotify(localData, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // The remote path refreshes the title and then re-reads products locally instead
                // of taking them from the response. A null title yields an empty list, which is
                // still delivered together with the reported error.
                _kkController.requestTitleByBundleId(titleID, new KioskKitTitleListener() {
                    @Override
                    public void onTitleUpdated(Title title, ConnectionError connectionError) {
                        List<Product> productList = new ArrayList<>();
                        if (title != null) {
                            productList = familiesOnly
                                    ? _kkController.getProductFamiliesFromTitle(titleID)
                                    : _kkController.getProductsFromTitle(titleID);
                        }
                        cacheAndNotify(productList, flagsToNotify, connectionError);
                    }

                    @Override
                    public void onTitlesUpdated(List<Title> titleList, ConnectionError connectionError) {}
                });
            }

            @Override
            public void notifyCB(Callback<List<Product>> cb, List<Product> data, int flags, @NonNull ConnectionError error) {
                cb.callback(data, flags, error);
            }
        };

        _retrieveSubscriptionsByTitleID.schedule(taskId, flags, job, callback);
    }

    /**
     * @see SubscriptionServiceInterface#retrieveUserSubscriptionsByTitleID(String, int, Callback)
     */
    @Override
    public void retrieveUserSubscriptionsByTitleID(@NonNull final String titleID, int flags, @NonNull Callback<List<Product>> callback) {
        String taskId = getTaskId("retrieveUserSubscriptionsByTitleID", titleID, _kkController.getUserData()
                .getAccount()
                .getCryptedMail());
        Scheduler.Job job = Objects.requireNonNull(_retrieveUserSubscriptionByTitleID).new Job(taskId, flags) {

            @Override
            public void runDB(int flags) {
                // Reads through getUserProductsFromTitle, whereas retrieveSubscriptionsByTitleID
                // uses getProductsFromTitle or getProductFamiliesFromTitle.
                List<Product> localData = _kkController.getUserProductsFromTitle(titleID);
                this.cacheAndNotify(localData, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                _kkController.requestUserSubscriptionsForTitleID(titleID, new TitleSubscriptionsListener() {
                    @Override
                    public void callback(String s, List<Product> productList, ConnectionError connectionError) {
                        // The first callback argument is ignored; only the product list and error
                        // are forwarded.
                        cacheAndNotify(productList, flagsToNotify, connectionError);
                    }
                });
            }

            @Override
            public void notifyCB(Callback<List<Product>> cb, List<Product> data, int flags, @NonNull ConnectionError error) {
                cb.callback(data, flags, error);
            }
        };

        _retrieveUserSubscriptionByTitleID.schedule(taskId, flags, job, callback);
    }
}
