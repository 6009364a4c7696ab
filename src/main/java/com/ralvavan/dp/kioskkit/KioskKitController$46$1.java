package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.category.CategorySearchListener;
import com.ralvavan.dp.connection.model.CategoryInfo;

import java.util.List;

class KioskKitController$46$1 implements CategorySearchListener {
    final KioskKitController$46 this$0;

    KioskKitController$46$1(KioskKitController$46 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onSearchFinished(List<CategoryInfo> searchInfo, ConnectionError error) {
        // Only successful searches are converted. On failure the listener is called at once with
        // null categories, the original term and the error.
        if (ConnectionError.isSuccess(error)) {
            new KioskKitController$46$1$1(this, searchInfo, error).submit(new Void[0]);
        } else if (this.this$0.val$kioskKitCategoriesSearchListener != null) {
            this.this$0.val$kioskKitCategoriesSearchListener.onCategoriesWithSearchTermRetrieved(null, this.this$0.val$searchTerm, error);
        }
    }
}
