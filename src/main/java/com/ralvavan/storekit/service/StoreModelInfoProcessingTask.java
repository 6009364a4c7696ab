package com.ralvavan.storekit.service;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.storemodel.StoreModelInfo;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;

import java.util.Collections;

/**
 * AsyncTask processing the Listener result.
 */
class StoreModelInfoProcessingTask extends BaseAsyncTask<Void, Void, Void> {

    /**
     * Linked {@link StoreModelInfoResponseListener}.
     */
    final StoreModelInfoResponseListener responseListener;

    /**
     * The {@link StoreModelInfo} request response.
     */
    final StoreModelInfo storeModelInfo;

    /**
     * The {@link ConnectionError} linked with this response.
     */
    final ConnectionError error;

    /**
     * Constructor.
     * @param responseListener linked {@link StoreModelInfoResponseListener}.
     * @param storeModelInfo   The {@link StoreModelInfo} request response.
     * @param error     The {@link ConnectionError} linked with this response.
     */
    StoreModelInfoProcessingTask(StoreModelInfoResponseListener responseListener, StoreModelInfo storeModelInfo, ConnectionError error) {
        this.responseListener = responseListener;
        this.storeModelInfo = storeModelInfo;
        this.error = error;
    }

    /**
     * The caches are filled and the request is marked done before listeners are notified. The
     * notification is posted before the database save, so listeners can run while it is still
     * being saved.
     */
    @Override
    protected Void doInBackground(Void... objects) {

        StoreModelRequestRunnable request = responseListener.request;

        // Store the response in the cache.
        // First, update the StoreModel cache.
        StoreModel storeModel = request.coordinator.transformStoreModelInfoToStoreModel(storeModelInfo);
        // The task id matches the one used by getStoreModelWithKeyAndLocale, so a later database
        // read of the same key and locale is served from _smCache.
        request.coordinator._idCache.put(request.taskId, Collections.singletonList(storeModel.getId()));
        request.coordinator._smCache.put(storeModel.getId(), storeModel);
        // Add request result to the StoreModel requested.
        request.coordinator._storeModelRequestedList.add(request.taskId);

        // Notify UI thread with the response.
        SafeHandler.getInstance().createUIHandler().post(new StoreModelNotifyRunnable(this, storeModel));

        // Save result to database.
        request.coordinator.saveStoreModelInDatabase(storeModel);
        request.coordinator.updateStoreModelSettings(storeModel);
        return null;
    }
}
