/*
 * Shows one category's detail view and keeps it current. newInstance stores a category or a bare
 * id in the arguments. onCreateView inflates the layout, finds the detail view, resolves the
 * category id and calls update to load it. The subscription presentation is fetched in onCreate
 * and listened to only between onResume and onPause, so a successful purchase reloads the category
 * while the fragment is visible. Subclasses can change the layout and the detail view id through
 * the two protected getters.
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
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.view.detailview.StoreKitCategoryDetailView;

import java.io.Serializable;

/**
 * StoreKitCategoryFragment.
 *
 * A fragment that will display the wanted category
 */
public class StoreKitCategoryFragment extends Fragment
        implements SubscriptionPresentationInterface.SubscriptionPresentationListener, UpdateCallback {

    /* Argument bundle name.*/
    public static final String ARG_FRAGMENT_ITEM = "ARG_FRAGMENT_ITEM";

    /* Argument bundle id.*/
    public static final String ARG_FRAGMENT_ITEM_ID = "ARG_FRAGMENT_ITEM_ID";

    /* Store kit category detail view.*/
    protected StoreKitCategoryDetailView _categoryDetailView;

    /* Subscription presentation interface.*/
    protected SubscriptionPresentationInterface _subscriptionPresentation;

    /* Category id.*/
    protected String _categoryId;

    /**
     * New instance of StoreKitCategoryFragment with a specific {@link Category}.
     *
     * @param category the {@link Category}.
     * @return the {@link StoreKitCategoryFragment}.
     */
    public static StoreKitCategoryFragment newInstance(Category category) {

        // The category must be non-null because its id is read. Both the object and its id are
        // stored, so onCreateView can take the id from either one.
        StoreKitCategoryFragment fragment = new StoreKitCategoryFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FRAGMENT_ITEM, category);
        args.putString(ARG_FRAGMENT_ITEM_ID, category.getId());
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * New instance of StoreKitCategoryFragment with a specific category id.
     *
     * @param categoryId the category id.
     * @return the {@link StoreKitCategoryFragment}.
     */
    public static StoreKitCategoryFragment newInstance(String categoryId) {

        // Stores only the id; onCreateView then finds no Category argument and uses this string.
        StoreKitCategoryFragment fragment = new StoreKitCategoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FRAGMENT_ITEM_ID, categoryId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * An overridable layout; it must hold a StoreKitCategoryDetailView under the id returned by
     * getDetailViewId for the cast in onCreateView to succeed.
     */
    @LayoutRes
    protected int getContentViewId() {
        return R.layout.fragment_storekit_detail_category;
    }

    @IdRes
    protected int getDetailViewId() {
        return R.id.fragment_detail_globalview;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here, before onResume adds the listener, so the later add and remove calls have
        // a presentation to use.
        _subscriptionPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getSubscriptionPresentation();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates through the activity's inflater rather than the one passed in. Passing false
        // for attach leaves adding the view to the fragment manager.
        LayoutInflater lf = LayoutInflater.from(getActivity());
        View fragment = lf.inflate(getContentViewId(), container, false);

        //View Settings
        _categoryDetailView = (StoreKitCategoryDetailView) fragment.findViewById(getDetailViewId());

        //Get arguments
        if (getArguments() != null) {
            Serializable itemId = getArguments().getSerializable(ARG_FRAGMENT_ITEM);
            String argumentId = getArguments().getString(ARG_FRAGMENT_ITEM_ID);
            // Prefers the serialized Category's id and falls back to the string argument. For
            // example, newInstance("42") stores no Category, so itemId is null and the id becomes
            // "42".
            _categoryId = itemId instanceof Category ? ((Category) itemId).getId() : argumentId;
        }

        //Load data
        update();

        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with onResume so that purchase callbacks are not handled while the fragment is
        // paused.
        _subscriptionPresentation.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        _subscriptionPresentation.addListener(this);
    }

    @Override
    public void onSubscribe(@Nullable Product product, @Nullable String errorMessage, @NonNull PurchaseCallbackType purchaseStatus) {

        // Reloads only after a SUCCESS status and only once onCreateView has set both the id and
        // the view. Any other status leaves the shown detail unchanged.
        if (!TextUtils.isEmpty(_categoryId) && _categoryDetailView != null && PurchaseCallbackType.SUCCESS.equals(purchaseStatus)) {

            _categoryDetailView.updateModel(_categoryId);
        }
    }

    @Override
    public void update() {

        // The view is not null-checked here, so this relies on onCreateView having run first. An
        // empty or missing id skips the load.
        if (!TextUtils.isEmpty(_categoryId)) {

            _categoryDetailView.updateModel(_categoryId);
        }
    }
}
