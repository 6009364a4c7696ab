/*
 * Reports the result of linking an account through a connection error.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnAccountLinkedListener {

    void onAccountLinked(ConnectionError error);
}
