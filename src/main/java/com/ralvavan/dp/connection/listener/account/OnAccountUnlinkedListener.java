/*
 * Reports the result of unlinking an account through a connection error.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnAccountUnlinkedListener {

    void onAccountUnlinked(ConnectionError error);
}
