/*
 * Applies a subscriptions reply. doInBackground passes the new list to the controller's
 * updateApplicationUserSubscriptions. onPostExecute then hands the resulting products and the
 * connection error to the request's own listener. When the request had no listener, it notifies
 * the controller through performSubscriptionsUpdated instead.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.utils.BaseAsyncTask;

import java.util.List;

class ApplicationUserSubscriptionsUpdateTask extends BaseAsyncTask<Void, Void, List<Product>> {
    final ApplicationUserSubscriptionsListener listener;
    final ConnectionError error;
    final List newUserSubscriptions;

    ApplicationUserSubscriptionsUpdateTask(ApplicationUserSubscriptionsListener listener, List list, ConnectionError connectionError) {
        this.listener = listener;
        this.newUserSubscriptions = list;
        this.error = connectionError;
    }

    @Override
    protected List<Product> doInBackground(Void... params) {
        // A null list yields null products without touching the controller, so the listener then
        // receives null along with the error.
        return this.newUserSubscriptions != null ? this.listener.request.controller.updateApplicationUserSubscriptions(this.newUserSubscriptions) : null;
    }

    @Override
    protected void onPostExecute(List<Product> products) {
        super.onPostExecute(products);
        if (this.listener.request.allUserSubscriptionsListener != null) {
            this.listener.request.allUserSubscriptionsListener.callback(products, this.error);
        } else {
            this.listener.request.controller.performSubscriptionsUpdated();
        }
    }
}
