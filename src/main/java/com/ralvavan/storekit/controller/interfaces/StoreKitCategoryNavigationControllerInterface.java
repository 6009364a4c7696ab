/*
 * Looks up a category by id, or its subcategories, both answering through the same listener type.
 */
package com.ralvavan.storekit.controller.interfaces;

import com.ralvavan.storekit.controller.listener.StoreKitCategoriesNavigationControllerListener;

/**
 * Controller of the category navigation
 */
public interface StoreKitCategoryNavigationControllerInterface {

    void getCategoryById(String categoryId, StoreKitCategoriesNavigationControllerListener listener);

    void getSubcategoriesForCategoryId(String categoryId, StoreKitCategoriesNavigationControllerListener listener);
}
