/*
 * Receives a single category requested by id, with the connection error, through a Got callback
 * and a Persisted callback.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;

public interface KioskKitCategoryListener {
    void onRequestCategoryByIdGot(Category category, ConnectionError connectionError);

    void onRequestCategoryByIdPersisted(Category category, ConnectionError connectionError);
}
