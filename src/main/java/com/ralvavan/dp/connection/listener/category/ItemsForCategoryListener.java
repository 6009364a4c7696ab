/*
 * Has separate calls for the issues, titles and subcategories of a category, the first two also
 * with a CategoryInfo list, and separate calls for an error and for no items; all five take flags
 * and a connection error.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

public interface ItemsForCategoryListener {

    void onError(int flags, ConnectionError error);

    void onIssuesForCategoryFinished(List<IssueInfo> issues, List<CategoryInfo> categories, int flags, ConnectionError error);

    void onTitlesForCategoryFinished(List<TitleInfo> titles, List<CategoryInfo> categories, int flags, ConnectionError error);

    void onSubcategoriesForCategoryFinished(List<CategoryInfo> categories, int flags, ConnectionError error);

    void onNoItems(int flags, ConnectionError error);
}
