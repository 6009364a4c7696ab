/*
 * Bridges the in-app billing restore callbacks to the kiosk controller. A billing failure becomes
 * an action-failed connection error, clears the controller's restoring flag and reports completion
 * at once. A successful list of purchases goes to a background task that restores them one by one.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.List;

class RestoreTransactionsListener implements InAppManager.InAppBillingRestoreListener
{
    final KioskKitController controller;
    final KioskKitRestoreTransactionsListener restoreListener;
    
    RestoreTransactionsListener(KioskKitController controller, KioskKitRestoreTransactionsListener restoreListener)
    {
        this.controller = controller;
        this.restoreListener = restoreListener;
    }

    @Override
    public void onTransactionsFailed(int errorCode,
            String errorMessage) 
    {
        ConnectionError error = controller._connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
        // The flag is cleared here because no restore task runs on this path to clear it.
        controller._isTransactionsRestoring.set(false);
        controller.performAllTransactionsRestored(restoreListener, error);
    }

    @Override
    public void onTransactionsRestored(List<TransactionData> transactionDatas) 
    {
        new RestoreTransactionsTask(this, transactionDatas).submit();
    }
}
