package com.ralvavan.storekit.service;

import java.util.Locale;

/**
 * Runnable executing {@link StoreModel} request on the {@link ConnectionHelper}.
 * The {@link StoreModelCoordinatorImpl} filters the request calls and then uses this runnable to send
 * the request to the {@link ConnectionHelper}.
 */
class StoreModelRequestRunnable implements Runnable {

    /**
     * Coordinator who asks the request.
     */
    final StoreModelCoordinatorImpl coordinator;

    /**
     * Key of the requested {@link StoreModel}.
     */
    final String storeModelKey;

    /**
     * An optional locale to get the correct {@link StoreModel}.
     */
    final Locale storeModelLocale;

    /**
     * Task id linked to the request. It concatenates the cache key identifier, the StoreModel key and the Locale.
     */
    final String taskId;

    /**
     * Constructor.
     * @param coordinator       Coordinator who asks the request.
     * @param storeModelKey     Key of the requested {@link StoreModel}.
     * @param storeModelLocale  An optional locale to get the correct {@link StoreModel}.
     * @param taskId            Task id linked to the request.
     */
    StoreModelRequestRunnable(StoreModelCoordinatorImpl coordinator, String storeModelKey, Locale storeModelLocale, String taskId){
        // taskId must be built like the coordinator's (STORE_MODEL_CACHE_KEY, key, locale).
        // Otherwise the notification finds no listeners and the running flag is never cleared.
        this.coordinator = coordinator;
        this.storeModelKey = storeModelKey;
        this.storeModelLocale = storeModelLocale;
        this.taskId = taskId;
    }

    /**
     * A new response listener per run ties the response to this taskId. A null locale is passed on
     * as is.
     */
    @Override
    public void run() {
        // Execute the 'getStoreModelWithKeyAndLocale' on DP SDK.
        coordinator._connectionHelper.getStoreModelWithKeyAndLocale(storeModelKey, storeModelLocale, new StoreModelInfoResponseListener(this));
    }
}
