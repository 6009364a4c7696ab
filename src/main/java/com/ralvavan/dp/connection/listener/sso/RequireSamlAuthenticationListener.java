/*
 * Receives an XHTML form as a string together with a connection error.
 */
package com.ralvavan.dp.connection.listener.sso;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface RequireSamlAuthenticationListener {

    void onXhtmlFormReceived(String form, ConnectionError error);
}
