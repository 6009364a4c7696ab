/*
 * Opens the subscription screen for either a title ID or a list of SKUs, together with an optional
 * origin tag, all packed into a Bundle under the public keys. When a boolean resource marks the
 * device as a tablet, it shows a bottom sheet inside the calling activity. Otherwise it starts the
 * subscription activity from the app's intent factory, with the same bundle as extras. One shared
 * instance is created lazily on first access.
 */
package com.ralvavan.storekit.view.detailview.subscription.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.view.detailview.subscription.SubscriptionBottomSheet;

import java.util.ArrayList;
import java.util.List;

/**
 * Util to create subscription fragment/activity
 */

public class SubscriptionViewUtil {

    /**
     * These are the keys the subscription screen reads. Each bundle holds either the SKU list or
     * the title ID, never both, plus the origin under SUBSCRIPTION_FROM_VIEW_KEY, which may be
     * null.
     */
    public static final String SUBSCRIPTION_SKU_LIST_KEY = "subscription_sku_list_key";
    public static final String SUBSCRIPTION_TITLE_ID_KEY = "subscription_title_ID_key";
    public static final String SUBSCRIPTION_FROM_VIEW_KEY = "subscription_from_view_key";

    private static SubscriptionViewUtil _instance;

    private SubscriptionViewUtil() {

    }
    public static SubscriptionViewUtil getInstance() {
        if(_instance == null){
            _instance = new SubscriptionViewUtil();
        }
        return _instance;
    }

    public void displaySubscription(@NonNull Context context, @NonNull String titleId, @Nullable String fromView) {
        Bundle bundle = createSubscriptionBundleWithTitleID(titleId, fromView);
        displaySubscription(context, bundle);
    }

    public void displaySubscription(@NonNull Context context, @NonNull List<String> skuList, @Nullable String fromView) {
        Bundle bundle = createSubscriptionBundleWithSkuList(skuList, fromView);
        displaySubscription(context, bundle);
    }

    private Bundle createSubscriptionBundleWithSkuList(List<String> skuList, String fromView) {
        Bundle bundle = new Bundle();
        // The cast requires skuList to actually be an ArrayList; any other List implementation
        // throws ClassCastException here.
        bundle.putStringArrayList(SUBSCRIPTION_SKU_LIST_KEY, (ArrayList<String>) skuList);
        bundle.putString(SUBSCRIPTION_FROM_VIEW_KEY, fromView);
        return bundle;
    }

    private Bundle createSubscriptionBundleWithTitleID(String titleId, String fromView) {
        Bundle bundle = new Bundle();
        bundle.putString(SUBSCRIPTION_TITLE_ID_KEY, titleId);
        bundle.putString(SUBSCRIPTION_FROM_VIEW_KEY, fromView);
        return bundle;
    }

    private void displaySubscription(@NonNull Context context, @NonNull Bundle bundle) {
        Resources resources = context.getResources();
        // On tablets the context is also used as the host activity, so it must be an
        // AppCompatActivity or the cast below throws.
        if (resources.getBoolean(R.bool.app_is_tablet)) {
            AppCompatActivity activity = (AppCompatActivity) context;
            Fragment subscriptionFragment = activity.getSupportFragmentManager().findFragmentByTag("bottomsheet_subscription");
            // If a sheet with this tag is already attached, the call does nothing, so repeated
            // calls cannot stack a second sheet.
            if (subscriptionFragment == null) {
                subscriptionFragment = new SubscriptionBottomSheet();
                subscriptionFragment.setArguments(bundle);
                ((SubscriptionBottomSheet) subscriptionFragment).show(activity.getSupportFragmentManager(), "bottomsheet_subscription");
                // show() only schedules its fragment transaction. Running it now registers the tag
                // at once, so an immediate second call finds the sheet and returns.
                activity.getSupportFragmentManager().executePendingTransactions();
            }
        } else {
            Intent subscriptionIntent = StoreKitApplication.getInstance().getIntentFactory().getNewSubscriptionActivityIntent(context);
            // The phone path passes the same bundle as intent extras, so the activity reads the
            // same keys as the bottom sheet.
            subscriptionIntent.putExtras(bundle);
            context.startActivity(subscriptionIntent);
        }
    }
}
