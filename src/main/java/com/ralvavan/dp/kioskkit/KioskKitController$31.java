package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.listener.subscription.AllUserSubscriptionsListener;

/**
 * Fetches the application user's subscriptions. A null listener means only the global
 * subscriptions notice is fired.
 */
class KioskKitController$31 implements Runnable {
    final KioskKitController this$0;
    final AllUserSubscriptionsListener val$listener;

    KioskKitController$31(KioskKitController this$0, AllUserSubscriptionsListener allUserSubscriptionsListener) {
        this.this$0 = this$0;
        this.val$listener = allUserSubscriptionsListener;
    }

    @Override
    public void run() {
        this.this$0._connectionHelper.getApplicationUserSubscriptions(new KioskKitController$31$1(this));
    }
}
