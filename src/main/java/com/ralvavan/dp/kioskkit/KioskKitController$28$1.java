package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.SourceListener;
import com.ralvavan.dp.connection.model.SourceInfo;

class KioskKitController$28$1 implements SourceListener {
    final KioskKitController$28 this$0;

    KioskKitController$28$1(KioskKitController$28 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onSourceInfoRetrieved(String sourceId, SourceInfo sourceInfo, ConnectionError error) {
        // Every source info callback, success or failure, goes to the task. The error decides
        // which path the task takes.
        new KioskKitController$28$1$1(this, error, sourceInfo).execute(new Void[]{null, null, null});
    }
}
