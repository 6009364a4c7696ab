/*
 * Builds, from a context, the intents that open the detail, see all, splash screen and new
 * subscription screens.
 */
package com.ralvavan.storekit.controller.interfaces.detailview;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intents of the StoreKit screens
 */
public interface StoreKitIntentFactoryInterface {

    Intent getDetailActivityIntent(Context context);

    Intent getSeeAllActivityIntent(Context context);

    Intent getSplashscreenActivityIntent(Context context);

    Intent getNewSubscriptionActivityIntent(Context context);
}
