/*
 * Resolves categories for navigation: a single category by id, or the children of a category,
 * where an empty id stands for the root level. Lookups go through the category manager taken from
 * the application singleton in the constructor. Each answer reaches the listener from a manager
 * callback, and a null or empty result is dropped while bit 0x10000 of cachedUsageStatusType is
 * set. The root-category path is the exception and forwards whatever it receives.
 */
package com.ralvavan.storekit.controller.implement;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;
import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreKitCategoryNavigationControllerInterface;
import com.ralvavan.storekit.controller.listener.StoreKitCategoriesNavigationControllerListener;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implementation of the StoreKitCategoryNavigationControllerInterface.
 */
public class StoreKitCategoryNavigationControllerImpl implements StoreKitCategoryNavigationControllerInterface {

    // Context that can be used by the implementation.
    protected Context _context;
    // Instance of the CategoryManagerInterface.
    protected CategoryManagerInterface _categoryManager;
    // Instance of the CategoryServiceInterface.
    protected CategoryServiceInterface _categoryService;

    public StoreKitCategoryNavigationControllerImpl(Context context) {
        _context = context;
        _categoryManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getCategoryManager();
        _categoryService = StoreKitApplication.getInstance().getKioskKitServiceFactory().getCategoryService();
    }

    @Override
    public void getCategoryById(String categoryId, final StoreKitCategoriesNavigationControllerListener listener) {
        // TextUtils.isEmpty covers both null and "", and either is answered at once with a null
        // category and NO_ERROR, without calling the manager.
        if (TextUtils.isEmpty(categoryId)) {
            if (listener != null) {
                listener.onCategoryGot(null, ConnectionError.NO_ERROR);
            }
        } else {
            _categoryManager.retrieveCategory(categoryId, 259, new Callback<Category>() {
                @Override
                public void callback(@Nullable Category category, int cachedUsageStatusType, @NonNull ConnectionError connectionError) {
                    // A null category with bit 0x10000 set produces no callback at all. A non-null
                    // category is forwarded whatever the bit, and a null one is forwarded when the
                    // bit is clear.
                    if (category != null || (cachedUsageStatusType & 0x10000) == 0) {
                        if (listener != null) {
                            listener.onCategoryGot(category, connectionError);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void getSubcategoriesForCategoryId(final String categoryId, final StoreKitCategoriesNavigationControllerListener listener) {
        // An empty or null id selects the root level, so all root categories are fetched instead
        // of the children of one category.
        if (TextUtils.isEmpty(categoryId)) {
            _categoryManager.retrieveAllRootCategories(259, new Callback<List<Category>>() {
                @Override
                public void callback(@Nullable List<Category> categories, int cachedUsageStatusType, @NonNull ConnectionError connectionError) {
                    // Root results are forwarded unfiltered, even when null or empty. The
                    // categoryId echoed back is the same empty or null value the caller passed.
                    if (listener != null) {
                        listener.onSubcategoriesGot(categories, categoryId, connectionError);
                    }
                }
            });
        } else {
            // A non-empty id asks the manager for that category's direct subcategories, again
            // passing 259.
            _categoryManager.retrieveSubcategoriesInCategory(categoryId, 259, new Callback<List<Category>>() {
                @Override
                public void callback(@Nullable List<Category> categories, int cachedUsageStatusType, @NonNull ConnectionError connectionError) {
                    // Here the usual filter applies. For example, an empty list with status
                    // 0x10000 is dropped, while an empty list with status 0 is forwarded.
                    if (CollectionUtils.isNotEmpty(categories) || (cachedUsageStatusType & 0x10000) == 0) {
                        if (listener != null) {
                            listener.onSubcategoriesGot(categories, categoryId, connectionError);
                        }
                    }
                }
            });
        }
    }
}
