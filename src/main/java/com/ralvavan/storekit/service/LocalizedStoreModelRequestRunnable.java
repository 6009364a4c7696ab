package com.ralvavan.storekit.service;

/**
 * Runnable executing localized {@link StoreModel} request on the {@link ConnectionHelper}.
 * The {@link StoreModelCoordinatorImpl} filters the request calls and then uses this runnable to send
 * the request to the {@link ConnectionHelper}.
 */
class LocalizedStoreModelRequestRunnable implements Runnable {

    /**
     * Coordinator who asks the request.
     */
    final StoreModelCoordinatorImpl coordinator;

    /**
     * Key of the requested {@link StoreModel}.
     */
    final String storeModelKey;

    /**
     * The task id associated with the request. It concatenates the cache key identifier and the StoreModel key.
     */
    final String taskId;

    /**
     * Constructor.
     * @param coordinator       Coordinator who asks the request.
     * @param storeModelKey     Key of the requested {@link StoreModel}.
     * @param taskId            Task id linked to the request.
     */
    LocalizedStoreModelRequestRunnable(StoreModelCoordinatorImpl coordinator, String storeModelKey, String taskId){
        // taskId must equal the coordinator's id built from LOCALIZED_CACHE_KEY and the key.
        // storeModelKey is also used by the processing task to find stale models.
        this.coordinator = coordinator;
        this.storeModelKey = storeModelKey;
        this.taskId = taskId;
    }

    /**
     * A new listener per run ties the response to this taskId and its listeners.
     */
    @Override
    public void run() {
        // Execute the 'getLocalizedStoreModelWithKey' on DP SDK.
        coordinator._connectionHelper.getLocalizedStoreModelWithKey(storeModelKey, new LocalizedStoreModelInfoListListener(this));
    }
}
