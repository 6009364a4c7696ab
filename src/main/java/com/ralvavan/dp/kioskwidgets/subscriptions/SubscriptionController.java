/*
 * Keeps the app's subscription products and the user's subscribed products, and relays purchase
 * results to registered SubscriptionListeners. refreshProducts and onSubscriptionsUpdated rebuild
 * the lists on an AsyncTask background thread. Listeners are then notified from onPostExecute on
 * the UI thread. onStart registers with the kiosk kit and triggers a refresh; onStop unregisters.
 * Purchases started through subscribeForProduct pass this object as the purchase listener, so
 * their outcome comes back through onPurchaseCompleted or onPurchaseFailed.
 */
package com.ralvavan.dp.kioskwidgets.subscriptions;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.math.NumberUtils;

public class SubscriptionController extends KioskController implements SubscriptionActionEventListener, KioskKitPurchaseListener, KioskKitSubscriptionsListener {

    /**
     * Log Tag.
     */
    private final static String LOG_TAG = "SubscriptionController";

    /**
     * The list of subscriptions the user has.
     */
    protected List<Product> _userSubscriptionList;

    /**
     * The list of subscriptions of this application.
     */
    protected volatile List<Product> _allSubscriptions;

    /**
     * List of subscriptions listeners.
     */
    protected CopyOnWriteArrayList<SubscriptionListener> _subscriptionsListeners;

    /**
     * KK interface.
     */
    protected KioskKitController _kkControl;

    protected Context _context;

    /**
     * Static and shared by every instance. While false, requestApplicationUserSubscriptions skips
     * the kiosk kit request and refreshProducts stores an empty user list.
     */
    public static boolean NEED_REFRESH_USER_SUBSCRIPTION = false;

    public SubscriptionController(Context context) {
        super(context);

        _context = context;
        _kkControl = KioskKitController.getInstance(_context);
        // Uses the inherited _kkController, not _kkControl; both are in use across this class.
        _kkController.addKioskKitSubscriptionsListener(this);

        _allSubscriptions = new ArrayList<>();
        _userSubscriptionList = new ArrayList<>();
        _subscriptionsListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Add a new subscriptions listener.
     *
     * @param subscriptionsListener A new subscriptions listener.
     */
    public void addSubscriptionsListeners(final SubscriptionListener subscriptionsListener) {
        // Duplicate registrations are ignored, so a listener gets each callback once.
        if (_subscriptionsListeners.contains(subscriptionsListener) == false) {
            _subscriptionsListeners.add(subscriptionsListener);
        }
    }

    /**
     * Return the array list of all subscriptions.
     *
     * @return See the description.
     */
    @NonNull
    public List<Product> getAllSubscriptions() {
        // Returns the current list object. refreshProducts swaps in a new list instead of filling
        // this one, so callers should read again after onSubscriptionsUpdated.
        return _allSubscriptions;
    }

    /**
     * Return the array list of subscriptions the user subscribed.
     *
     * @return See the description.
     */
    public List<Product> getUserSubscriptions() {
        return _userSubscriptionList;
    }

    public void initialize(final Context activity) {
        // Only replaces the stored context; the KioskKitController looked up in the constructor
        // stays the same.
        _context = activity;
    }

    public boolean isNavigationSubscriptionTabEnabled() {
        return isSettingsSubscriptionEnabled();
    }

    /**
     * Return true if the subscription settings option can be executed.
     *
     * @return {@code true} if the settings option is enabled, {@code false} otherwise.
     */
    public boolean isSettingsSubscriptionEnabled() {
        // True as soon as one product qualifies. It must be of kind Subscription, have a non-null
        // interval other than "unlimited", and have a non-empty price. If the price parses as a
        // number, it must not be zero. An empty list gives false.
        boolean status = false;

        for (Product subscription : _allSubscriptions) {
            if (ConnectionGlobals.ProductKind.Subscription.equals(subscription.getKind())) {
                if (subscription.getSubscriptionInterval() != null && "unlimited".equals(subscription.getSubscriptionInterval()) == false) {
                    if (TextUtils.isEmpty(subscription.getPrice()) == false) {
                        status = true;
                        // A price of "0.00" parses to 0 and resets status, so the loop moves on to
                        // the next product. "4.99" keeps true and breaks. A non-numeric price such
                        // as "free" skips this check and still counts.
                        if (NumberUtils.isNumber(subscription.getPrice())) {
                            final Double d;
                            try {
                                d = Double.valueOf(subscription.getPrice());
                                if (d == 0) {
                                    status = false;
                                }
                            } catch (NumberFormatException e) {
                            }
                        }

                        if (status) {
                            break;
                        }
                    }
                }
            }
        }

        return status;
    }

    /**
     * Say if a user already have a valid Subscription.
     *
     * @return {@code true} if the user has a valid Subscription,
     * {@code false} otherwise
     */
    public boolean isSubscribed() {
        return _kkController.isSubscribed();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onPurchaseCompleted(final String productId, final String transactionId) {
        // Reloads the subscribed products synchronously before notifying, so listeners that read
        // getUserSubscriptions see the new purchase.
        _userSubscriptionList = _kkController.getAllSubscribedProducts();
        for (SubscriptionListener subscriptionListener : _subscriptionsListeners) {
            subscriptionListener.onSubscriptionSuccess(productId, transactionId);
        }
    }

    @Override
    public void onPurchaseFailed(final String productId, final ConnectionError connectionError, final boolean isProductOwned) {
        // Routing: SubscriptionAlreadyBoughtError on a product not owned goes to
        // onSubscriptionAlreadyBought. Any other error except UserCancelNoError on a product not
        // owned goes to onSubscriptionsCanceled. Everything else, including a user cancel or an
        // owned product, goes to onSubscriptionFailed.
        if(connectionError.getType() == ConnectionError.ConnectionErrorType.SubscriptionAlreadyBoughtError && !isProductOwned){
            for (SubscriptionListener subscriptionListener : _subscriptionsListeners) {
                subscriptionListener.onSubscriptionAlreadyBought(productId);
            }
        }  else if (connectionError.getType() != ConnectionError.ConnectionErrorType.UserCancelNoError && !isProductOwned) {
            for (SubscriptionListener subscriptionListener : _subscriptionsListeners) {
                subscriptionListener.onSubscriptionsCanceled(productId);
            }
        } else {
            for (SubscriptionListener subscriptionListener : _subscriptionsListeners) {
                subscriptionListener.onSubscriptionFailed(productId, connectionError);
            }
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
        // Registers again on each start, since onStop unregisters, and reloads products so
        // returning screens get fresh data.
        _kkController.addKioskKitSubscriptionsListener(this);
        refreshProducts();
    }

    @Override
    public void onStop() {
        _kkController.removekioskKitSubscriptionsListener(this);
    }

    @Override
    public void onSubscriptionSelected(final Product subscription) {

    }

    @Override
    public void onSubscriptionsUpdated() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                // Both lists are read on the background thread; _allSubscriptions is volatile, so
                // the UI thread in onPostExecute sees the new reference.
                _userSubscriptionList = _kkController.getAllSubscribedProducts();
                _allSubscriptions = _kkController.getSubscriptions();
                return null;
            }

            @Override
            protected void onPostExecute(final Void aVoid) {
                super.onPostExecute(aVoid);

                // onPostExecute runs on the UI thread, so listeners may update views directly.
                for (SubscriptionListener subscriptionListener : _subscriptionsListeners) {
                    subscriptionListener.onSubscriptionsUpdated(_allSubscriptions);
                }
            }
        }.execute(null, null, null);
    }

    public void refreshProducts() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {

                // The titles come from _kkControl, while each title's products come from the
                // inherited _kkController.
                final List<Title> lTitlesOfTheApp = _kkControl.getTitles();
                _userSubscriptionList = requestApplicationUserSubscriptions();
                // A new list is filled and sorted, then replaces the previous one, so a list
                // already handed out by getAllSubscriptions is not changed.
                final List<Product> allSubscriptions = new ArrayList<>();
                for (Title title : lTitlesOfTheApp) {
                    List<Product> subscriptionsForOneTitle = new ArrayList<>();

                    List<Product> lProducts = _kkController.getProductsFromTitle(title.getId(), true);
                    for (Product product : lProducts) {
                        // Keeps only Subscription products whose SKU has a non-empty product id,
                        // since that id is needed to buy them.
                        if ((product.getKind() == ConnectionGlobals.ProductKind.Subscription) && (product.getSku() != null) && (!TextUtils.isEmpty(product.getSku().getProductId()))) {
                            // Testers see subscriptions even when no price is set; other users
                            // only see priced ones.
                            if (_kkControl.isTester() || !TextUtils.isEmpty(product.getPrice())) {
                                subscriptionsForOneTitle.add(product);
                            }
                        }
                    }

                    allSubscriptions.addAll(subscriptionsForOneTitle);
                }
                // Orders the combined list with Product's own natural ordering, across all titles
                // rather than per title.
                Collections.sort(allSubscriptions);
                _allSubscriptions = allSubscriptions;

                return null;
            }

            @Override
            protected void onPostExecute(final Void aVoid) {
                super.onPostExecute(aVoid);

                for (SubscriptionListener subscriptionListener : _subscriptionsListeners) {
                    subscriptionListener.onSubscriptionsUpdated(_allSubscriptions);
                }
            }
        }.execute(null, null, null);
    }

    public void removeSubscriptionsListeners(final SubscriptionListener subscriptionsListener) {
        _subscriptionsListeners.remove(subscriptionsListener);
    }

    public List<Product> requestApplicationUserSubscriptions() {
        // Runs on the refreshProducts background thread: it requests the user's subscriptions,
        // then reads the subscribed products from the controller.
        if (NEED_REFRESH_USER_SUBSCRIPTION) {
            _kkController.requestApplicationUserSubscriptions();

            return _kkController.getAllSubscribedProducts();
        } else {
            return new ArrayList<>();
        }
    }

    public void subscribeForProduct(final Product product) {
        // Passes this controller as the purchase listener, so the result arrives in
        // onPurchaseCompleted or onPurchaseFailed.
        _kkControl.subscribeForProduct(product, this);
    }

    public void subscribeForProduct(final Product subscription, final String reference) {
        _kkControl.subscribeForProduct(subscription, reference, this);
    }
    
    public boolean subscribeForProduct(final String productId) {
        // Linear search of the loaded list by product id; the first match is bought. It returns
        // false when the id is absent, for example before the first refreshProducts has finished.
        for(Product subscription : _allSubscriptions){
            if(subscription.getId().equals(productId)){
                subscribeForProduct(subscription);
                return true;
            }
        }
        return false;
    }
}
