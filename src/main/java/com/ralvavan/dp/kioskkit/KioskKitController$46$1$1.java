package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.utils.BaseAsyncTask;

import java.util.List;

/**
 * Converts search results into categories, then hands them to the listener together with the
 * original search term.
 */
class KioskKitController$46$1$1 extends BaseAsyncTask<Void, Void, Void> {
    List<Category> _categoriesRetrieved;
    final KioskKitController$46$1 this$0;
    final ConnectionError val$error;
    final List val$searchInfo;

    KioskKitController$46$1$1(KioskKitController$46$1 this$0, List searchInfo, ConnectionError connectionError) {
        this.this$0 = this$0;
        this.val$searchInfo = searchInfo;
        this.val$error = connectionError;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // This task is only created after a successful search, so the error passed on always
        // reports success.
        this._categoriesRetrieved = this.this$0.this$0.this$0.transformCategoryInfoToCategory(this.val$searchInfo);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (this.this$0.this$0.val$kioskKitCategoriesSearchListener != null) {
            this.this$0.this$0.val$kioskKitCategoriesSearchListener.onCategoriesWithSearchTermRetrieved(this._categoriesRetrieved, this.this$0.this$0.val$searchTerm, this.val$error);
        }
    }
}
