package com.ralvavan.storekit.service;

import com.ralvavan.storekit.entity.StoreModel;

/**
 * Runnable used to notify listener subscribe to the StoreModel request, after is has been retrieved
 * by {@link StoreModelInfoProcessingTask}.
 */
class StoreModelNotifyRunnable implements Runnable {

    /**
     * {@link StoreModelInfoProcessingTask}
     */
    final StoreModelInfoProcessingTask task;

    /**
     * {@link StoreModel} requested.
     */
    final StoreModel storeModel;

    /**
     * Constructor.
     * @param task               {@link StoreModelInfoProcessingTask} which execute the request.
     * @param storeModel requested.
     */
    StoreModelNotifyRunnable(StoreModelInfoProcessingTask task, StoreModel storeModel) {
        this.task = task;
        this.storeModel = storeModel;
    }

    @Override
    public void run() {
        // Posted to the UI handler by StoreModelInfoProcessingTask, so listeners are notified on
        // the UI thread. The error passed along is the successful response's error.
        StoreModelRequestRunnable request = task.responseListener.request;
        request.coordinator.notifyStoreModel(request.taskId, storeModel, task.error);
    }
}
