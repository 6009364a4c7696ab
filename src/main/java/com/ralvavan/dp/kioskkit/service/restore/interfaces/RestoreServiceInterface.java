/*
 * Restores purchases, reporting through a RestorePurchasesListener passed as callback.
 */
package com.ralvavan.dp.kioskkit.service.restore.interfaces;

import com.ralvavan.dp.kioskkit.listener.RestorePurchasesListener;

public interface RestoreServiceInterface {
    void restore(RestorePurchasesListener callback);
}
