/*
 * Loads a category together with its items for the detail view, answering through the listener.
 */
package com.ralvavan.storekit.controller.interfaces;

import com.ralvavan.storekit.listener.StoreKitCategoryDetailControllerListener;

/**
 * Controller of the category detail view
 */
public interface StoreKitCategoryDetailControllerInterface {

    void loadCategoryAndItems(String categoryId, StoreKitCategoryDetailControllerListener listener);
}
