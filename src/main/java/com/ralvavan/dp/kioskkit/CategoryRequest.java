package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.model.query.CategoryQuery;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;

/**
 * Runnable that carries one category request's arguments until run. The results come back through
 * CategoryRequestListener, which reads categoryId and the listener from this object.
 */
class CategoryRequest
implements Runnable
{
    final KioskKitController controller;
    final CategoryQuery query;
    final String categoryId;
    final KioskKitCategoriesListener kioskKitCategoriesListener;
    final int limit;

    CategoryRequest(final KioskKitController controller, final CategoryQuery query, final String categoryId, final KioskKitCategoriesListener kioskKitCategoriesListener, final int limit)
    {
        this.controller = controller;
        this.query = query;
        this.categoryId = categoryId;
        this.kioskKitCategoriesListener = kioskKitCategoriesListener;
        this.limit = limit;
    }

    public void run()
    {
        // Results arrive asynchronously on the listener created here, not on this thread.
        controller._connectionHelper.getItemsForCategoryWithId(query, new CategoryRequestListener(this));
    }
}
