package com.ralvavan.storekit.service;

/**
 * Runnable used to notify listener subscribe to localized {@link StoreModel} request, after they have been
 * retrieved by {@link LocalizedStoreModelInfoListProcessingTask}.
 */
class LocalizedStoreModelListNotifyRunnable implements Runnable {

    /**
     * {@link LocalizedStoreModelInfoListProcessingTask}.
     */
    final LocalizedStoreModelInfoListProcessingTask task;

    /**
     * Constructor.
     * @param task {@link LocalizedStoreModelInfoListProcessingTask} which executed the request.
     */
    LocalizedStoreModelListNotifyRunnable(LocalizedStoreModelInfoListProcessingTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Reads _storeModelList, which doInBackground fills before this runnable is posted.
        LocalizedStoreModelRequestRunnable request = task.responseListener.request;
        request.coordinator.notifyStoreModelList(request.taskId, task._storeModelList, task.error);
    }
}
