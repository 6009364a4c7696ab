/*
 * Turns the raw search results into Category objects in doInBackground. onPostExecute then hands
 * them to the caller's listener, together with the request's search term and the connection error.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.utils.BaseAsyncTask;

import java.util.List;

class SearchCategoriesUpdateTask extends BaseAsyncTask<Void, Void, Void> {
    List<Category> _categoriesRetrieved;
    final SearchCategoriesListener listener;
    final ConnectionError error;
    final List searchInfo;

    SearchCategoriesUpdateTask(SearchCategoriesListener listener, List searchInfo, ConnectionError connectionError) {
        this.listener = listener;
        this.searchInfo = searchInfo;
        this.error = connectionError;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The conversion runs whatever the error holds, because the error is not checked before
        // it.
        this._categoriesRetrieved = this.listener.request.controller.transformCategoryInfoToCategory(this.searchInfo);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // With no listener, the converted categories are dropped.
        if (this.listener.request.kioskKitCategoriesSearchListener != null) {
            this.listener.request.kioskKitCategoriesSearchListener.onCategoriesWithSearchTermRetrieved(this._categoriesRetrieved, this.listener.request.searchTerm, this.error);
        }
    }
}
