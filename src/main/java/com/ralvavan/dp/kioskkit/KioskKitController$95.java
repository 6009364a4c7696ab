package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.model.query.CategoryQuery;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;

/**
 * Runnable that carries one category request's arguments until run. The results come back through
 * CategoryRequestListener, which reads categoryId and the listener from this object.
 */
class KioskKitController$95
implements Runnable
{
    final KioskKitController controller;
    final CategoryQuery query;
    final String categoryId;
    final KioskKitCategoriesListener kioskKitCategoriesListener;
    final int limit;

    KioskKitController$95(final KioskKitController kioskkitcontroller, final CategoryQuery categoryquery, final String s, final KioskKitCategoriesListener kioskkitcategorieslistener, final int i)
    {
        controller = kioskkitcontroller;
        query = categoryquery;
        categoryId = s;
        kioskKitCategoriesListener = kioskkitcategorieslistener;
        limit = i;
    }

    public void run()
    {
        // Results arrive asynchronously on the listener created here, not on this thread.
        controller._connectionHelper.getItemsForCategoryWithId(query, new CategoryRequestListener(this));
    }
}
