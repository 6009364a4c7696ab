package com.ralvavan.storekit.view.detailview.subscription.item;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;

/**
 * Subscription info view, hidden when its model is true
 */
public class SubscriptionInfoView extends FrameLayout implements StoreKitGenericItemInterface<Boolean> {

    /***************************************
     * Constructor
     ***************************************/
    public SubscriptionInfoView(Context context) {
        super(context);
    }


    public SubscriptionInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public SubscriptionInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @TargetApi(21)
    public SubscriptionInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /***************************************
     * StoreKitGenericItemInterface
     ***************************************/
    @Override
    public void updateModel(Boolean hide) {

        // True makes the view GONE, false makes it VISIBLE again. A null Boolean
        // throws NullPointerException when unboxed.
        if(hide){
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
    }
}
