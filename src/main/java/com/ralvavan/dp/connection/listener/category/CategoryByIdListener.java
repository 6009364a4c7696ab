/*
 * Receives a single CategoryInfo for a requested id, with the request's connection error.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;

public interface CategoryByIdListener {

    void onCategoryByIdFinished(CategoryInfo categoryInfo, ConnectionError error);
}
