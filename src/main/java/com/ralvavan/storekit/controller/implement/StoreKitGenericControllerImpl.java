/*
 * Signs the user out by unlinking the account through the account presentation taken from the
 * application singleton. It then reports the resulting ConnectionError to the caller's listener.
 */
package com.ralvavan.storekit.controller.implement;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.presentation.account.AccountPresentationInterface;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreKitGenericControllerInterface;

/**
 * Implementation of the StoreKitGenericControllerInterface.
 */
public class StoreKitGenericControllerImpl implements StoreKitGenericControllerInterface {

    private AccountPresentationInterface _accountPresentation;

    public StoreKitGenericControllerImpl() {
        _accountPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getAccountPresentation();
    }

    @Override
    public void disconnectUser(final DisconnectUserListener disconnectUserListener) {
        _accountPresentation.unlinkAccount(new AccountPresentationInterface.AccountUnlinkPresentationListener() {
            @Override
            public void onAccountUnlinked(ConnectionError connectionError) {
                // There is no null check: disconnectUser needs a non-null listener, or this
                // callback throws a NullPointerException when the unlink completes.
                disconnectUserListener.onUserDisconnected(connectionError);
            }
        });
    }
}
