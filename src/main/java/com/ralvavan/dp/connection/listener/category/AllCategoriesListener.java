/*
 * Receives the list of all CategoryInfo entries, with integer flags and the request's connection
 * error.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;

import java.util.List;

public interface AllCategoriesListener {

    void onAllCategoriesFinished(List<CategoryInfo> categoriesInfo, int flags, ConnectionError error);
}
