/*
 * Reports the result of resetting all purchases through a connection error.
 */
package com.ralvavan.dp.connection.listener.publisher;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnAllPurchasesResetListener {

    void onAllPurchasesReset(ConnectionError error);
}
