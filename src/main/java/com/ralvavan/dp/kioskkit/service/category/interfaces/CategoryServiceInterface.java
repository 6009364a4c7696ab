/*
 * Category lookups: root categories, categories by ids, by search term, a single category by id,
 * navigation menu categories, and subcategories of a category. Each lookup takes an int of flags
 * and answers through a non-null Callback; the paged ones add limit and offset. Two invalidate
 * methods target the query and request caches.
 */
package com.ralvavan.dp.kioskkit.service.category.interfaces;

import android.support.annotation.NonNull;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.kioskkit.model.Category;
import java.util.List;

public interface CategoryServiceInterface {
    void invalidateQueriesCache();

    void invalidateRequestCache();

    void retrieveAllRootCategories(int flags, int limit, int offset, @NonNull Callback<List<Category>> callback);

    void retrieveCategories(@NonNull List<String> categoryIds, int flags, @NonNull Callback<List<Category>> callback);

    void retrieveCategoriesBySearchTerm(@NonNull String searchTerm, int flags, @NonNull Callback<List<Category>> callback);

    void retrieveCategory(@NonNull String categoryId, int flags, @NonNull Callback<Category> callback);

    void retrieveNavigationMenuCategories(int flags, @NonNull Callback<List<Category>> callback);

    void retrieveSubcategoriesInCategory(@NonNull String categoryID, int flags, int limit, int offset, @NonNull Callback<List<Category>> callback);
}
