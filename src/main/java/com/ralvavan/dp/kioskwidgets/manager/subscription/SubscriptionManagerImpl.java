/*
 * Wraps the kiosk controller and an injected subscription service to look up subscription products
 * and run subscription purchases. The constructor stores only the context, so `initialize` must
 * run before any method that uses the controller, and `setSubscriptionService` must run before any
 * query or `invalidateCaches`; otherwise those fields are still null. Product queries pass
 * straight through to the service. A purchase first resolves its title, from the controller's
 * local lookup or a remote request, then calls `subscribeForProduct`, and turns the outcome into a
 * single `PurchaseCallbackType` for the caller's listener.
 */
package com.ralvavan.dp.kioskwidgets.manager.subscription;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleListener;
import com.ralvavan.dp.kioskkit.listener.product.SubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.subscription.interfaces.SubscriptionServiceInterface;
import com.ralvavan.dp.kioskkit.service.subscription.listener.TitleForSubscriptionListener;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;

import java.util.List;

public class SubscriptionManagerImpl implements SubscriptionManagerInterface {

    protected Context _context;
    private SubscriptionServiceInterface _subscriptionService;
    private KioskKitController _kkController;


    public SubscriptionManagerImpl(Context context) {
        _context = context;
    }

    /**
     * Resolves a title for a purchase. A title the controller already holds is reported at once
     * with `NO_ERROR`. Otherwise a bundle-id request is made and its result is reported
     * asynchronously.
     */
    private void checkAndRequestTitleByID(@NonNull String titleID,final TitleForSubscriptionListener checkListener)
    {
        Title titleWithId = _kkController.getTitleWithId(titleID);
        if (titleWithId == null)
        {
            // Only the single-title callback forwards to `checkListener`. If the controller
            // answered through `onTitlesUpdated`, the listener would never be called.
            _kkController.requestTitleByBundleId(titleID, new KioskKitTitleListener() {
                @Override
                public void onTitleUpdated(Title title, ConnectionError connectionError) {
                    checkListener.callback(title,connectionError);
                }

                @Override
                public void onTitlesUpdated(List<Title> titles, ConnectionError connectionError) {
                }
            });
            
        }
        else
        {
            checkListener.callback(titleWithId,ConnectionError.NO_ERROR);
        }
    }

    @Override
    public String getAppStoreName() {
        return _kkController.getInAppStoreDisplayName();
    }

    @Override
    public void initialize(Context context) {
        _context = context;
        // Replaces the controller only here. Every controller-backed method and both `subscribe`
        // overloads depend on this call.
        _kkController = KioskKitController.getInstance(context);
    }

    @Override
    public void invalidateCaches() {
        _subscriptionService.invalidateCaches();
    }

    @Override
    public boolean isDeviceLinked() {
        return _kkController.isLinked();
    }

    @Override
    public void retrieveAllUserSubscriptions(int cachePolicy, Callback<List<Product>> callback) {
        _subscriptionService.retrieveAllUserSubscriptions(cachePolicy,callback);
    }

    @Override
    public void retrieveSubscriptionBySku(String productID, int cachePolicy, Callback<Product> callback) {
        _subscriptionService.retrieveSubscriptionBySku(productID,cachePolicy,callback);
    }

    @Override
    public void retrieveSubscriptionsBySku(List<String> skus, int cachePolicy, Callback<List<Product>> callback) {
        _subscriptionService.retrieveSubscriptionsBySku(skus,cachePolicy,callback);
    }

    @Override
    public void retrieveSubscriptionsByTitleID(String titleID, boolean includeCurrentSubs, int cachePolicy, Callback<List<Product>> callback) {
        _subscriptionService.retrieveSubscriptionsByTitleID(titleID,includeCurrentSubs,cachePolicy,callback);
    }

    @Override
    public void retrieveUserSubscriptionsByTitleID(String titleID, int cachePolicy, Callback<List<Product>> callback) {
        _subscriptionService.retrieveUserSubscriptionsByTitleID(titleID,cachePolicy,callback);
    }

    @Override
    public void setSubscriptionService(SubscriptionServiceInterface subscriptionService) {
        _subscriptionService = subscriptionService;
    }

    @Override
    public void subscribe(final Product product, final String currentTitleID,final SubscriptionListener listener) {
        checkAndRequestTitleByID(currentTitleID, new TitleForSubscriptionListener() {
            @Override
            public void callback(final Title titleAssociated, ConnectionError titleError) {
                // The lookup error is checked before the title. A failed lookup reports `ERROR`
                // and a successful lookup with no title reports `NO_TITLE`; both return the
                // caller's `currentTitleID` and a null product.
                if(ConnectionError.isSuccess(titleError))
                {
                    if (titleAssociated != null)
                    {
                       // The purchase uses the resolved title's id, so both success and failure
                       // callbacks report that id rather than the string the caller passed in.
                       _kkController.subscribeForProduct(product, titleAssociated.getId(), new KioskKitPurchaseListener() {
                            @Override
                            public void onPurchaseCompleted(String s, String s1) {
                                listener.callback(product, titleAssociated.getId(), PurchaseCallbackType.SUCCESS);
                            }

                            @Override
                            public void onPurchaseFailed(String s, ConnectionError connectionError, boolean paymentCancelledByUser) {
                                // The failure is classified by the error type alone, starting from
                                // `ERROR`. For example, a `NoConnectionError` becomes
                                // `CONNECTIVITY_ERROR`, and any type not matched below stays
                                // `ERROR`.
                                PurchaseCallbackType erroType = PurchaseCallbackType.ERROR;
                                if(connectionError.getType() == ConnectionError.ConnectionErrorType.NoConnectionError) {
                                    erroType = PurchaseCallbackType.CONNECTIVITY_ERROR;
                                }
                                else if (connectionError.getType() == ConnectionError.ConnectionErrorType.SubscriptionAlreadyBoughtError) {
                                    erroType = PurchaseCallbackType.ALREADY_BOUGHT;
                                }
                                else if (connectionError.getType() == ConnectionError.ConnectionErrorType.UserCancelNoError) {
                                    erroType = PurchaseCallbackType.USER_CANCEL;
                                }
                                listener.callback(product, titleAssociated.getId(), erroType);
                            }
                        });

                    }
                    else
                    {
                        listener.callback(null,currentTitleID, PurchaseCallbackType.NO_TITLE);
                    }
                }
                else
                {
                    listener.callback(null,currentTitleID, PurchaseCallbackType.ERROR);
                }
            }
        });

    }

    @Override
    public void subscribe(String bundleID, final SubscriptionListener listener) {
        // The bundle id is used as the SKU to fetch the product, with cache policy 2. The listener
        // fires only after this fetch answers.
        _subscriptionService.retrieveSubscriptionBySku(bundleID, 2, new Callback<Product>() {
            @Override
            public void callback(@Nullable Product product, int i, @NonNull ConnectionError connectionError) {
                // Only a null product reports `NO_PRODUCT`, whatever the connection error says. A
                // non-null product goes on to the purchase even if the error is set.
                if(product != null)
                {
                    // Uses the first title id, so `["a", "b"]` uses `"a"`. A null or empty list
                    // passes null as the title id.
                    subscribe(product,
                            (product.getTitleIDs() != null && !product.getTitleIDs().isEmpty()) ? product.getTitleIDs().get(0) : null, listener);
                }
                else
                {
                    listener.callback(null,null,PurchaseCallbackType.NO_PRODUCT);
                }
            }
        });
    }

}
