/*
 * Shows a store element's featured items as a paging banner and opens whatever an item links to
 * when it is tapped. The constructor builds a FeaturedItemPagerView with page-indicator dots, plus
 * an animation flag and interval read from string resources. It then calls updateModel, which asks
 * the featured-item controller to load the items with this view as listener. featuredItemsLoaded
 * turns each item into a video, web or image cell, with this view as click handler, and hands them
 * to the pager. onCellViewClick sends a tracking event, then opens a detail screen, resolves a URL
 * through the deep-link handler, or plays a video, depending on the item's link type.
 */
package com.ralvavan.storekit.view.featureditem;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.FrameLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.model.cellview.ImageCellViewModel;
import com.ralvavan.dp.kioskwidgets.model.cellview.VideoCellViewModel;
import com.ralvavan.dp.kioskwidgets.model.cellview.WebCellViewModel;
import com.ralvavan.dp.kioskwidgets.view.cellview.listener.OnCellViewClick;
import com.ralvavan.dp.kioskwidgets.view.featureditem.pager.FeaturedItemPagerView;
import com.ralvavan.framework.utils.deeplink.DeepLinkHandlerInterface;
import com.ralvavan.framework.utils.deeplink.OnDeepLinkHandledListener;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreElementPagerControllerInterface;
import com.ralvavan.storekit.entity.StoreElementPager;
import com.ralvavan.storekit.listener.StoreKitFeaturedItemControllerListener;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.util.tracking.AnalyticsLabelService;
import com.ralvavan.storekit.view.AbsStoreElementView;

import java.util.ArrayList;
import java.util.List;

public class StoreElementFeaturedItemView extends AbsStoreElementView<StoreElementPager> implements
        StoreKitFeaturedItemControllerListener, OnCellViewClick {

    /**
     * The current model, set only by updateModel with a non-null argument. getType and click
     * tracking read it.
     */
    private StoreElementPager _storeElementFeaturedItem;
    /**
     * Loads the featured items for a model and reports them back through featuredItemsLoaded on
     * this view.
     */
    private StoreElementPagerControllerInterface _controller;
    private FeaturedItemPagerView _featuredItemsPagerView;
    private AnalyticsLabelService _analyticsLabelService = new AnalyticsLabelService();

    /**
     * Rebuilt from scratch on each successful load, replacing the previous list rather than adding
     * to it.
     */
    private List<CellViewItem> _cellViewItems;
    private boolean _launchingDeeplink = false;

    public StoreElementFeaturedItemView(Context context) {
        // With no model, updateModel skips loading and only turns on the progress bar until a
        // model arrives.
        this(context, null);
    }

    public StoreElementFeaturedItemView(Context context, StoreElementPager storeElementFeaturedItem) {
        super(context);
        // The controller is fetched before the pager is built, because the updateModel call at the
        // end of the constructor needs both.
        _controller = StoreKitApplication.getInstance().getStoreKitControllerFactory().getStoreElementFeaturedItemController();

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Initialize FeaturedItemsPagerView
        boolean animated;
        int interval = 0;

        int indicatorColorDefault = getResources().getColor(R.color.storekit_pageindicator_main);
        // Picks a contrasting shade for the indicator. If the default color's luminance is above
        // 0.2, it is shifted by -0.2; otherwise by +0.2. Example: a color with luminance 0.6 gets
        // -0.2, and one with luminance 0.1 gets +0.2.
        int indicatorSelectedColorCustomized = AQColorUtils.shiftLuminosity(indicatorColorDefault, ColorUtils.calculateLuminance(indicatorColorDefault) > 0.2f ? -0.2f : 0.2f);

        Drawable mShapeDrawable = getResources().getDrawable(R.drawable.issue_pager_indicator_shape);
        // A second drawable, built from the same shape's constant state, carries the shifted color
        // while the first keeps the default.
        Drawable mShapeSelectedCustomizedDrawable = mShapeDrawable.getConstantState().newDrawable();
        mShapeDrawable.setColorFilter(indicatorColorDefault, PorterDuff.Mode.MULTIPLY);
        mShapeSelectedCustomizedDrawable.setColorFilter(indicatorSelectedColorCustomized, PorterDuff.Mode.MULTIPLY);

        StateListDrawable mDotDrawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose state set matches. The empty state set
        // matches everything, so it must stay after state_selected. As written, selected dots use
        // the default color and all other dots use the shifted one.
        mDotDrawable.addState(new int[]{android.R.attr.state_selected}, mShapeDrawable);
        mDotDrawable.addState(new int[0], mShapeSelectedCustomizedDrawable);

        //We read from the resources if the option is enabled before generating the FeaturedItemsPagerView
        String animated_enable = getResources().getString(R.string.storekit_featured_items_animated_enable);
        // Animation is enabled only by the exact string "true"; any other value, such as "True",
        // leaves it off.
        animated = animated_enable != null && animated_enable.contentEquals("true");

        String time_interval = getResources().getString(R.string.storekit_featured_items_interval);
        try {
            // A non-numeric value is printed as a stack trace and leaves interval at 0.
            interval = Integer.valueOf(time_interval);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        _featuredItemsPagerView = new FeaturedItemPagerView(context, animated, interval, mDotDrawable, StoreKitApplication.getInstance().getBannerPlaceHolderView(context));
        addView(_featuredItemsPagerView);

        updateModel(storeElementFeaturedItem);
    }

    @Override
    public void updateModel(StoreElementPager storeElementFeaturedItem) {
        // A null model keeps the previous model and skips loading, yet the progress bar below is
        // still turned on.
        if (storeElementFeaturedItem != null) {
            super.updateModel(storeElementFeaturedItem);
            this._storeElementFeaturedItem = storeElementFeaturedItem;
            _featuredItemsPagerView.setUniqueId(_storeElementFeaturedItem.getId());
            _controller.loadFeaturedItems(_storeElementFeaturedItem, this);
        }
        // The progress bar stays visible until featuredItemsLoaded turns it off.
        StoreKitViewUtil.setProgressBar(this, true);
    }

    @Override
    public int getType() {
        return _storeElementFeaturedItem.getType().getTypeCode();
    }

    @Override
    public void animateItemInRecyclerView(int position, int toX, int toY) {

    }

    @Override
    public boolean isElementHorizontallyScrollable() {
        // Reported as horizontally scrollable because its content is a paging banner.
        return true;
    }

    @Override
    public void featuredItemsLoaded(List<FeaturedItem> featuredItems, ConnectionError error) {
        // The progress bar is hidden on every outcome, including failures.
        StoreKitViewUtil.setProgressBar(this, false);
        // Only a successful, non-empty result replaces the cells. On an error, a null list or an
        // empty list, the pager keeps what it already showed.
        if ((error == null || ConnectionError.isSuccess(error)) && featuredItems != null && !featuredItems.isEmpty()) {
            _cellViewItems = new ArrayList<>();
            for (FeaturedItem featuredItem : featuredItems) {
                switch (featuredItem.getMediaType()) {
                    case video:
                        // A cell is clickable only when its link type is not none. This view is
                        // passed in as the cell's click receiver.
                        _cellViewItems.add(new CellViewItem<>(featuredItem.getId(), new VideoCellViewModel(featuredItem.getLinkType(), featuredItem.getLinkSource(), featuredItem
                                .getMediaSrc(), !featuredItem.getLinkType().equals(FeaturedItemInfo.FeaturedItemLinkType.none), featuredItem.getBackgroundImageList()), featuredItem.getMediaType(),
                                this));
                        break;
                    case web:
                        _cellViewItems.add(new CellViewItem<>(featuredItem.getId(), new WebCellViewModel(featuredItem.getLinkType(), featuredItem.getLinkSource(), featuredItem
                                .getMediaSrc(), !featuredItem.getLinkType().equals(FeaturedItemInfo.FeaturedItemLinkType.none), featuredItem.getBackgroundImageList()), featuredItem.getMediaType(),
                                this));
                        break;
                    // Any media type other than video or web becomes an image cell, which also
                    // carries the parallax element ids, parallax HTML and parallax background ids.
                    default:
                        _cellViewItems.add(new CellViewItem<>(featuredItem.getId(), new ImageCellViewModel(featuredItem.getLinkType(), featuredItem.getLinkSource(), featuredItem.getParallaxedElementIdsList(), !featuredItem.getLinkType()
                                .equals(FeaturedItemInfo.FeaturedItemLinkType.none), featuredItem
                                .getParallaxedElementHtml(), featuredItem.getBackgroundImageList(), featuredItem.getParallaxedBackgroundIdList()), featuredItem.getMediaType(), this));
                        break;
                }

            }
            _featuredItemsPagerView.loadBannerItems(_cellViewItems);
        }
    }

    @Override
    public void onCellViewClick(CellViewItem cellViewItem) {
        if (cellViewItem != null) {
            // Tracking runs before the link source is checked, so a tap is recorded even when
            // nothing is opened.
            trackOnClickEvent(cellViewItem);
            Class itemClass = null;
            Intent startIntent = null;
            String mediaLinkSrc = cellViewItem.getData().getMediaLinkSrc();
            FeaturedItemInfo.FeaturedItemLinkType mediaLinkType = cellViewItem.getData().getMediaLinkType();
            if (mediaLinkSrc != null) {

                // Category, title and issue links are mapped to model classes. All three open the
                // shared detail screen, with the link source as the item id.
                if (mediaLinkType == FeaturedItemInfo.FeaturedItemLinkType.category) {
                    itemClass = Category.class;
                } else if (mediaLinkType == FeaturedItemInfo.FeaturedItemLinkType.title) {
                    itemClass = Title.class;
                } else if (mediaLinkType == FeaturedItemInfo.FeaturedItemLinkType.issue) {
                    itemClass = Issue.class;
                }


                if (itemClass != null) {
                    startIntent = buildDetailActivityIntent(itemClass, mediaLinkSrc);
                } else if (mediaLinkType == FeaturedItemInfo.FeaturedItemLinkType.url) {
                    Uri linkedUri = Uri.parse(mediaLinkSrc);
                    DeepLinkHandlerInterface deepLinkHandler = StoreKitApplication.getInstance().getDeepLinkHandler();
                    StoreKitViewUtil.showProgressBar(this, 3000L);
                    deepLinkHandler.handleDeepLink((AppCompatActivity) getContext(), Uri.parse(mediaLinkSrc), new OnDeepLinkHandledListener() {
                        @Override
                        public void onDeepLinkHandled(@Nullable Intent intent) {
                            StoreKitViewUtil.setProgressBar(StoreElementFeaturedItemView.this, false);
                            if (intent != null) {
                                StoreElementFeaturedItemView.this.getContext().startActivity(intent);
                            }
                        }
                    }, DeepLinkHandlerInterface.DeepLinkOrigin.deepLinkFromBanner);
                } else if (mediaLinkType == FeaturedItemInfo.FeaturedItemLinkType.video) {
                    startIntent = buildVideoIntent(Uri.parse(mediaLinkSrc));
                }

                // Link types without a branch above, such as none, leave startIntent null and
                // nothing opens. If no activity can handle the intent, the error is logged instead
                // of crashing the app.
                if (startIntent != null) {
                    try {
                        getContext().startActivity(startIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("DeepLink", "ActivityNotFoundException : " + e.getMessage());
                    }
                }
            }
        }
    }

    public void trackOnClickEvent(@NonNull CellViewItem cellViewItem) {

        // The event is built only once the label arrives through the callback, and it reads
        // _storeElementFeaturedItem at that moment.
        _analyticsLabelService.getFeatureItemLabel(cellViewItem, new AnalyticsLabelService.ILabelRetriever() {
            @Override
            public void onLabelRetrieved(String labelName) {
                // Track selection within this Pager (Featured items)
                ISKTracking skTracking = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
                // The event ties the retrieved label to this element and to its store model.
                skTracking.onTrackEvent(
                        skTracking.createSEContainerEvent()
                                .setItemName(labelName)
                                .setElementRef(_storeElementFeaturedItem)
                                .setStoreModelRef(_storeElementFeaturedItem.getStoreModel())
                                .setType(5));
            }
        });
    }

    public Intent buildVideoIntent(Uri videoUri) {
        Intent returnIntent = new Intent(Intent.ACTION_VIEW);
        // setDataAndType is used because setData and setType each clear the other. The video MIME
        // type lets any app that plays video handle the intent.
        returnIntent.setDataAndType(videoUri, "video/*");
        return returnIntent;
    }

    public Intent buildDetailActivityIntent(Class<?> itemClass, String itemUniqueID) {
        // The detail screen receives the model class and the item id under the extra keys
        // "EXTRA_ITEM_CLASS" and "EXTRA_ITEM_ID". The Class object is passed as a Serializable
        // extra.
        Intent launchIntent = StoreKitApplication.getInstance().getIntentFactory().getDetailActivityIntent(getContext());
        launchIntent.putExtra("EXTRA_ITEM_CLASS", itemClass);
        launchIntent.putExtra("EXTRA_ITEM_ID", itemUniqueID);
        return launchIntent;
    }

}
