/*
 * Implements the store-model list controller contract by keeping the Android context it is given.
 * Loading a list from an element, loading by id and stopping a load all have empty bodies, so
 * calling them has no effect and any listener passed in is not invoked.
 */
package com.ralvavan.storekit.controller.implement;

import android.content.Context;

import com.ralvavan.storekit.controller.interfaces.StoreElementStoreModelListControllerInterface;
import com.ralvavan.storekit.entity.StoreElementList;
import com.ralvavan.storekit.listener.StoreElementStoreModelControllerListener;

/**
 * Implementation of the StoreElementStoreModelListControllerInterface.
 */
public class StoreElementStoreModelListControllerImpl implements StoreElementStoreModelListControllerInterface {

    private Context _context;

    public StoreElementStoreModelListControllerImpl(Context context) {
        _context = context;
    }

    @Override
    public void loadStoreModelList(StoreElementList storeElement, StoreElementStoreModelControllerListener listener) {
    }

    @Override
    public void loadStoreModelListWithId(String storeModelId, StoreElementStoreModelControllerListener listener) {
    }

    @Override
    public void stopLoading(String storeModelId) {
    }
}
