/*
 * Reports a restored transaction's product identifier, with the error passed first.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnTransactionRestoredListener {

    void onTransactionRestored(ConnectionError error, String productIdentifier);
}
