/*
 * Exposes category queries by forwarding each call unchanged to a CategoryServiceInterface that
 * must be injected once through setCategoryService. Results reach the caller only through the
 * supplied Callback. This class adds only default paging arguments and a combined cache
 * invalidation on top of the service.
 */
package com.ralvavan.dp.kioskwidgets.manager.category;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;
import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;

import java.util.List;

public class CategoryManagerImpl implements CategoryManagerInterface {

    protected static final String LOG_TAG = "CategoryPresenter";

    protected Context _context;
    /**
     * Stays null until setCategoryService is called; every invalidate and retrieve method
     * dereferences it, so calling them earlier throws a NullPointerException.
     */
    protected CategoryServiceInterface _categoryService;

    public CategoryManagerImpl(Context context) {
        this._context = context;
    }

    /**
     * Replaces the context given to the constructor; the service is left as it is.
     */
    @Override
    public void initialize(Context context) {
        this._context = context;
    }

    @Override
    public void invalidateCaches() {
        // Clears the request cache first and then the queries cache, each through the service.
        invalidateRequestCache();
        invalidateQueriesCache();
    }

    @Override
    public void invalidateQueriesCache() {
        _categoryService.invalidateQueriesCache();
    }

    @Override
    public void invalidateRequestCache() {
        _categoryService.invalidateRequestCache();
    }

    @Override
    public void retrieveAllRootCategories(int level, @NonNull Callback<List<Category>> callback) {
        // Passes -1 for both page and pageSize; what -1 means is left to the service, as no paging
        // values are interpreted here.
        retrieveAllRootCategories(level, -1, -1, callback);
    }

    @Override
    public void retrieveAllRootCategories(int level, int page, int pageSize, @NonNull Callback<List<Category>> callback) {
        _categoryService.retrieveAllRootCategories(level, page, pageSize, callback);
    }

    @Override
    public void retrieveCategories(@NonNull List<String> categoryFriendlyIds, int level, @NonNull Callback<List<Category>> callback) {
        _categoryService.retrieveCategories(categoryFriendlyIds, level, callback);
    }

    @Override
    public void retrieveCategoriesBySearchTerm(@NonNull String searchTerm, int level, @NonNull Callback<List<Category>> callback) {
        _categoryService.retrieveCategoriesBySearchTerm(searchTerm, level, callback);
    }

    @Override
    public void retrieveCategory(@NonNull String categoryId, int level, @NonNull Callback<Category> callback) {
        _categoryService.retrieveCategory(categoryId, level, callback);
    }

    @Override
    public void retrieveNavigationMenuCategories(int level, @NonNull Callback<List<Category>> callback) {
        _categoryService.retrieveNavigationMenuCategories(level, callback);
    }

    @Override
    public void retrieveSubcategoriesInCategory(@NonNull String categoryId, int level, @NonNull Callback<List<Category>> callback) {
        // Same -1 paging defaults as retrieveAllRootCategories.
        retrieveSubcategoriesInCategory(categoryId, level, -1, -1, callback);
    }

    @Override
    public void retrieveSubcategoriesInCategory(@NonNull String categoryId, int level, int page, int pageSize, @NonNull Callback<List<Category>> callback) {
        _categoryService.retrieveSubcategoriesInCategory(categoryId, level, page, pageSize, callback);
    }

    @Override
    public void setCategoryService(CategoryServiceInterface categoryService) {
        // First call wins: a second call keeps the earlier service and does not replace it.
        if (_categoryService == null) {
            _categoryService = categoryService;
        } else {
            // The exception is only constructed and printed, never thrown, so the caller continues
            // normally and only a stack trace in the log signals the duplicate.
            new RuntimeException("KioskKit Category Service " + _categoryService.getClass()
                    + " has already been set. Set this service only once when application is starting.").printStackTrace();
        }
    }
}
