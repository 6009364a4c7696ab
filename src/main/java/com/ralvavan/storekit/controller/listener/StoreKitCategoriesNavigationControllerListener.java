/*
 * Callbacks for category navigation: a single category or a list of sub-categories, each delivered
 * together with a ConnectionError argument.
 */
package com.ralvavan.storekit.controller.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;

import java.util.List;

/**
 * Listener of the category navigation controller
 */
public interface StoreKitCategoriesNavigationControllerListener {

    void onCategoryGot(Category category, ConnectionError error);

    /**
     * The parent category id travels with the list, so a receiver can match a late answer to the
     * category it asked about.
     */
    void onSubcategoriesGot(List<Category> subCategories, String parentCategoryId, ConnectionError error);
}
