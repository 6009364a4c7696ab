/*
 * Extends the transaction restore listener with a callback for a single transaction that failed,
 * giving its position and the error.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.store.inapp.model.TransactionData;
import java.util.List;

public interface RestorePurchasesListener extends KioskKitRestoreTransactionsListener {
    void onTransactionRestoringFailed(TransactionData transactionData, int currentTransaction, int totalOfTransactions, ConnectionError connectionError);
}
