/*
 * Runs a purchase restore through the restore service and reports the transaction count,
 * per-transaction progress and the final result to the caller's progress listener, while recording
 * the SKUs whose restore failed. Only when the restore ends with NoError does it request the user
 * library, invalidate the subscription, issue and title manager caches, and pass the result to
 * every registered listener. Listeners that are RestoreConsumers are recorded by unique ID, so
 * beNotifiedFromPreviousRestoration will not tell them again about a restore they already saw. The
 * service and the three managers must be set before restorePurchase runs.
 */
package com.ralvavan.dp.kioskwidgets.presentation.restore;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.RestorePurchasesListener;
import com.ralvavan.dp.kioskkit.service.restore.interfaces.RestoreServiceInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RestorePresentationImpl implements RestorePresentationInterface {
    // Managers
    private IssueManagerInterface _issueManager;
    private TitleManagerInterface _titleManager;
    private SubscriptionManagerInterface _subscriptionManager;

    // Service
    private RestoreServiceInterface _restoreService;

    private static final String NO_PRODUCT_FOUND_MSG = "no product found for sku";
    /**
     * Iteration in notifyListeners works on a snapshot of a copy-on-write list, so a listener may
     * add or remove listeners from inside onPurchasesRestored.
     */
    private CopyOnWriteArrayList<RestorePresentationListener> _restoreListeners = new CopyOnWriteArrayList<>();
    /**
     * IDs of consumers already told about the latest successful restore; it is emptied by
     * invalidateCaches at each successful restore and then refilled.
     */
    private CopyOnWriteArrayList<String> _consumers = new CopyOnWriteArrayList<>();
    /**
     * Turns true at the first restore that ends with NoError, and nothing shown resets it.
     */
    private boolean _canNotifyConsumers = false;
    private List<String> _skuListFailed = new ArrayList<>();

    /*************************************************************************************************************************************
     * PRIVATE
     *************************************************************************************************************************************/

    private boolean addConsumer(RestoreConsumer consumer){
        String id = consumer.getUniqueConsumerID();
        // The presence check makes addConsumer return true only on first sight of an ID, so two
        // consumer objects sharing an ID count as one.
        boolean toBeAdded = (!_consumers.contains(id));
        if(toBeAdded){
            _consumers.add(id);
        }
        return toBeAdded;
    }

    /*************************************************************************************************************************************
     * PRESENTATION INTERFACE
     *************************************************************************************************************************************/
    @Override
    public void setRestoreServiceInterface(RestoreServiceInterface restoreService) {
        // When a null is passed first, the field stays null and a later call can still set it, so
        // the first non-null value is the one kept.
        if(_restoreService == null){
            _restoreService = restoreService;
        }
        else{
            (new RuntimeException("KioskKit Restore Service " + _restoreService.getClass() + " has already been set. Set this service only once when application is starting.")).printStackTrace();
        }
    }

    @Override
    public void addListener(RestorePresentationListener listener) {
        // The check keeps a listener from being registered twice, so it gets one
        // onPurchasesRestored per restore.
        if( !_restoreListeners.contains(listener)) {
            _restoreListeners.add(listener);
        }
    }

    @Override
    public void removeListener(RestorePresentationListener listener) {
        if(_restoreListeners != null) {
            _restoreListeners.remove(listener);
        }
    }

    @Override
    public void restorePurchase(final RestoreProgressionListener listener) {

        // Clearing the list at the start makes it hold only this run's failures; a list taken
        // earlier from getSkuListFailed is the same object and empties too.
        _skuListFailed.clear();

        _restoreService.restore (new RestorePurchasesListener() {
            @Override
            public void onAllTransactionsRetrieved (List<TransactionData> list, ConnectionError error) {
                // A null list counts as zero actions; a list of 3 transactions gives
                // onRestoreStart(3, error).
                int totalActionCount = list != null ? list.size() : 0;
                listener.onRestoreStart (totalActionCount, error);
            }

            @Override
            public void onTransactionRestoring (TransactionData transactionData, int iteration, int totalIteration) {
                // The iteration is raised by one before reporting, so iteration 0 of 3 is reported
                // as onProgress(true, 1, 3).
                listener.onProgress (true, (iteration + 1), totalIteration);
            }

            @Override
            public void onTransactionRestoringFailed (TransactionData transactionData, int iteration, int totalIteration, ConnectionError connectionError) {
                // The SKU is recorded before the progress call, so a listener that reads
                // getSkuListFailed inside onProgress(false, ...) already sees it.
                _skuListFailed.add (transactionData.getSku());
                listener.onProgress (false, (iteration + 1), totalIteration);
            }

            @Override
            public void onAllTransactionsRestored (ConnectionError error) {
                // The progress listener hears the final result even on error; the cache and
                // listener work below runs only on NoError.
                listener.onPurchasesRestored (error);

                // If there is no error => invalidate all caches and notify listeners
                if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

                    // Request the user library without limit or offset; the result itself is ignored here
                    _issueManager.retrieveIssueKioskListFromUserLibrary(259, -1, -1, null, new Callback<List<IssueKiosk>>() {
                        @Override
                        public void callback(@Nullable List<IssueKiosk> iks, int flags, @NonNull ConnectionError error) {}
                    });
                    _canNotifyConsumers = true;
                    // invalidateCaches empties _consumers, so it has to run before
                    // notifyListeners, which records the notified consumers; in the opposite order
                    // that record would be wiped.
                    invalidateCaches();
                    notifyListeners(error);
                }
            }
        });
    }

    @Override
    public List<String> getSkuListFailed() {
        // Returns the live list rather than a copy, so its contents change on the next
        // restorePurchase.
        return _skuListFailed;
    }

    /*************************************************************************************************************************************
     * PRIVATE UTILITIES
     *************************************************************************************************************************************/

    private void invalidateCaches(){
        _subscriptionManager.invalidateCaches();
        _issueManager.invalidateCaches();
        _titleManager.invalidateCaches();
        _consumers.clear();
    }

    private void notifyListeners(ConnectionError error){
        for(RestorePresentationListener listener : _restoreListeners){
            listener.onPurchasesRestored(error);

            // Only set listener as an already notified consumer when restore operation is done
            if(listener instanceof RestoreConsumer){
                // Recorded consumers are skipped by beNotifiedFromPreviousRestoration until the
                // next successful restore clears the record.
                addConsumer((RestoreConsumer) listener);
            }
        }
    }

    @Override
    public void beNotifiedFromPreviousRestoration(RestoreConsumer consumer) {
        // Because of the short-circuit, a consumer that asks before any successful restore is not
        // recorded, so it can still be told once after one occurs.
        if((_canNotifyConsumers) && (addConsumer(consumer))) { // If we can notify and consumer is not already notified
            consumer.onNotifyRestoreOccurred();
        }
    }

    /*************************************************************************************************************************************
     * MANAGERS GETTER AND SETTERS
     *************************************************************************************************************************************/

    @Override
    public void setIssueManager(IssueManagerInterface issueManager) {
        if(_issueManager == null){
            _issueManager = issueManager;
        }
        else{
            (new RuntimeException("KioskKit Issue Manager " + _issueManager.getClass() + " has already been set. Set this manager only once when application is starting.")).printStackTrace();
        }
    }

    @Override
    public void setTitleManager(TitleManagerInterface titleManager) {
        if(_titleManager == null){
            _titleManager = titleManager;
        }
        else{
            (new RuntimeException("KioskKit Title Manager " + _titleManager.getClass() + " has already been set. Set this manager only once when application is starting.")).printStackTrace();
        }
    }

    @Override
    public void setSubscriptionManager(SubscriptionManagerInterface subscriptionManager) {
        if(_subscriptionManager == null){
            _subscriptionManager = subscriptionManager;
        }
        else{
            (new RuntimeException("KioskKit Subscription Manager " + _subscriptionManager.getClass() + " has already been set. Set this manager only once when application is starting.")).printStackTrace();
        }
    }
}
