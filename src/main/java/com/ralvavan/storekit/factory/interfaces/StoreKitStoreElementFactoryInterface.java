package com.ralvavan.storekit.factory.interfaces;

import android.content.Context;
import android.view.View;

/**
 * Builds the view of each store element render
 *
 * @param <T> the view type
 */
public interface StoreKitStoreElementFactoryInterface<T extends View> {

    T createStoreElementView(Context context, int viewType);

    T createStoreElementBannerView(Context context);

    T createStoreElementCardView(Context context);

    T createStoreElementGridView(Context context);

    T createStoreElementListView(Context context);

    T createStoreElementNativeView(Context context);

    T createStoreElementPagerView(Context context);

    T createStoreSubscriptionView(Context context);
}
