package com.ralvavan.storekit.service;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.storemodel.StoreModelInfoListener;
import com.ralvavan.dp.connection.model.storemodel.StoreModelInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Response listener linked to a particular request.
 */
class StoreModelInfoResponseListener implements StoreModelInfoListener {

    /**
     * Linked {@link StoreModelRequestRunnable}.
     */
    final StoreModelRequestRunnable request;

    /**
     * Constructor.
     * @param request {@link StoreModelRequestRunnable}.
     */
    StoreModelInfoResponseListener(StoreModelRequestRunnable request) {
        this.request = request;
    }

    /**
     * Single-model requests only ever get the single-result callback.
     */
    @Override
    public void onStoreModelInfoListRetrieved(List<StoreModelInfo> storeModelInfoList, HashMap<String, Object> paginationInfo, ConnectionError error) {
        // Will not be used here because a LocalizedStoreModelInfoListListener is used for 'getLocalizedStoreModelWithKey' requests.
    }

    /**
     * On success, processing moves to a background task. On error, listeners get null right away
     * and the requested timer is not set, so hasStoreModelWithKeyAlreadyBeenRequested stays false.
     */
    @Override
    public void onStoreModelInfoRetrieved(StoreModelInfo storeModelInfo, HashMap<String, Object> paginationInfo, ConnectionError error) {
        if (ConnectionError.isSuccess(error)){
            StoreModelInfoProcessingTask task = new StoreModelInfoProcessingTask(this, storeModelInfo, error);
            task.submit();
        } else {
            // Notify the coordinator with the error.
            request.coordinator.notifyStoreModel(request.taskId, null, error);
        }
    }
}
