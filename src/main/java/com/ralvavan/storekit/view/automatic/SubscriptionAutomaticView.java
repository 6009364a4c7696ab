/*
 * Row view, built from an inflated layout, that shows whether the user is subscribed. When tapped
 * anywhere, it passes its SKU list to SubscriptionViewUtil.displaySubscription. Child views are
 * looked up and themed in onFinishInflate, so the two updateTo methods rely on inflation having
 * finished.
 */
package com.ralvavan.storekit.view.automatic;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.theme.KioskThemeInterface;
import com.ralvavan.storekit.tracking.SKTrackingImpl;
import com.ralvavan.storekit.view.detailview.subscription.utils.SubscriptionViewUtil;

import java.util.List;

public class SubscriptionAutomaticView extends RelativeLayout {

    private TextView _subscriptionText;
    private View _subscriptionBtn;
    private TextView _subscriptionBtnText;
    private ImageView _subscribeCheck;
    private List<String> _skuList;

    public SubscriptionAutomaticView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public SubscriptionAutomaticView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SubscriptionAutomaticView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Colors come from the application's kiosk theme: the button background takes the primary dark
     * color and the message text takes the primary title color.
     */
    private void setMainBackgroundColor() {

        KioskThemeInterface theme = StoreKitApplication.getInstance().getKioskTheme();

        _subscriptionBtn.setBackgroundColor(theme.getPrimaryDarkColor());

        _subscriptionText.setTextColor(theme.getPrimaryTitleColor());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor preview, lookups, theming and the click listener are all skipped,
        // so the fields stay null there.
        if (isInEditMode()) {
            return;
        }

        _subscriptionText = (TextView) findViewById(R.id.subscription_automatic_text);
        _subscriptionBtn = findViewById(R.id.subscription_button);
        _subscriptionBtnText = (TextView) findViewById(R.id.subscribe_to_text);
        _subscribeCheck = (ImageView) findViewById(R.id.subscribe_to_check);

        setMainBackgroundColor();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // _skuList is read at tap time, so the list set last by setSkuList is used; before
                // any call it is null.
                SubscriptionViewUtil.getInstance().displaySubscription(getContext(), _skuList, SKTrackingImpl.SKStoreEvent.SKTrackingFromViewType.se_subscription.name());
            }
        });
    }

    /**
     * Stores the reference itself, so later changes to that list show up on the next tap.
     */
    public void setSkuList(List<String> _skuList) {
        this._skuList = _skuList;
    }

    /**
     * Both states keep the button visible and differ only in texts and the check mark, which is
     * INVISIBLE here so it still takes its layout space.
     */
    public void updateToNoSubscribedView() {
        _subscriptionText.setText(getResources().getString(R.string.store_element_subscription_not_already_subscriber));
        _subscriptionBtn.setVisibility(View.VISIBLE);
        _subscriptionBtnText.setText(getResources().getString(R.string.issue_detail_subscribe_to_text));
        _subscribeCheck.setVisibility(View.INVISIBLE);
    }

    public void updateToSubscribedView() {
        _subscriptionText.setText(getResources().getString(R.string.store_element_subscription_already_subscriber));
        _subscriptionBtn.setVisibility(View.VISIBLE);
        _subscriptionBtnText.setText(getResources().getString(R.string.issue_detail_subscription_subscriber_text));
        _subscribeCheck.setVisibility(View.VISIBLE);
    }
}
