/*
 * Connects the store's subscription and title requests to the kiosk subscription and title
 * managers. Each public method starts one asynchronous manager request and wraps the caller's
 * listener in an anonymous Callback that cleans up the result before handing it on. The managers
 * are looked up once, when the controller is built, and the context is used only to read the error
 * label. Every callback follows the same pattern: it stores the last successful result, reports an
 * error only when nothing successful has been stored, and otherwise passes the stored result to
 * the listener.
 */
package com.ralvavan.storekit.controller.implement;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.subscription.SubscriptionControllerInterface;
import com.ralvavan.storekit.controller.listener.subscription.SubscriptionErrorListener;
import com.ralvavan.storekit.controller.listener.subscription.SubscriptionsListener;
import com.ralvavan.storekit.controller.listener.subscription.TitlesSubscriptionListener;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionControllerImpl implements SubscriptionControllerInterface {

    /**
     * Kept only so that sendErrorMessage can resolve the localized error label.
     */
    private Context _context;

    private SubscriptionManagerInterface _subscriptionManager;
    private TitleManagerInterface _titleManager;
    /**
     * Both managers are fetched from the StoreKitApplication instance's factory here, and every
     * later request reuses these same references.
     */
    public SubscriptionControllerImpl(Context context) {
        _context = context;
        _subscriptionManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getSubscriptionManager();
        _titleManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getTitleManager();

    }

    @Override
    public void retrieveAllUserSubscriptions(final SubscriptionsListener listener){
        // 259 is passed unchanged by every request in this class. If the listener is null, the
        // request still runs but its outcome is dropped.
        _subscriptionManager.retrieveAllUserSubscriptions(259, new Callback<List<Product>>() {
            // This field lives on the callback object, so it survives repeated invocations. If the
            // manager calls back again with an error after a success, the earlier list is
            // delivered instead of the error.
            private List<Product> _lastResult;
            @Override
            public void callback(@Nullable List<Product> products, int flags, @NonNull ConnectionError error) {
                if (ConnectionError.isSuccess(error)) {
                    // A successful call with no data becomes an empty list, so a listener never
                    // receives null for a success in this method.
                    if(products == null){
                        _lastResult = new ArrayList<>();
                    } else {
                        _lastResult = products;
                    }
                }
                if( listener != null ) {
                    // results flagged 0x10000 are not forwarded to the listener
                    if( (flags & 0x10000) == 0 ) {
                            // Example: a first call succeeds with three products and a second call
                            // fails. _lastResult still holds the three, so the listener gets them
                            // again and sees no error message.
                            if(_lastResult == null && !ConnectionError.isSuccess(error))
                                sendErrorMessage(listener,error);
                            else
                                listener.callback("",_lastResult);
                    }
                }
            }
        });
    }

    @Override
    public void retrieveProductsFromTitleID(final String titleID,final SubscriptionsListener listener){
        // Unlike the user-wide queries, the results here are tagged with the requested titleID, so
        // the listener can match them to that title.
        _subscriptionManager.retrieveSubscriptionsByTitleID(titleID,false,259, new Callback<List<Product>>() {
            private List<Product> _lastResult;
            @Override
            public void callback(@Nullable List<Product> products, int flags, @NonNull ConnectionError error) {
                if (ConnectionError.isSuccess(error)) {
                    if(products == null){
                        _lastResult = new ArrayList<>();

                    } else {
                        _lastResult = products;
                    }
                }
                if( listener != null ) {
                    if( (flags & 0x10000) == 0 ) {
                        // The error branch runs only when no success has ever arrived on this
                        // callback. Otherwise the stored list, possibly empty, is sent along with
                        // titleID.
                        if (_lastResult == null && !ConnectionError.isSuccess(error)){
                            sendErrorMessage(listener, error);
                        }
                        else
                            listener.callback(titleID,_lastResult);
                    }
                }
            }
        });
    }
    @Override
    public void retrieveSubscriptionsBySku(final List<String> titleIds, final SubscriptionsListener listener){
        // The normalisation matches the other product queries, but the listener receives an empty
        // string as the id rather than anything derived from titleIds.
        _subscriptionManager.retrieveSubscriptionsBySku(titleIds,259, new Callback<List<Product>>() {
            private List<Product> _lastResult;
            @Override
            public void callback(@Nullable List<Product> products, int flags, @NonNull ConnectionError error) {
                if (ConnectionError.isSuccess(error)) {
                    if (products == null) {
                        _lastResult = new ArrayList<>();

                    } else {

                        _lastResult = products;
                    }
                }
                if( listener != null ) {
                    if( (flags & 0x10000) == 0 ) {
                            if(_lastResult == null && !ConnectionError.isSuccess(error))
                                sendErrorMessage(listener,error);
                            else
                                listener.callback("",_lastResult);
                    }
                }

            }
        });
    }
    @Override
    public void retrieveTitlesByIDs(final List<String> titleIDs, final TitlesSubscriptionListener listener){
        _titleManager.retrieveTitlesByBundleIDs(titleIDs, 259, false, -1, -1, new Callback<List<Title>>() {
            private List<Title> _lastResult;
            @Override
            public void callback(@Nullable List<Title> titles, int flags, @NonNull ConnectionError error) {
                if (ConnectionError.isSuccess(error)) {
                    // Unlike the product queries, a null titles value on success is stored as it
                    // is. The listener is then called with a null list together with the original
                    // titleIDs.
                    _lastResult = titles;
                }
                if( listener != null ) {
                    if( (flags & 0x10000) == 0 ) {
                            if(_lastResult == null && !ConnectionError.isSuccess(error))
                                sendErrorMessage(listener,error);
                            else {
                                // The requested IDs are returned alongside the titles so that the
                                // caller can correlate the two.
                                listener.callback(_lastResult, titleIDs);
                            }
                    }
                }
            }
        });
    }
    @Override
    public void retrieveUserProductsFromTitleID(final String titleID, final SubscriptionsListener listener){
        // Queries the user's own subscriptions for one title. The result handling matches
        // retrieveProductsFromTitleID, including the titleID tag.
        _subscriptionManager.retrieveUserSubscriptionsByTitleID(titleID,259, new Callback<List<Product>>() {
            private List<Product> _lastResult;
            @Override
            public void callback(@Nullable List<Product> products, int flags, @NonNull ConnectionError error) {
                if (ConnectionError.isSuccess(error)) {
                    if(products == null){
                        _lastResult = new ArrayList<>();

                    } else {
                        _lastResult = products;
                    }
                }
                if( listener != null ) {
                    if( (flags & 0x10000) == 0 ) {
                            if(_lastResult == null && !ConnectionError.isSuccess(error))
                                sendErrorMessage(listener,error);
                            else
                                listener.callback(titleID,_lastResult);
                    }
                }
            }
        });
    }

    /**
     * Both listener types used above are passed here, so each must be a SubscriptionErrorListener.
     * The message is the localized error label, a " : " separator, and the connection error text
     * of the error's type.
     */
    private void sendErrorMessage(SubscriptionErrorListener listener,ConnectionError error){
        listener.error(_context.getResources().getString(R.string.error) + " : " +error.getType().getConnectionError());
    }
}
