package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

class KioskKitController$31$1 implements OnApplicationUserSubscriptionsFinishedListener {
    final KioskKitController$31 this$0;

    KioskKitController$31$1(KioskKitController$31 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onApplicationUserSubscriptionsFinished(List<ProductInfo> newUserSubscriptions, ConnectionError error) {
        // The task runs even on error, so a supplied listener is always called back.
        new KioskKitController$31$1$1(this, newUserSubscriptions, error).execute();
    }
}
