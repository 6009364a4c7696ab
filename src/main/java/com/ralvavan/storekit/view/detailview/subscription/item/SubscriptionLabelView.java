/*
 * Shows a label naming the titles a subscription covers. updateModel wraps each title in an HTML
 * font tag using a color resource and puts the first into a localized format string, appending the
 * rest after commas. The text is rendered as HTML. The TextView is found in onFinishInflate, so
 * the view must be inflated before updateModel is called.
 */
package com.ralvavan.storekit.view.detailview.subscription.item;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;

import java.util.List;

/**
 * Label view listing the titles of a subscription
 */
public class SubscriptionLabelView extends FrameLayout implements StoreKitGenericItemInterface<List<String>>
{
    /**
     * Found in onFinishInflate and null before it runs.
     */
    private TextView _label;


    /**
     * The list of titles this subscription is linked to
     */
    protected List<String> _model;



    /***************************************
     * Constructor
     ***************************************/
    public SubscriptionLabelView(Context context)
    {
        super(context);
    }


    public SubscriptionLabelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public SubscriptionLabelView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }


    @TargetApi(21)
    public SubscriptionLabelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }



    /***************************************
     * Init & Inflate
     ***************************************/
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        _label = (TextView) findViewById(R.id.subscription_label);
        // Background for the top part of the subscription card.
        setBackground(getResources().getDrawable(R.drawable.subscription_item_top));

    }


    /***************************************
     * StoreKitGenericItemInterface
     ***************************************/
    /**
     * Update Model for the custom view
     *
     * @param model list of String for this subscription
     */
    @Override
    public void updateModel(List<String> model) {

        // A null model is ignored. An empty list skips the loop, so the unformatted title string
        // is shown.
        if(model != null){
            _model = model;
            String label;

            //### L10N ###
            int color = getResources().getColor(R.color.app_solid_primary_dark_color);
            label = getResources().getString(R.string.popup_subscription_title);

            // Only the first title is formatted into the string. Later ones are appended after the
            // whole result, e.g. ["A", "B"] gives format(title, A-tag) + ", " + B-tag.
            for(int ii = 0; ii < model.size(); ii++){
                // The color int is concatenated in decimal form into the tag.
                String result = "<font color='" + color + "'>" + model.get(ii) + "</font>";

                if(ii != 0){
                    label = label + ", " + result;
                }else{
                    label = String.format(label, result);
                }

            }

            // fromHtml turns the font tags into spans, and the SPANNABLE buffer keeps them
            // editable.
            _label.setText(Html.fromHtml(label), TextView.BufferType.SPANNABLE);
        }
    }

}
