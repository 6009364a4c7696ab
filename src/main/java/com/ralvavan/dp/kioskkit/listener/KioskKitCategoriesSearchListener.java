/*
 * Receives the categories found for a search term, with that term passed back. On failure the
 * categories are null.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import java.util.List;

public interface KioskKitCategoriesSearchListener {
    void onCategoriesWithSearchTermRetrieved(List<Category> categories, String s, ConnectionError connectionError);
}
