/*
 * Callbacks of the store model coordinator, split between a single StoreModel and a list of them,
 * and between retrieved and persisted results, each paired with a ConnectionError.
 */
package com.ralvavan.storekit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.storekit.entity.StoreModel;

import java.util.List;

/**
 * Listener of the StoreModelCoordinatorInterface requests
 */
public interface StoreModelCoordinatorListener {

    void onStoreModelRetrieved(StoreModel storeModel, ConnectionError error);

    void onStoreModelPersisted(StoreModel storeModel, ConnectionError error);

    void onStoreModelListRetrieved(List<StoreModel> storeModelList, ConnectionError error);

    void onStoreModelListPersisted(List<StoreModel> storeModelList, ConnectionError error);
}
