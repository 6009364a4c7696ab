/*
 * Loads store model lists, either from a list element or by store model id, and stops a load by
 * that id.
 */
package com.ralvavan.storekit.controller.interfaces;

import com.ralvavan.storekit.entity.StoreElementList;
import com.ralvavan.storekit.listener.StoreElementStoreModelControllerListener;

/**
 * Controller of the store model lists
 */
public interface StoreElementStoreModelListControllerInterface {

    void loadStoreModelList(StoreElementList storeElement, StoreElementStoreModelControllerListener listener);

    void loadStoreModelListWithId(String storeModelId, StoreElementStoreModelControllerListener listener);

    /**
     * Stops by the same id given to loadStoreModelListWithId.
     */
    void stopLoading(String storeModelId);
}
