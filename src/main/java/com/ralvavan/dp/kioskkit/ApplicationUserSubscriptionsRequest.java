/*
 * Runnable that asks the controller's connection helper for the application user subscriptions; it
 * wraps itself in an ApplicationUserSubscriptionsListener, so the reply can reach the controller
 * and the optional listener kept here.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.listener.subscription.AllUserSubscriptionsListener;

class ApplicationUserSubscriptionsRequest implements Runnable {
    final KioskKitController controller;
    final AllUserSubscriptionsListener allUserSubscriptionsListener;

    ApplicationUserSubscriptionsRequest(KioskKitController controller, AllUserSubscriptionsListener allUserSubscriptionsListener) {
        this.controller = controller;
        this.allUserSubscriptionsListener = allUserSubscriptionsListener;
    }

    @Override
    public void run() {
        this.controller._connectionHelper.getApplicationUserSubscriptions(new ApplicationUserSubscriptionsListener(this));
    }
}
