package com.ralvavan.dp.kioskwidgets.restore;

/**
 * The user asked to restore the purchases.
 */
public interface RestoreActionListener {

    void onRestoreActionHappened();
}
