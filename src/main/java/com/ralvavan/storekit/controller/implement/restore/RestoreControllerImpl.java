/*
 * Adapts the restore presentation's progress callbacks to the store's RestoreListener. Progress
 * and start counts are forwarded unchanged, and the final ConnectionError is reduced to a
 * RestoreErrorType.
 */
package com.ralvavan.storekit.controller.implement.restore;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestorePresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestoreProgressionListener;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.restore.RestoreControllerInterface;
import com.ralvavan.storekit.controller.listener.restore.RestoreListener;

import java.util.List;

public class RestoreControllerImpl implements RestoreControllerInterface
{
    private RestorePresentationInterface _presenter;

    public RestoreControllerImpl()
    {
        // The presenter is fetched once from the application's presentation factory and shared by
        // both methods.
        _presenter = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getRestorePresentation();
    }

    @Override
    public List<String> getSkuListFailed()
    {
        // Delegates straight to the presenter, with no filtering or copying in this class.
        return _presenter.getSkuListFailed();
    }

    @Override
    public void onRestore(final RestoreListener listener)
    {
        // The listener is called from every callback branch without a null check, so callers must
        // pass a non-null listener.
        _presenter.restorePurchase(new RestoreProgressionListener()
        {
            @Override
            public void onProgress(boolean isRestoring, int current, int total)
            {
                listener.onProgress(isRestoring, current, total);
            }

            @Override
            public void onPurchasesRestored(ConnectionError error)
            {
                // Starts as GENERIC_ERROR, so any error type other than the two checked below is
                // reported as a generic failure.
                RestoreErrorType restoreResult = RestoreErrorType.GENERIC_ERROR;
                if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                {
                    restoreResult = RestoreErrorType.NO_ERROR;
                }
                else if (error.getType() == ConnectionError.ConnectionErrorType.NoTransactionsToRestore)
                {
                    restoreResult = RestoreErrorType.NOTHING_TO_RESTORE;
                }
                listener.onRestoreFinished(restoreResult);
            }

            @Override
            public void onRestoreStart(int count, ConnectionError error)
            {
                // Only the count is forwarded. The start error is not inspected, so the listener
                // learns the outcome only through onRestoreFinished.
                listener.onRestoreStarted(count);
            }
        });
    }
}
