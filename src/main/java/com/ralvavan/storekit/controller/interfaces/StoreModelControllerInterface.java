/*
 * Loads a store model by key, optionally for a given locale, and lists the locales a key is
 * available in. Results and errors come back through the two listener interfaces.
 */
package com.ralvavan.storekit.controller.interfaces;

import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.storekit.entity.StoreModel;

import java.util.List;
import java.util.Locale;

/**
 * Controller of the store model screen
 */
public interface StoreModelControllerInterface {

    /**
     * Key and listener are both marked nullable here, unlike in the locale overload.
     */
    void loadStoreModel(@Nullable String storeModelKey, @Nullable StoreModelListener listener);

    void loadStoreModel(String storeModelKey, Locale storeModelLocale, StoreModelListener listener);

    void loadStoreModelList(String storeModelKey, LocalizationListener listener);

    interface StoreModelListener {
        void onError(ConnectionError e);

        /**
         * The loaded model comes with a cancelable flag and a connection error.
         */
        void storeModelLoaded(StoreModel storeModel, boolean cancelable, ConnectionError e);
    }

    interface LocalizationListener {
        void onError(ConnectionError e);

        /**
         * Gives the locales in which the store model of the key exists.
         */
        void storeModelListWithKeyLoaded(List<Locale> storeModelLocale, ConnectionError ce);
    }
}
