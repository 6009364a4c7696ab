/*
 * Starts a restore of in-app purchase transactions through the shared KioskKitController and
 * relays each progress and completion event to the caller's listener. The controller is fetched
 * once in the constructor. restore checks the controller's restoring flag before asking it to
 * begin, so a call made while a restore is already running does nothing.
 */
package com.ralvavan.dp.kioskkit.service.restore;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.RestorePurchasesListener;
import com.ralvavan.dp.kioskkit.service.restore.interfaces.RestoreServiceInterface;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.List;

/**
 * Implementation of the Restore Service interface
 */

public class RestoreServiceImpl implements RestoreServiceInterface {

    /**
     * Shared controller from getInstance; both the restoring check and the restore request go
     * through it.
     */
    private KioskKitController _kkController;

    /**
     *
     * @param context Context used to get the {@link KioskKitController}
     */
    public RestoreServiceImpl(Context context) {
        _kkController = KioskKitController.getInstance(context);
    }

    private boolean isTransactionsRestoring() {
        return _kkController.isTransactionsRestoring();
    }

    /**
     * @see RestoreServiceInterface#restore(RestorePurchasesListener)
     */
    @Override
    public void restore(final RestorePurchasesListener callback) {
        // When a restore is already running, the call returns at once and the given callback is
        // never invoked, neither now nor for the running restore.
        if (!isTransactionsRestoring()) {
            // The wrapper passes each of the four events straight through with unchanged
            // arguments; a null callback throws NullPointerException when the first event arrives.
            _kkController.restoreInAppTransactions(new RestorePurchasesListener() {

                @Override
                public void onAllTransactionsRestored(ConnectionError connectionError) {
                    callback.onAllTransactionsRestored(connectionError);
                }

                @Override
                public void onAllTransactionsRetrieved(List<TransactionData> transactionDataList, ConnectionError connectionError) {
                    callback.onAllTransactionsRetrieved(transactionDataList, connectionError);
                }

                @Override
                public void onTransactionRestoring(TransactionData transactionData, int currentTransaction, int totalOfTransactions) {
                    callback.onTransactionRestoring(transactionData, currentTransaction, totalOfTransactions);
                }

                @Override
                public void onTransactionRestoringFailed(TransactionData transactionData, int currentTransaction, int totalOfTransactions, ConnectionError connectionError) {
                    callback.onTransactionRestoringFailed(transactionData, currentTransaction, totalOfTransactions, connectionError);
                }
            });
        }
    }
}
