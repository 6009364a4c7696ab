/*
 * Loads a title together with its issues for the detail view, answering through the listener.
 */
package com.ralvavan.storekit.controller.interfaces;

import com.ralvavan.storekit.listener.StoreKitTitleGenericDetailControllerListener;

/**
 * Controller of the title detail view
 */
public interface StoreKitTitleGenericDetailControllerInterface {

    void loadTitleAndIssues(String titleId, StoreKitTitleGenericDetailControllerListener listener);
}
