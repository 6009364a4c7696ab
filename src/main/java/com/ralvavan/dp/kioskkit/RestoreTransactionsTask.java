/*
 * Restores a list of purchase transactions one at a time on a background thread. It first reports
 * the full retrieved list. For each transaction it then sends a restore request and blocks on a
 * private lock until the per-transaction callback calls unlockWaitingTransaction, so requests do
 * not overlap and the index the callback reports matches the transaction in flight. When all are
 * done it clears the controller's restoring flag and reports the final error on the main thread.
 */
package com.ralvavan.dp.kioskkit;

import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.BaseAsyncTask;

import java.util.List;

class RestoreTransactionsTask extends BaseAsyncTask<Void, Void, Void>
{
    final RestoreTransactionsListener listener;
    final List transactions;
    /**
     * These counters are read by the per-transaction callback to report progress, e.g. index 1 of
     * 3 while the second transaction is being restored.
     */
    int transactionNumber;
    int transactionIndex;    
    /**
     * Starts as a no-error value. A callback replaces it on each success, and an empty list
     * replaces it with a no-transactions error.
     */
    ConnectionError restoreError;
    
    private Object restoreLock;

    RestoreTransactionsTask(RestoreTransactionsListener listener, List transactions)
    {
        this.restoreLock = new Object();
        this.listener = listener;
        this.transactions = transactions;
    }
    
    /**
     * Called from the per-transaction callback to wake doInBackground from its wait in
     * waitLastTransaction.
     */
    final void unlockWaitingTransaction() 
    {
        synchronized (restoreLock) 
        {
            restoreLock.notify();
        }
    }
    
    // blocks until the pending transaction restoration has notified
    private boolean waitLastTransaction() 
    {
        boolean toreturn = false;
        try 
        {
            synchronized (restoreLock) 
            {
                if (transactionIndex < transactionNumber) 
                {
                    restoreLock.wait();
                }

                toreturn = true;
            }
        }
        catch (InterruptedException e) 
        {
            Log.w("KioskKitController", "waitLastTransaction interrupted : " + e.toString());
        }

        return toreturn;
    }
    
    @Override
    protected Void doInBackground(Void... params) 
    {
        restoreError = listener.controller._connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
        transactionNumber = transactions.size();
        transactionIndex = 0;
        
        listener.controller.performAllTransactionsRetrieved(listener.restoreListener, transactions, restoreError);
        
        // With nothing to restore, no request is sent, and completion is reported with a
        // no-transactions error.
        if(transactionNumber == 0)
        {
            restoreError = listener.controller._connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoTransactionsToRestore);
        }
        else
        {
            for(TransactionData transactionData : (List<TransactionData>)transactions)
            {
                listener.controller.restoreTransaction(
                        transactionData.getReceipJson(), 
                        transactionData.getSignature(), 
                        transactionData.getApiVersion(), 
                        transactionData.isSandboxMode(),
                        new RestoreTransactionListener(this, transactionData));
                this.waitLastTransaction();
                transactionIndex++;
            }
        }                
        
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) 
    {
        super.onPostExecute(result);
        
        if(KioskKitController.REQUEST_ALL_TITLES)
        {
            listener.controller.requestAllTitles();
        }
        
        listener.controller._isTransactionsRestoring.set(false);
        listener.controller.performAllTransactionsRestored(listener.restoreListener, restoreError);
    }   
}
