package com.ralvavan.storekit.controller.interfaces;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Controller loading the items of a store element list
 *
 * @param <E> the store element type
 * @param <C> the container type
 * @param <D> the loaded data type
 */
public interface StoreKitListControllerInterface<E, C, D> {

    void loadData(E storeElement, StoreKitSEListControllerListener<E, D> listener);

    void loadData(E storeElement, int limit, StoreKitSEListControllerListener<E, D> listener);

    void loadDataContainer(E storeElement, StoreKitSEListContainerControllerListener<E, C> listener);

    interface StoreKitSEListControllerListener<E, D> {
        void onItemLoaded(E storeElement, D result, @NonNull ConnectionError error);
    }

    interface StoreKitSEListContainerControllerListener<E, C> {
        void onContainerLoaded(E storeElement, C result, @NonNull ConnectionError error);
    }
}
