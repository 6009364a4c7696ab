package com.ralvavan.dp.kioskwidgets.restore;

/**
 * The restore view: sends the restore action and is told when all transactions are done.
 */
public interface RestoreControllerListener {

    void addRestoreActionListener(RestoreActionListener listener);

    void removeRestoreActionListener(RestoreActionListener listener);

    void onAllTransactionsFinished();
}
