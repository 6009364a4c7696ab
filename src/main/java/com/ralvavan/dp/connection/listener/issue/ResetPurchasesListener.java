/*
 * Reports the outcome of resetting purchases through one connection error.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface ResetPurchasesListener {

    void onResetPurchasesWithError(ConnectionError error);
}
