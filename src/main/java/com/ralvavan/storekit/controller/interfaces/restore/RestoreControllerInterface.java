/*
 * Contract for running a purchase restore whose start, progress and end go to a RestoreListener,
 * plus a getter returning a list of SKU strings.
 */
package com.ralvavan.storekit.controller.interfaces.restore;

import com.ralvavan.storekit.controller.listener.restore.RestoreListener;

import java.util.List;

/**
 * Controller of the restore of purchases
 */
public interface RestoreControllerInterface {

    List<String> getSkuListFailed();

    void onRestore(RestoreListener listener);
}
