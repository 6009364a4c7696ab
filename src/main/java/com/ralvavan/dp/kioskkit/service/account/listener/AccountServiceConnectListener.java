/*
 * Called when connect finishes, with a connection error argument.
 */
package com.ralvavan.dp.kioskkit.service.account.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface AccountServiceConnectListener {
    void onConnect(ConnectionError connectionError);
}
