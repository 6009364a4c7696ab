/*
 * A banner whose content depends on whether the user already subscribes to the element's
 * referenced SKUs. updateModel first shows the automatic view or the media banner according to
 * isAutomatic. It then has the controller fetch products by SKU and check whether they are already
 * subscribed. An empty product list or any error leads to the not-subscribed state. Each display
 * method also resizes the element: a fixed dimension for the automatic view, the element's own
 * height for the banner, and 0 when a subscribed element asks to hide the subscription.
 */
package com.ralvavan.storekit.view.containerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.controller.implement.SESubscriptionControllerImpl;
import com.ralvavan.storekit.controller.interfaces.subscription.SESubscriptionControllerInterface;
import com.ralvavan.storekit.controller.listener.subscription.CheckSubscriptionListener;
import com.ralvavan.storekit.controller.listener.subscription.SubscriptionsListener;
import com.ralvavan.storekit.entity.StoreElementBanner;
import com.ralvavan.storekit.entity.interfaces.StoreElementSubscriptionInterface;
import com.ralvavan.storekit.factory.StoreKitStoreElementFactoryImpl;
import com.ralvavan.storekit.factory.interfaces.StoreKitStoreElementFactoryInterface;
import com.ralvavan.storekit.tracking.SKTrackingImpl;
import com.ralvavan.storekit.view.AbsStoreElementView;
import com.ralvavan.storekit.view.automatic.SubscriptionAutomaticView;
import com.ralvavan.storekit.view.bannerview.generic.BaseBannerView;
import com.ralvavan.storekit.view.bannerview.generic.media.MediaBannerView;
import com.ralvavan.storekit.view.detailview.subscription.utils.SubscriptionViewUtil;

import java.util.List;

public class StoreElementSubscriptionView extends BaseBannerView<StoreElementSubscriptionInterface> {

    /**
     * Shown instead of _targetView when the element is automatic; it is inflated in buildUI.
     */
    private SubscriptionAutomaticView _automaticView;
    /**
     * Created in buildUI and used for both the product lookup and the subscription check.
     */
    private SESubscriptionControllerInterface _controller;

    /**
     * Media banner that shows the subscribed or not-subscribed child element when the element is
     * not automatic.
     */
    private MediaBannerView _targetView;
    /**
     * The child banner currently shown in _targetView. While it is null, scroll animation falls
     * back to the superclass.
     */
    private StoreElementBanner _currentStoreElement;

    public StoreElementSubscriptionView(Context context) {
        super(context);
    }

    private void checkIfIsAlreadySubscribed(final List<Product> products) {
        // A null or empty product list sends no request and leaves the display unchanged.
        if (products != null && !products.isEmpty()) {
            _controller.isAlreadySubscribed(products, new CheckSubscriptionListener() {
                @Override
                public void callback(List<String> alreadySubscribedProduts, boolean isSubscribed) {
                    // The list of already-subscribed products is ignored; only the boolean decides
                    // which state is shown.
                    if (!isSubscribed) {
                        displayNoSubscribedView();
                    } else {
                        displaySubscribedView();
                    }
                }

                @Override
                public void error(String errorMessage) {
                    // A failed check is shown the same way as "not subscribed".
                    displayNoSubscribedView();
                }
            });
        }
    }

    private void displayNoSubscribedView() {
        // Automatic elements reuse one view and only switch its state and SKU list. Other elements
        // swap in the element's dedicated not-subscribed child banner.
        if (_storeElement.isAutomatic()) {
            setAutomaticViewEnabled(true);
            resizeStoreElement(getResources().getDimensionPixelSize(R.dimen.subscription_store_element_automatic_height));
            _automaticView.updateToNoSubscribedView();
            _automaticView.setSkuList(_storeElement.getReferences());
        } else {
            setAutomaticViewEnabled(false);
            _currentStoreElement = (StoreElementBanner) _storeElement.getNoSubscribedStoreElement();
            resizeStoreElement(_storeElement.getHeight());
            _targetView.updateModel(_currentStoreElement);
        }
    }

    private void displaySubscribedView() {
        // hideSubscription is checked first, so a subscribed element collapses to zero height even
        // when it is automatic. In that case the child views keep their current visibility.
        if (_storeElement.hideSubscription()) {
            resizeStoreElement(0);
        } else if (_storeElement.isAutomatic()) {
            setAutomaticViewEnabled(true);
            resizeStoreElement(getResources().getDimensionPixelSize(R.dimen.subscription_store_element_automatic_height));
            _automaticView.updateToSubscribedView();
            _automaticView.setSkuList(_storeElement.getReferences());
        } else if (!_storeElement.isAutomatic()) {
            setAutomaticViewEnabled(false);
            _currentStoreElement = (StoreElementBanner) _storeElement.getSubscribedStoreElement();
            resizeStoreElement(_storeElement.getHeight());
            _targetView.updateModel(_currentStoreElement);
        }
    }

    private void retrieveSubscriptions() {
        // With no references, nothing is requested and the element stays as updateModel left it.
        if (!_storeElement.getReferences().isEmpty()) {
            _controller.retrieveSubscriptionsBySku(_storeElement.getReferences(), new SubscriptionsListener() {
                @Override
                public void callback(String skuKey, List<Product> retrievedProductsList) {
                    // A null or empty product list skips the subscription check and goes straight
                    // to the not-subscribed state.
                    if (retrievedProductsList == null || retrievedProductsList.isEmpty()) {
                        displayNoSubscribedView();
                    } else {
                        checkIfIsAlreadySubscribed(retrievedProductsList);
                    }
                }

                @Override
                public void error(String skuKey) {
                    displayNoSubscribedView();
                }
            });
        }
    }

    /**
     * Exactly one of the two child views is visible. The banner's own parallax and fixed images
     * are hidden in every case.
     */
    private void setAutomaticViewEnabled(boolean isEnabled) {
        _automaticView.setVisibility(isEnabled ? VISIBLE : GONE);
        _targetView.setVisibility(!isEnabled ? VISIBLE : GONE);
        _parallaxedImageDraweeView.setVisibility(GONE);
        _simpleDraweeViewFixedImage.setVisibility(GONE);
    }

    @Override
    public void animateItemInRecyclerView(int totalHeight, int visibleTopHeight, int bottomHeight) {
        // The scroll animation goes to the child banner, with this view's top offset, only once a
        // child element is set and the view is attached. Otherwise the superclass handles it.
        if (_targetView != null && _currentStoreElement != null && getParent() != null) {
            if (_currentStoreElement instanceof StoreElementBanner) {
                _targetView.animateItemInRecyclerView(totalHeight, visibleTopHeight, bottomHeight, getTop());
            }
        } else {
            super.animateItemInRecyclerView(totalHeight, visibleTopHeight, bottomHeight);
        }
    }

    @Override
    protected void buildUI() {
        super.buildUI();
        // The factory is used only to create the media banner child.
        StoreKitStoreElementFactoryInterface<AbsStoreElementView> elementFactory = new StoreKitStoreElementFactoryImpl();
        _controller = new SESubscriptionControllerImpl(getContext());

        // build automatic view
        _automaticView = (SubscriptionAutomaticView) LayoutInflater.from(getContext()).inflate(R.layout.storekit_subscription_automatic_view, this, false);

        // build subscribed or no subscribed view
        _targetView = (MediaBannerView) elementFactory.createStoreElementBannerView(getContext());
        _needToUpdate = false;

        addView(_targetView);
        addView(_automaticView);
    }

    @Override
    protected void displayBannerImages() {
        // The superclass may make the banner images visible, so they are hidden again here,
        // because content comes from the child views.
        super.displayBannerImages();
        _parallaxedImageDraweeView.setVisibility(GONE);
        _simpleDraweeViewFixedImage.setVisibility(GONE);
    }

    @Override
    public int getType() {
        // The view type code comes from the store element's type.
        return _storeElement.getType().getTypeCode();
    }

    @Override
    public boolean isElementHorizontallyScrollable() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // A tap opens the subscription screen for all referenced SKUs and tags the event with the
        // se_subscription tracking source.
        SubscriptionViewUtil.getInstance().displaySubscription(getContext(), _storeElement.getReferences(),
                SKTrackingImpl.SKStoreEvent.SKTrackingFromViewType.se_subscription.name());
    }

    @Override
    public void updateModel(StoreElementSubscriptionInterface storeElement) {
        super.updateModel(storeElement);
        // The visible child is chosen before the asynchronous lookup, so the right view shows
        // while the result is pending.
        setAutomaticViewEnabled(_storeElement.isAutomatic());
        retrieveSubscriptions();
    }

}
