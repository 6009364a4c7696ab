/*
 * Receives the XHTML form requested through retrieveDataForSamlAuthentication, together with a
 * connection error argument.
 */
package com.ralvavan.dp.kioskkit.service.account.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface AccountDataForSamlAuthenticationListener {
    void onDataForSamlAuthenticationReceived(String xhtmlForm, ConnectionError connectionError);
}
