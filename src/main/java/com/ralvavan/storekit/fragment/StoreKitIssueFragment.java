/*
 * Shows one issue by passing its id to a StoreKitIssueDetailView, and reloads that view after
 * restores and successful subscriptions. The id comes from the arguments; the id of a serialized
 * Issue wins over the plain id string. Listeners are added to the subscription and restore
 * presentations in onResume and removed in onPause, so callbacks reach it only while it is
 * resumed. On resume it also passes itself to beNotifiedFromPreviousRestoration and
 * beNotifiedFromPreviousSubscription, and the matching onNotify callbacks refresh the view. When
 * issue sharing is enabled, a share item is added to the options menu.
 */
package com.ralvavan.storekit.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestorePresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;
import com.ralvavan.framework.utils.graphics.drawable.DrawableUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.detailview.StoreKitIssueDetailView;

import java.io.Serializable;

public class StoreKitIssueFragment extends Fragment implements SubscriptionPresentationInterface.SubscriptionPresentationListener, SubscriptionPresentationInterface.SubscriptionConsumer, RestorePresentationInterface.RestorePresentationListener, RestorePresentationInterface.RestoreConsumer, UpdateCallback {

    public static final String ARG_FRAGMENT_ITEM = "ARG_FRAGMENT_ITEM";
    public static final String ARG_FRAGMENT_ITEM_ID = "ARG_FRAGMENT_ITEM_ID";

    protected StoreKitIssueDetailView _storeKitIssueDetailView;
    protected SubscriptionPresentationInterface _subscriptionPresentation;
    protected RestorePresentationInterface _restorePresentation;
    protected String _issueId;

    /**
     * The issue must not be null, since its id is read here. Both the object and its id are
     * stored.
     */
    public static StoreKitIssueFragment newInstance(Issue issue) {
        StoreKitIssueFragment fragment = new StoreKitIssueFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_FRAGMENT_ITEM, issue);
        arguments.putString(ARG_FRAGMENT_ITEM_ID, issue.getId());
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Stores only the id; onCreateView then falls back to this string.
     */
    public static StoreKitIssueFragment newInstance(String issueId) {
        StoreKitIssueFragment fragment = new StoreKitIssueFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_FRAGMENT_ITEM_ID, issueId);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Hook for subclasses. It runs after the detail view is found and the id resolved, and before
     * the first update().
     */
    protected void addBehaviorToOnCreateView(View contentView) {

    }

    /**
     * Subclasses may change the layout and view id, but the view found must be a
     * StoreKitIssueDetailView or the cast in onCreateView throws. If it is not found, update()
     * skips loading.
     */
    @IdRes
    protected int getStoreKitIssueDetailViewId() {
        return R.id.fragment_detail_globalview;
    }

    @LayoutRes
    protected int getContentViewId() {
        return R.layout.fragment_storekit_detail_issue;
    }

    /**
     * Class simple name joined with the issue id. String.concat throws on a null id, so this needs
     * _issueId to be set first.
     */
    @Override
    public String getUniqueConsumerID() {
        return this.getClass().getSimpleName().concat(_issueId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both presentations are fetched here, before onResume first registers this fragment with
        // them.
        _subscriptionPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getSubscriptionPresentation();
        _restorePresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getRestorePresentation();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds a share item with id 10. Its icon is tinted with the theme's primary opposite color
        // unless palette mode is enabled.
        if (StoreKitApplication.getInstance().getSocialSharingData().isIssueSharingEnabled()) {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_share_white_24dp, getActivity().getTheme());
            boolean isPaletteEnable = getContext().getResources().getBoolean(R.bool.app_is_palette_enable);
            menu.add(Menu.NONE, 10, Menu.NONE,
                    "share")
                    .setIcon(
                            (!isPaletteEnable) ? DrawableUtils.changeTint(drawable, StoreKitApplication
                                    .getInstance().getKioskTheme().getPrimaryOppositeColor()) : drawable)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Turns on the options menu so onCreateOptionsMenu and onOptionsItemSelected get called.
        setHasOptionsMenu(true);
        View contentView = LayoutInflater.from(getActivity()).inflate(getContentViewId(), container, false);
        _storeKitIssueDetailView = (StoreKitIssueDetailView) contentView.findViewById(getStoreKitIssueDetailViewId());

        if (getArguments() != null) {
            Serializable serializable = getArguments().getSerializable(ARG_FRAGMENT_ITEM);
            String issueId = getArguments().getString(ARG_FRAGMENT_ITEM_ID);
            // A serialized Issue wins; otherwise the plain id string is used, which may be null.
            _issueId = serializable instanceof Issue ? ((Issue) serializable).getId() : issueId;
        }

        addBehaviorToOnCreateView(contentView);
        // Loads the detail view right away with the resolved id, without waiting for onResume.
        update();

        return contentView;
    }

    @Override
    public void onNotifyRestoreOccurred() {
        update();
    }

    @Override
    public void onNotifySubscriptionOccurred() {
        update();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shares only for item 10, and only while attached and holding a non-empty id. super still
        // runs and its result is returned.
        if (item.getItemId() == 10 && getActivity() != null && !TextUtils.isEmpty(_issueId)) {
            StoreKitViewUtil.shareIssueType(getActivity(), _issueId);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors the registration in onResume, so no callback arrives while paused.
        _restorePresentation.removeListener(this);
        _subscriptionPresentation.removeListener(this);
    }

    @Override
    public void onPurchasesRestored(ConnectionError error) {
        update();
    }

    @Override
    public void onResume() {
        super.onResume();

        _restorePresentation.addListener(this);
        _subscriptionPresentation.addListener(this);
        _restorePresentation.beNotifiedFromPreviousRestoration(this);
        _subscriptionPresentation.beNotifiedFromPreviousSubscription(this);
    }

    @Override
    public void onSubscribe(@Nullable Product product, @Nullable String purchaseInfo, @NonNull PurchaseCallbackType purchaseCallbackType) {
        // Only SUCCESS refreshes; other callback types leave the view as it is.
        if (PurchaseCallbackType.SUCCESS.equals(purchaseCallbackType)) {
            update();
        }
    }

    @Override
    public void update() {
        // Skips loading when there is no id or the layout did not contain the detail view.
        if (!(TextUtils.isEmpty(_issueId) || _storeKitIssueDetailView == null)) {
            _storeKitIssueDetailView.updateModel(_issueId);
        }
    }
}
