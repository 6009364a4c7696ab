/*
 * Receives account metadatas as a single string, taking the error as first argument.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface AccountMetadatasListener {

    void onAccountMetadatasRetrieved(ConnectionError error, String metadatas);
}
