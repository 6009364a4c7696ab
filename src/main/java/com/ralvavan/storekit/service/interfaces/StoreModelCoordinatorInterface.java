/*
 * Contract for fetching store models by key: either one model, optionally for a given Locale, or
 * the localized list for a key, with results sent to a StoreModelCoordinatorListener. Methods come
 * in families: get, request, boolean hasAlreadyBeenRequested queries, and stop methods for both
 * get and request. Each stop method takes the key, the locale for the model variants, and a
 * listener, matching the arguments of its get or request counterpart. None of the fetch methods
 * return a value, so all results come back through the listener.
 */
package com.ralvavan.storekit.service.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.storekit.listener.StoreModelCoordinatorListener;

import java.util.Locale;

/**
 * Coordinates store model requests: reads them from the database and requests them from the server
 */
public interface StoreModelCoordinatorInterface {

    void getLocalizedStoreModelList(@NonNull String storeModelKey, StoreModelCoordinatorListener listener);

    /**
     * The two-argument overload above does not expose the loadStoreElementsData flag; this one
     * lets the caller set it.
     */
    void getLocalizedStoreModelList(@NonNull String storeModelKey, boolean loadStoreElementsData, StoreModelCoordinatorListener listener);

    void getStoreModelWithKey(@NonNull String storeModelKey, StoreModelCoordinatorListener listener);

    void getStoreModelWithKey(@NonNull String storeModelKey, boolean loadStoreElementsData, StoreModelCoordinatorListener listener);

    void getStoreModelWithKeyAndLocale(@NonNull String storeModelKey, @Nullable Locale storeModelLocale, boolean loadStoreElementsData, StoreModelCoordinatorListener listener);

    boolean hasLocalizedStoreModelListAlreadyBeenRequested(@NonNull String storeModelKey);

    boolean hasStoreModelWithKeyAlreadyBeenRequested(@NonNull String storeModelKey);

    boolean hasStoreModelWithKeyAlreadyBeenRequested(@NonNull String storeModelKey, @Nullable Locale storeModelLocale);

    void requestLocalizedStoreModelList(String storeModelKey, StoreModelCoordinatorListener listener);

    void requestStoreModelWithKey(String storeModelKey, StoreModelCoordinatorListener listener);

    void requestStoreModelWithKeyAndLocale(String storeModelKey, @Nullable Locale storeModelLocale, StoreModelCoordinatorListener listener);

    /**
     * Each stop method pairs with one get or request method by key and listener; the model
     * variants are also overloaded with a nullable locale.
     */
    void stopGetLocalizedStoreModelList(@NonNull String storeModelKey, StoreModelCoordinatorListener listener);

    void stopGetStoreModelWithKey(@NonNull String storeModelKey, StoreModelCoordinatorListener listener);

    void stopGetStoreModelWithKey(@NonNull String storeModelKey, @Nullable Locale storeModelLocale, StoreModelCoordinatorListener listener);

    void stopRequestLocalizedStoreModelList(@NonNull String storeModelKey, StoreModelCoordinatorListener listener);

    void stopRequestStoreModelWithKey(@NonNull String storeModelKey, StoreModelCoordinatorListener listener);

    void stopRequestStoreModelWithKey(@NonNull String storeModelKey, @Nullable Locale storeModelLocale, StoreModelCoordinatorListener listener);
}
