/*
 * Shows one title through a StoreKitTitleDetailView and reloads it after a successful
 * subscription. The id is read from the arguments; the id of a serialized Title wins over the
 * plain id string. It listens to the subscription presentation only between onResume and onPause.
 * It has no restore handling and no options menu.
 */
package com.ralvavan.storekit.fragment;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.view.detailview.StoreKitTitleDetailView;

import java.io.Serializable;

public class StoreKitTitleFragment extends Fragment implements SubscriptionPresentationInterface.SubscriptionPresentationListener, UpdateCallback {

    public static final String ARG_FRAGMENT_ITEM = "ARG_FRAGMENT_ITEM";
    public static final String ARG_FRAGMENT_ITEM_ID = "ARG_FRAGMENT_ITEM_ID";

    protected SubscriptionPresentationInterface _subscriptionPresentation;

    protected StoreKitTitleDetailView _titleDetailView;
    protected String _titleId;

    /**
     * The title must not be null, since its id is read here. Both the object and its id are
     * stored.
     */
    public static StoreKitTitleFragment newInstance(Title title) {
        StoreKitTitleFragment fragment = new StoreKitTitleFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_FRAGMENT_ITEM, title);
        arguments.putString(ARG_FRAGMENT_ITEM_ID, title.getId());
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Stores only the id string; onCreateView then falls back to it.
     */
    public static StoreKitTitleFragment newInstance(String titleId) {
        StoreKitTitleFragment fragment = new StoreKitTitleFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_FRAGMENT_ITEM_ID, titleId);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Subclasses can override these ids, but the view found must be a StoreKitTitleDetailView or
     * the cast in onCreateView throws.
     */
    @LayoutRes
    protected int getContentViewId() {
        return R.layout.fragment_storekit_detail_title;
    }

    @IdRes
    protected int getDetailViewId() {
        return R.id.fragment_detail_globalview;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here, before onResume first adds this fragment as a listener.
        _subscriptionPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getSubscriptionPresentation();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getActivity()).inflate(getContentViewId(), container, false);
        _titleDetailView = (StoreKitTitleDetailView) contentView.findViewById(getDetailViewId());

        if(getArguments() != null) {
            Serializable serializable = getArguments().getSerializable(ARG_FRAGMENT_ITEM);
            String titleId = getArguments().getString(ARG_FRAGMENT_ITEM_ID);
            // A serialized Title wins; otherwise the plain id string is used, which may be null.
            _titleId = serializable instanceof Title ? ((Title) serializable).getId() : titleId;
        }

        update();

        return contentView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors the addListener in onResume, so no subscription callback arrives while paused.
        _subscriptionPresentation.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        _subscriptionPresentation.addListener(this);
    }

    @Override
    public void onSubscribe(@Nullable Product product, @Nullable String sku, @NonNull PurchaseCallbackType purchaseCallbackType) {
        // Reloads only on SUCCESS, and only when there is both an id and a detail view.
        if (!TextUtils.isEmpty(_titleId) && (_titleDetailView != null) && PurchaseCallbackType.SUCCESS.equals(purchaseCallbackType)) {
            _titleDetailView.updateModel(_titleId);
        }
    }

    @Override
    public void update() {
        // Unlike onSubscribe, this checks only the id. It needs the detail view to have been found
        // whenever an id is present.
        if (!TextUtils.isEmpty(_titleId)) {
            _titleDetailView.updateModel(_titleId);
        }
    }
}
