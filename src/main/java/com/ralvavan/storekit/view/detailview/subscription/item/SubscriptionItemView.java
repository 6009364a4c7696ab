/*
 * Shows one subscription product as a card with a localized interval, a price and a subscribe
 * button. Its text, check mark, colors and click behavior follow the product's subscribed state
 * and the cell DTO flags. onFinishInflate finds the child views, creates the controller and
 * restore dialog, and builds an enabled/disabled color list, so it must run before updateModel.
 * updateModel fills the texts and calls updateState, which sets visuals and replaces the click
 * listener. Enabled, unsubscribed products start a purchase whose callback shows a snackbar or the
 * restore dialog, or refreshes via updateState; other products show an already-subscribed
 * snackbar.
 */
package com.ralvavan.storekit.view.detailview.subscription.item;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.percent.PercentFrameLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.listener.product.SubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.implement.ItemSubscriptionControllerImpl;
import com.ralvavan.storekit.controller.interfaces.subscription.ItemSubscriptionControllerInterface;
import com.ralvavan.storekit.data.cellviewDTO.SubscriptionItemCellViewDTO;
import com.ralvavan.storekit.view.SKSnackbar;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.ralvavan.storekit.view.restore.RestoreDialog;

/**
 * View representing a single subscription product
 */
public class SubscriptionItemView extends PercentFrameLayout implements StoreKitGenericItemInterface<SubscriptionItemCellViewDTO>
{
    /**
     * These child views are looked up in onFinishInflate and stay null until then, including in
     * edit mode.
     */
    private TextView _interval;
    private TextView _price;
    private RelativeLayout _subscribe;
    private TextView _subscribeText;
    private ImageView _subscribeCheck;

    /**
     * Created in onFinishInflate and used for the subscribe call on click.
     */
    private ItemSubscriptionControllerInterface _controller;

    /**
     * Two-state list: enabled maps to the theme's primary dark color and disabled to the platform
     * dark gray. Used for the price text and the subscribe background.
     */
    private ColorStateList _colorStateList;

    /**
     * The last DTO given to updateModel. Click handlers read it when clicked, not when attached.
     */
    private SubscriptionItemCellViewDTO _model;

    /**
     * Created once in onFinishInflate with the generic already-purchased message, and shown on an
     * ALREADY_BOUGHT callback.
     */
    private RestoreDialog _restoreDialog;


    /***************************************
     * Constructor
     ***************************************/
    public SubscriptionItemView(Context context)
    {
        // The constructors do no setup. All fields are filled in onFinishInflate.
        super(context);
    }


    public SubscriptionItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public SubscriptionItemView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }


    /***************************************
     * Util
     ***************************************/
    private void setItemBackground(@DrawableRes int drawable) {
        // The two-argument getDrawable resolves the drawable against the context's theme.
        setBackground(getResources().getDrawable(drawable, getContext().getTheme()));
    }


    /**
     * The foreground drawable is drawn over the children and carries the border.
     */
    private void setItemForeground(@DrawableRes int drawable) {
        setForeground(getResources().getDrawable(drawable, getContext().getTheme()));
    }

    private void updateState()
    {
        // A subscribed product shows the subscriber text and check. Otherwise the check is
        // INVISIBLE, so it keeps its space and the button layout does not shift.
        if (_model.getProduct().isSubscribed())
        {
            _subscribeText.setText(getResources().getString(R.string.issue_detail_subscription_subscriber_text));
            _subscribeCheck.setVisibility(View.VISIBLE);
        }
        else
        {
            _subscribeText.setText(getResources().getString(R.string.issue_detail_subscribe_to_text));
            _subscribeCheck.setVisibility(View.INVISIBLE);
        }

        // The DTO's enabled flag drives the button color and the price state.
        enableItem(_model.isEnabled());
        // Background shade and border follow the DTO's darker-color and last-in-family flags.
        setItemBackground(_model.isColorDarker() ? R.drawable.subscription_item_background_dark : R.drawable.subscription_item_background_light);
        setItemForeground(_model.isLastInFamily() ? R.drawable.subs_border_last : R.drawable.subs_border);

        // Only enabled products that are not yet subscribed get the purchase listener.
        if (_model.isEnabled() && !_model.getProduct().isSubscribed())
        {
            // At least one title id is needed and the first is used. With none, no new listener is
            // set and any earlier one stays.
            if (_model.getProduct().getTitleIDs() != null && !_model.getProduct().getTitleIDs().isEmpty())
            {
                // The title id is captured now, so a click uses it even though the product is
                // re-read from _model.
                final String titleId = _model.getProduct().getTitleIDs().get(0);

                // Listener
                setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // The callback type picks the outcome: connectivity error, already bought,
                        // error, or anything else treated as success.
                        _controller.subscribe(_model.getProduct(), titleId, _model.getFromView(), new SubscriptionListener()
                        {
                            @Override
                            public void callback(@Nullable Product product, @Nullable String message, @NonNull PurchaseCallbackType purchaseCallbackType)
                            {

                                // Stays null on the success path, which returns before show.
                                Snackbar snackbar = null;

                                // A connectivity error shows the shared no-internet snackbar, with
                                // null as its second argument.
                                if (PurchaseCallbackType.CONNECTIVITY_ERROR.equals(purchaseCallbackType))
                                {
                                    snackbar = SKSnackbar.makeNoInternetSnackBar(v, null);
                                }
                                else if (PurchaseCallbackType.ALREADY_BOUGHT.equals(purchaseCallbackType))
                                {
                                    // Already bought opens the restore dialog instead of a
                                    // snackbar and returns so nothing else is shown.
                                    _restoreDialog.show();
                                    return;
                                }
                                // In case of fail
                                else if (PurchaseCallbackType.ERROR.equals(purchaseCallbackType))
                                {
                                    // Generic error: a long snackbar whose OK action dismisses it.
                                    // The final copy lets the inner listener reach it.
                                    snackbar = SKSnackbar.make(v, getResources().getString(R.string.an_error_occurred), Snackbar.LENGTH_LONG);
                                    final Snackbar snack = snackbar;
                                    // The OK label comes from the platform's system resources, not
                                    // the app's.
                                    snackbar.setAction(Resources.getSystem().getString(android.R.string.ok), new View.OnClickListener()
                                    {

                                        @Override
                                        public void onClick(View view)
                                        {
                                            // Call hide method
                                            snack.dismiss();

                                        }
                                    });
                                }
                                else
                                {

                                    // update Interface
                                    updateState();
                                    // Any other callback type is treated as success. snackbar is
                                    // still null here, so the method must return before show().
                                    return;
                                }

                                // Call show method
                                snackbar.show();
                            }

                        });


                    }
                });
            }
        }
        else
        {
            // This branch also covers disabled products, so clicking a disabled item shows the
            // already-subscribed message.
            setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    // Final so the action listener below can dismiss it.
                    final Snackbar snack = SKSnackbar.make(v, getResources().getString(R.string.subscription_already_subscribed_to_title), Snackbar.LENGTH_LONG);

                    snack.setAction(Resources.getSystem().getString(android.R.string.ok), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            snack.dismiss();
                        }
                    });

                    snack.show();
                }
            });
        }
    }

    /**
     * Maps the seven known English interval strings to localized resource strings and returns any
     * other value unchanged, e.g. "1 month" becomes popup_subscription_1_month_text, while "2
     * weeks" comes back as is. A null value fails at the first equals.
     */
    private String getLocalInterval(String value)
    {
        if (value.equals("7 days") || value.equals("1 month") || value.equals("2 months") || value.equals("3 months")
                || value.equals("6 months") || value.equals("1 year") || value.equals("1 season"))
        {
            //### L10N ###
            if (value.equals("7 days"))
                value = String.format(getResources().getString(R.string.popup_subscription_7_days_text));
            else if (value.equals("1 month"))
                value = String.format(getResources().getString(R.string.popup_subscription_1_month_text));
            else if (value.equals("2 months"))
                value = String.format(getResources().getString(R.string.popup_subscription_2_month_text));
            else if (value.equals("3 months"))
                value = String.format(getResources().getString(R.string.popup_subscription_3_month_text));
            else if (value.equals("6 months"))
                value = String.format(getResources().getString(R.string.popup_subscription_6_month_text));
            else if (value.equals("1 year"))
                value = String.format(getResources().getString(R.string.popup_subscription_1_year_text));
            else if (value.equals("1 season"))
                value = String.format(getResources().getString(R.string.popup_subscription_1_season_text));
        }
        // The input is returned when no known interval matched.
        return value;
    }


    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // In the layout editor preview, lookups and app-level setup are skipped and every field
        // stays null.
        if (isInEditMode())
        {
            return;
        }

        // These ids must exist in the inflated layout, or the fields stay null and updateModel
        // fails.
        _interval = (TextView) findViewById(R.id.subscription_interval);
        _price = (TextView) findViewById(R.id.subscription_price);

        _subscribe = (RelativeLayout) findViewById(R.id.subscribe_to);
        _subscribeText = (TextView) findViewById(R.id.subscribe_to_text);
        _subscribeCheck = (ImageView) findViewById(R.id.subscribe_to_check);

        // apply shadow to text
        _price.setShadowLayer(1, 2, 2, StoreKitApplication.getInstance().getKioskTheme().getPrimaryOppositeColor());

        // Each item view owns its own controller instance.
        _controller = new ItemSubscriptionControllerImpl();

        // restore dialog
        _restoreDialog = new RestoreDialog(getContext());
        // The message is configured once here, before any show.
        _restoreDialog.displayGenericMessageAlreadyPurchase();


        // The enabled color comes from the application's kiosk theme, the disabled one from a
        // platform color.
        int enabledColor = StoreKitApplication.getInstance().getKioskTheme().getPrimaryDarkColor();
        int disabledColor = getResources().getColor(android.R.color.darker_gray);

        // color state list (disabled/ enabled)
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
        };

        // Colors pair with states by index: the first for enabled, the second for disabled.
        int[] colors = new int[]{
                enabledColor,
                disabledColor
        };

        // Built once and reused by enableItem and the price text.
        _colorStateList = new ColorStateList(states, colors);

        // set price text color
        _price.setTextColor(_colorStateList);

        // Items start enabled until a model says otherwise.
        enableItem(true);
    }

    /**
     * The background takes the color listed for the requested state, e.g. false looks up
     * {-state_enabled}, which matches the second spec and gives dark gray. The price's own color
     * list follows its enabled flag, so both match.
     */
    private void enableItem(boolean enable)
    {
        // button
        _subscribe.setBackgroundColor(_colorStateList.getColorForState(new int[]{enable ? android.R.attr.state_enabled : -android.R.attr.state_enabled}, _colorStateList.getDefaultColor()));
        // price
        _price.setEnabled(enable);
    }

    /***************************************
     * StoreKitGenericItemInterface
     ***************************************/

    @Override
    public void updateModel(SubscriptionItemCellViewDTO model)
    {
        // A null model is ignored and the card keeps its previous content.
        if (model != null)
        {
            _model = model;

            //### L10N ###
            _interval.setText(String.format(getContext().getResources().getString(R.string.popup_subscription_time_text), getLocalInterval(_model.getProduct().getSubscriptionInterval())));
            // The SKU's price string is shown as given.
            _price.setText(_model.getProduct().getSku().getPrice());

            // update state of item
            updateState();

        }

    }
}
