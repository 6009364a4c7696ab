/*
 * Receives an XHTML form for SAML authentication, or a connection error.
 */
package com.ralvavan.dp.kioskkit.listener.sso;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface KioskKitRequireSamlAuthenticationListener {
    void onXhtmlFormReceived(String xhtmlForm, ConnectionError connectionError);
}
