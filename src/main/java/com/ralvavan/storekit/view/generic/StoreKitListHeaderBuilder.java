/*
 * Extends the list builder with a "see all" text view: build looks it up in the inflated layout,
 * tints it with the kiosk theme's primary color and hides it, and callers show it again through
 * setSeeAllVisibility.
 */
package com.ralvavan.storekit.view.generic;

import android.view.View;
import android.widget.TextView;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;

public class StoreKitListHeaderBuilder<DataSet> extends StoreKitListBuilder<DataSet> {

    private TextView _seeAllButton;

    public static <DS> StoreKitListHeaderBuilder<DS> buildUI(StoreKitListBuilderInterface<DS> builderInterface) {
        StoreKitListHeaderBuilder<DS> storeKitGenericBuilder = new StoreKitListHeaderBuilder<>();
        storeKitGenericBuilder.build(builderInterface);
        return storeKitGenericBuilder;
    }

    @Override
    protected void build(StoreKitListBuilderInterface<DataSet> builderInterface) {
        // super.build must run first because it sets _contentView, which the lookup below reads;
        // the inflated layout must contain base_list_seeAll.
        super.build(builderInterface);
        _seeAllButton = (TextView) _contentView.findViewById(R.id.base_list_seeAll);
        _seeAllButton.setTextColor(StoreKitApplication.getInstance().getKioskTheme().getPrimaryColor());

        setSeeAllVisibility(false);
    }

    public void setSeeAllVisibility(boolean visible) {
        _seeAllButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
