/*
 * Implements the store model callbacks, for retrieving and persisting one model or a list, as
 * no-ops that ignore their error argument; a caller subclasses it and overrides only the callbacks
 * it needs.
 */
package app.listeners;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.listener.StoreModelCoordinatorListener;

import java.util.List;

/**
 * Store model listener with empty bodies, so a caller overrides only what it waits for.
 */
public class EmptyStoreModelListener implements StoreModelCoordinatorListener {

    @Override
    public void onStoreModelRetrieved(StoreModel storeModel, ConnectionError error) {
    }

    @Override
    public void onStoreModelPersisted(StoreModel storeModel, ConnectionError error) {
    }

    @Override
    public void onStoreModelListRetrieved(List<StoreModel> storeModelList, ConnectionError error) {
    }

    @Override
    public void onStoreModelListPersisted(List<StoreModel> storeModelList, ConnectionError error) {
    }
}
