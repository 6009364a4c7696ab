/*
 * Handles the result of a category search. On success it hands the category list and the error to
 * a submitted SearchCategoriesUpdateTask. On failure it bypasses the task and reports to the
 * request's optional search listener.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.category.CategorySearchListener;
import com.ralvavan.dp.connection.model.CategoryInfo;

import java.util.List;

class SearchCategoriesListener implements CategorySearchListener {
    final SearchCategoriesRequest request;

    SearchCategoriesListener(SearchCategoriesRequest request) {
        this.request = request;
    }

    @Override
    public void onSearchFinished(List<CategoryInfo> searchInfo, ConnectionError error) {
        if (ConnectionError.isSuccess(error)) {
            new SearchCategoriesUpdateTask(this, searchInfo, error).submit(new Void[0]);
        } else if (this.request.kioskKitCategoriesSearchListener != null) {
            this.request.kioskKitCategoriesSearchListener.onCategoriesWithSearchTermRetrieved(null, this.request.searchTerm, error);
        }
    }
}
