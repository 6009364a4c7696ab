/*
 * Follows a restore of purchase transactions: the list retrieved, progress for each transaction by
 * its index out of the total, and the overall result.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.store.inapp.model.TransactionData;
import java.util.List;

public interface KioskKitRestoreTransactionsListener {
    void onAllTransactionsRestored(ConnectionError connectionError);

    void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError connectionError);

    void onTransactionRestoring(TransactionData transactionData, int transactionIndex, int totalTransactions);
}
