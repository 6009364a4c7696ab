package com.ralvavan.dp.kioskwidgets.presentation.restore;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Follows one restoration: its start with the number of transactions, each transaction, its end.
 */
public interface RestoreProgressionListener extends RestorePresentationInterface.RestorePresentationListener {

    void onRestoreStart(int count, ConnectionError error);

    void onProgress(boolean isRestoring, int current, int total);
}
