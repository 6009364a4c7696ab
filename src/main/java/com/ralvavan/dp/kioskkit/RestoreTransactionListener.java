/*
 * Receives the server's answer for one restored transaction and reports it through the controller
 * as a success or a failure, passing the task's current index and total count. In both cases it
 * then releases the restore task, which blocks after each request until this callback runs.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.store.inapp.model.TransactionData;

class RestoreTransactionListener implements OnTransactionRestoredListener
{
    final RestoreTransactionsTask task;
    final TransactionData transaction;
    
    RestoreTransactionListener(RestoreTransactionsTask task, TransactionData transaction)
    {
        this.task = task;
        this.transaction = transaction;
    }
    
    @Override
    public void onTransactionRestored(ConnectionError error, String message)
    {
        // Only a successful restore overwrites the task's overall error.
        if(ConnectionError.ConnectionErrorType.NoError.equals(error.getType()))
        {
            task.restoreError = error;
            task.listener.controller.performTransactionRestoring(task.listener.restoreListener, transaction, task.transactionIndex, task.transactionNumber);
        }
        else
        {
            task.listener.controller.performTransactionRestoringFailed(task.listener.restoreListener, transaction, task.transactionIndex, task.transactionNumber, error);
        }
        
        task.unlockWaitingTransaction();
    }

}
