/*
 * Reports the end of an account lookup through its connection error only.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface LookUpAccountListener {

    void onLookUpAccountFinished(ConnectionError error);
}
