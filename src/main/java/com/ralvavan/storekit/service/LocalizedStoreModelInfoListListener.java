/*
 * Handles the Data Provider's reply to one localized store-model list request. On success it
 * passes the list to a processing task, which caches and saves it and then notifies the
 * coordinator. On failure it notifies the coordinator directly with a null list, which clears that
 * task id's listeners and running flag.
 */
package com.ralvavan.storekit.service;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.storemodel.StoreModelInfoListener;
import com.ralvavan.dp.connection.model.storemodel.StoreModelInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Response listener linked to a particular request.
 */
class LocalizedStoreModelInfoListListener implements StoreModelInfoListener {

    /**
     * Linked {@link LocalizedStoreModelRequestRunnable}.
     */
    final LocalizedStoreModelRequestRunnable request;

    /**
     * Constructor.
     * @param request {@link LocalizedStoreModelRequestRunnable}.
     */
    LocalizedStoreModelInfoListListener(LocalizedStoreModelRequestRunnable request) {
        // The request supplies the coordinator and task id that both branches use.
        this.request = request;
    }

    @Override
    public void onStoreModelInfoListRetrieved(List<StoreModelInfo> storeModelInfoList, HashMap<String, Object> paginationInfo, ConnectionError error) {
        if (ConnectionError.isSuccess(error)) {
            LocalizedStoreModelInfoListProcessingTask task = new LocalizedStoreModelInfoListProcessingTask(this, storeModelInfoList, error);
            task.submit();
        } else {
            // Notify the coordinator with the error.
            request.coordinator.notifyStoreModelList(request.taskId, null, error);
        }
    }

    /**
     * This listener serves only list replies, so the single-item callback does nothing.
     */
    @Override
    public void onStoreModelInfoRetrieved(StoreModelInfo storeModelInfo, HashMap<String, Object> paginationInfo, ConnectionError error) {
        // Not used for this request
    }
}
