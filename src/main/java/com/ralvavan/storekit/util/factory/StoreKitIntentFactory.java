/*
 * Builds the intents that open the StoreKit screens from a given context. Detail, see-all and
 * new-subscription get explicit intents naming their activity class, while the splash screen
 * reuses the package's launch intent. No extras are set here; callers add them and start the
 * intent.
 */
package com.ralvavan.storekit.util.factory;

import android.content.Context;
import android.content.Intent;

import com.ralvavan.storekit.activity.SeeAllActivity;
import com.ralvavan.storekit.activity.detailview.StoreKitDetailActivity;
import com.ralvavan.storekit.controller.interfaces.detailview.StoreKitIntentFactoryInterface;
import com.ralvavan.storekit.view.detailview.subscription.NewSubscriptionActivity;

/**
 * Default intent factory of the StoreKit screens
 */
public class StoreKitIntentFactory implements StoreKitIntentFactoryInterface {

    @Override
    public Intent getDetailActivityIntent(Context context) {
        return new Intent(context, StoreKitDetailActivity.class);
    }

    @Override
    public Intent getSeeAllActivityIntent(Context context) {
        return new Intent(context, SeeAllActivity.class);
    }

    /**
     * Android returns null when the package declares no launcher activity, so callers must check
     * the result.
     */
    @Override
    public Intent getSplashscreenActivityIntent(Context context) {
        // The launcher activity of the application
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @Override
    public Intent getNewSubscriptionActivityIntent(Context context) {
        return new Intent(context, NewSubscriptionActivity.class);
    }
}
