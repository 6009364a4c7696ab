/*
 * Answers subscription questions by fetching either the user's subscriptions or the products for a
 * list of SKUs from the subscription manager. It reduces the result to a boolean or a product list
 * for a listener. Each public method makes one asynchronous request with flag value 259 and does
 * nothing when the listener is null. Any non-NoError connection error goes to sendErrorMessage,
 * which builds a localized message from the stored Context.
 */
package com.ralvavan.storekit.controller.implement;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.subscription.SESubscriptionControllerInterface;
import com.ralvavan.storekit.controller.listener.subscription.CheckSubscriptionListener;
import com.ralvavan.storekit.controller.listener.subscription.SubscriptionErrorListener;
import com.ralvavan.storekit.controller.listener.subscription.SubscriptionsListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SESubscriptionControllerImpl implements SESubscriptionControllerInterface {

    private Context _context;
    private SubscriptionManagerInterface _subscriptionManager;

    public SESubscriptionControllerImpl(Context context) {
        _context = context;
        _subscriptionManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getSubscriptionManager();
    }

    @Override
    public void isAlreadySubscribed(final List<Product> specificSubscriptions, final CheckSubscriptionListener listener) {
        // The user counts as subscribed when at least one product in specificSubscriptions also
        // appears in the fetched list. retainAll matches products with Product.equals, and it
        // works on a copy so the caller's list is not modified.
        _subscriptionManager.retrieveAllUserSubscriptions(259,  new Callback<List<Product>>() {
            @Override
            public void callback(@Nullable List<Product> subscriptions, int callbackStatus, @NonNull ConnectionError connectionError) {
                if(listener != null) {
                    if(connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                        List<Product> intersection = new ArrayList<Product>(specificSubscriptions);
                        intersection.retainAll(subscriptions);
                        boolean isAlreadySubscribed = !intersection.isEmpty();
                        // Passes null as the first argument, whereas isSubscribedToTitles passes
                        // the requested titleIDs back.
                        listener.callback(null, isAlreadySubscribed);
                    } else {
                        sendErrorMessage(listener, connectionError);
                    }
                }
            }
        });
    }

    @Override
    public void isSubscribedToTitles(final List<String> titleIDs, final boolean oneAtLeast, final CheckSubscriptionListener listener) {
        _subscriptionManager.retrieveAllUserSubscriptions(259, new Callback<List<Product>>() {
            @Override
            public void callback(@Nullable List<Product> subscriptions, int callbackStatus, @NonNull ConnectionError connectionError) {
                if(listener != null) {
                    // A null subscription list is handled as an error even when the connection
                    // error is NoError.
                    if(subscriptions != null && connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                        Set<String> subscribedTitleIDs = new HashSet<String>();

                        //All subscribedTitleIDs
                        for(Product product : subscriptions) {
                            // Gathers every title ID covered by any subscribed product into one
                            // set, so each check below is a set membership test.
                            subscribedTitleIDs.addAll(product.getTitleIDs());
                        }

                        // The result starts false, so an empty titleIDs list gives false in both
                        // modes. For example, with subscribed set {A, B} and titleIDs [A, C],
                        // oneAtLeast stops at A with true. Without oneAtLeast, A sets true, then C
                        // is missing and the result becomes false.
                        boolean isAlreadySubscribed = false;

                        //CheckIntersection titleIDs
                        for(String titleID: titleIDs) {
                            if(oneAtLeast) {
                                //Check for one at least, one of them in the set => break
                                if(subscribedTitleIDs.contains(titleID)) {
                                    isAlreadySubscribed = true;
                                    break;
                                }
                            } else {
                                //Check if all of them are in the set, so any of them not in the set => break
                                if(!subscribedTitleIDs.contains(titleID)) {
                                    isAlreadySubscribed = false;
                                    break;
                                } else {
                                    isAlreadySubscribed = true;
                                }
                            }
                        }


                        // The caller's titleIDs list is passed back along with the result.
                        listener.callback(titleIDs, isAlreadySubscribed);
                    } else {
                        sendErrorMessage(listener, connectionError);
                    }
                }
            }
        });
    }

    @Override
    public void retrieveSubscriptionsBySku(List<String> listOfSku, final SubscriptionsListener listener) {
        _subscriptionManager.retrieveSubscriptionsBySku(listOfSku, 259, new Callback<List<Product>>() {
            @Override
            public void callback(@Nullable List<Product> list, int callbackStatus, @NonNull ConnectionError connectionError) {
                if(listener != null) {
                    if(connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                        // On success the product list is passed on as received, possibly null,
                        // with an empty string as the first argument.
                        listener.callback("", list);
                    } else {
                        sendErrorMessage(listener, connectionError);
                    }
                }
            }
        });
    }

    private void sendErrorMessage(SubscriptionErrorListener listener, ConnectionError connectionError) {
        // The message is the localized error string, a colon separator and the error type's
        // getConnectionError() text. It needs the Context given to the constructor to still
        // resolve resources.
        listener.error(_context.getResources().getString(R.string.error) + " : " + connectionError.getType().getConnectionError());
    }
}
