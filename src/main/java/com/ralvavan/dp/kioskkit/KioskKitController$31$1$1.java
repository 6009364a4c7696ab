package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.utils.BaseAsyncTask;

import java.util.List;

class KioskKitController$31$1$1 extends BaseAsyncTask<Void, Void, List<Product>> {
    final KioskKitController$31$1 this$0;
    final ConnectionError val$error;
    final List val$newUserSubscriptions;

    KioskKitController$31$1$1(KioskKitController$31$1 this$0, List list, ConnectionError connectionError) {
        this.this$0 = this$0;
        this.val$newUserSubscriptions = list;
        this.val$error = connectionError;
    }

    @Override
    protected List<Product> doInBackground(Void... params) {
        // A null subscription list skips the update and yields null products.
        return this.val$newUserSubscriptions != null ? this.this$0.this$0.this$0.updateApplicationUserSubscriptions(this.val$newUserSubscriptions) : null;
    }

    @Override
    protected void onPostExecute(List<Product> products) {
        super.onPostExecute(products);
        // Only one of the caller's listener or the global subscriptions notice runs. The listener
        // is called even when the request failed.
        if (this.this$0.this$0.val$listener != null) {
            this.this$0.this$0.val$listener.callback(products, this.val$error);
        } else {
            this.this$0.this$0.this$0.performSubscriptionsUpdated();
        }
    }
}
