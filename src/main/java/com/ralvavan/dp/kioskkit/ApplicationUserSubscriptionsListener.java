/*
 * Receives the fetched subscription list or error for one subscriptions request and hands both to
 * an update task with itself. Through this listener the task reaches the originating request, its
 * controller and the caller's listener.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

class ApplicationUserSubscriptionsListener implements OnApplicationUserSubscriptionsFinishedListener {
    final ApplicationUserSubscriptionsRequest request;

    ApplicationUserSubscriptionsListener(ApplicationUserSubscriptionsRequest request) {
        this.request = request;
    }

    @Override
    public void onApplicationUserSubscriptionsFinished(List<ProductInfo> newUserSubscriptions, ConnectionError error) {
        // The task runs even on error, so a supplied listener is always called back.
        new ApplicationUserSubscriptionsUpdateTask(this, newUserSubscriptions, error).execute();
    }
}
