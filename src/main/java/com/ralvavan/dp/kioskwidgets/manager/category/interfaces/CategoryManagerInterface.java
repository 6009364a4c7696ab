/*
 * Declares the category lookups: root categories, navigation menu categories, categories by ids or
 * by search term, one category by id, and the subcategories of a category. Each lookup answers
 * asynchronously through a Callback. The interface also exposes cache invalidation and a setter
 * for the backing category service.
 */
package com.ralvavan.dp.kioskwidgets.manager.category.interfaces;

import android.content.Context;
import android.support.annotation.NonNull;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;
import java.util.List;

public interface CategoryManagerInterface {

    void initialize(Context context);

    void invalidateCaches();

    void invalidateQueriesCache();

    void invalidateRequestCache();

    void retrieveAllRootCategories(int level, @NonNull Callback<List<Category>> callback);

    /**
     * In this paged overload, page and pageSize select a slice of the root categories, and level
     * is passed as in the unpaged form.
     */
    void retrieveAllRootCategories(int level, int page, int pageSize, @NonNull Callback<List<Category>> callback);

    void retrieveCategories(@NonNull List<String> categoryFriendlyIds, int level, @NonNull Callback<List<Category>> callback);

    void retrieveCategoriesBySearchTerm(@NonNull String searchTerm, int level, @NonNull Callback<List<Category>> callback);

    void retrieveCategory(@NonNull String categoryId, int level, @NonNull Callback<Category> callback);

    void retrieveNavigationMenuCategories(int level, @NonNull Callback<List<Category>> callback);

    void retrieveSubcategoriesInCategory(@NonNull String categoryId, int level, @NonNull Callback<List<Category>> callback);

    void retrieveSubcategoriesInCategory(@NonNull String categoryId, int level, int page, int pageSize, @NonNull Callback<List<Category>> callback);

    void setCategoryService(CategoryServiceInterface categoryService);
}

