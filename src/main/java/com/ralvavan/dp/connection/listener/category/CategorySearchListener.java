/*
 * Receives the CategoryInfo list that a category search found, with its connection error.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;

import java.util.List;

public interface CategorySearchListener {

    void onSearchFinished(List<CategoryInfo> categoriesInfo, ConnectionError error);
}
