/*
 * Shows a featured item as an image, loaded into a Fresco drawee from URLs that CoverManager
 * builds for the view's measured size. cellViewUpdated stores the item but returns early until
 * onMeasure has recorded a size, and onMeasure then replays the stored item once. For parallax
 * items it stacks an extra fixed image and/or HTML text on the cover, hidden until the
 * background's final image is set. A click goes to the item's listener if it has one, otherwise to
 * a VIEW intent for url or video links.
 */
package com.ralvavan.dp.kioskwidgets.view.cellview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.model.cellview.ImageCellViewModel;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;
import com.ralvavan.kiosk.R;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.List;

public class ImageCellView extends GenericCellView<ImageCellViewModel> {

    private static final float WIDTH_COEFF_FOR_PARALLAX = 1f;
    /**
     * Placeholder shown in the cover view while its image loads; null means no placeholder is set.
     */
    private Drawable _defaultImageDrawable;
    protected CacheSimpleDraweeView _fixedImage;
    protected TextView _fixedText;
    protected CacheSimpleDraweeView _coverView;
    private FrameLayout _container;
    /**
     * Stays true until a load has run with a recorded size, which tells onMeasure whether to
     * replay the stored item.
     */
    private boolean _needToUpdate = true;

    /**
     * Starts at (0,0), which makes cellViewUpdated return before loading until onMeasure replaces
     * it.
     */
    private Point _viewSize;
    /**
     * The latest item; the click listener reads this field at click time, so it always acts on the
     * newest item.
     */
    private CellViewItem<ImageCellViewModel> _cellViewItem;

    /**
     * Passing null means buildUI sets no placeholder.
     */
    public ImageCellView(Context context) {
        this(context, null);
    }

    public ImageCellView(Context context, Drawable defaultImageDrawable) {
        super(context);
        _defaultImageDrawable = defaultImageDrawable;
        _viewSize = new Point(0, 0);
        buildUI();
    }

    /**
     * Inflates the layout into this view, which must contain a FrameLayout with id container and a
     * CacheSimpleDraweeView with id featured_item_image.
     */
    protected void buildUI() {
        LayoutInflater componentFactory = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        componentFactory.inflate(R.layout.featured_item_pager_image_layout, this);

        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        _container = (FrameLayout) findViewById(R.id.container);
        _coverView = (CacheSimpleDraweeView) findViewById(R.id.featured_item_image);

        if(_defaultImageDrawable != null) {
            // Wrapping the placeholder in CENTER_CROP lets it fill the cell without distortion.
            _coverView.getHierarchy().setPlaceholderImage(new ScaleTypeDrawable(_defaultImageDrawable, ScalingUtils.ScaleType.CENTER_CROP));
        }
    }

    /**
     * Updates the cell view from the given item. Nothing is loaded until the view has been measured.
     */
    @Override
    public void cellViewUpdated(CellViewItem<ImageCellViewModel> cellViewItem) {

        // Saved before the size check so onMeasure can replay this item later.
        _cellViewItem = cellViewItem;

        // Returns only when both sides are still zero or less: (0,0) returns, while (320,0) goes
        // on to load.
        if(_viewSize.x <= 0 && _viewSize.y <= 0) {
            return;
        }

        // Cleared before the null check, so a null item also stops onMeasure from replaying it.
        _needToUpdate = false;
        if (cellViewItem == null) {
            return;
        }

        // With link type none no click listener is set here.
        if (!FeaturedItemInfo.FeaturedItemLinkType.none.equals(cellViewItem.getData().getMediaLinkType())) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(_cellViewItem.getCellViewListener() != null) {
                        _cellViewItem.getCellViewListener().onCellViewClick(_cellViewItem);
                    }
                    else {
                        Intent mediaLinkIntent = null;
                        if (FeaturedItemInfo.FeaturedItemLinkType.url.equals(_cellViewItem.getData().getMediaLinkType())) {
                            mediaLinkIntent = new Intent(Intent.ACTION_VIEW);
                            mediaLinkIntent.setData(Uri.parse(_cellViewItem.getData().getMediaLinkSrc()));
                        } else if (FeaturedItemInfo.FeaturedItemLinkType.video.equals(_cellViewItem.getData().getMediaLinkType())) {
                            mediaLinkIntent = new Intent(Intent.ACTION_VIEW);
                            mediaLinkIntent.setDataAndType(Uri.parse(_cellViewItem.getData().getMediaLinkSrc()), "video/*");
                        }
                        if (mediaLinkIntent != null) {
                            getContext().startActivity(mediaLinkIntent);
                        }
                    }
                }
            });
        }

        // Overlays from an earlier update are removed first, so repeated updates never stack them
        // in the container.
        if (_fixedImage != null) {
            _container.removeView(_fixedImage);
            _fixedImage = null;
        }
        if (_fixedText != null) {
            _container.removeView(_fixedText);
            _fixedText = null;
        }
        CoverManager instance = CoverManager.getInstance(getContext());
        if (_cellViewItem.getMediaType() == FeaturedItemInfo.FeaturedItemMediaType.parallax) {

            List<String> fixedIds = _cellViewItem.getData().getParallaxedElementIdsList();
            String fixedHtml = _cellViewItem.getData().getParallaxedElementHtml();
            // The fixed image is requested at the full view size from the parallaxed element ids,
            // with no scale type set, unlike the background.
            if (fixedIds != null && !fixedIds.isEmpty()) {

                CoverURL url = instance.getUrlProvider().setSize(new Point(_viewSize.x, _viewSize.y)).setIds(fixedIds).getCoverURL();

                _fixedImage = new CacheSimpleDraweeView(getContext());
                GenericDraweeHierarchy hierarchy = _fixedImage.getHierarchy();
                hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
                _fixedImage.setImageUrl(url.getCachedURL(), url.getRequestedURL());
                // Hidden so the overlay does not appear before the background it sits on.
                _fixedImage.setVisibility(View.INVISIBLE);
                _container.addView(_fixedImage);
            }
            if (fixedHtml != null && !fixedHtml.isEmpty()) {

                _fixedText = new TextView(getContext());
                RelativeLayout.LayoutParams fixedTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                _fixedText.setLayoutParams(fixedTextLayoutParams);
                _fixedText.setGravity(Gravity.CENTER);
                // The HTML markup is rendered as styled text, centred in the cell.
                _fixedText.setText(Html.fromHtml(fixedHtml));
                _fixedText.setVisibility(View.INVISIBLE);
                _container.addView(_fixedText);
            }


            List<String> backgroundImageIds = _cellViewItem.getData().getBackgroundImageIds();
            // Background ids win when present; if the list is null or empty, for example [], the
            // media image ids are used instead.
            List<String> imageIds = ((backgroundImageIds != null) && !backgroundImageIds.isEmpty()) ?
                    backgroundImageIds
                    : _cellViewItem.getData().getMediaImageIds();

            CoverURL url = instance.getUrlProvider().setSize(_viewSize).setIds(imageIds).setScaleType(Kyashu.ScaleType.FILL).getCoverURL();

            // The parallaxed elements are shown once the background image is loaded
            BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
                // Intermediate images and failures leave the overlays hidden; only a final image
                // with info reveals them.
                @Override
                public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {}

                @Override
                public void onFailure(String id, Throwable throwable) {}

                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                    if (imageInfo != null) {
                        if(_fixedImage != null) {
                            _fixedImage.setVisibility(View.VISIBLE);
                        }
                        if(_fixedText != null) {
                            _fixedText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };

            // The listener is attached before the URL is set so it hears this load's callbacks.
            _coverView.setControllerListener(controllerListener);

            _coverView.setImageUrl(url.getCachedURL(), url.getRequestedURL());

        } else if (_cellViewItem.getMediaType() == FeaturedItemInfo.FeaturedItemMediaType.none) {
            // Media type none loads only the cover, using the provider's cache and full image URLs
            // rather than a CoverURL; any other media type leaves the cover unchanged.
            CoverManager.UrlProvider urlProvider = instance.getUrlProvider().setSize(_viewSize).setIds(_cellViewItem.getData().getMediaImageIds()).setScaleType(Kyashu.ScaleType.FILL);
            String cachedURL = urlProvider.getCacheImageURL();
            String imageURL = urlProvider.getImageURL(true);
            _coverView.setImageUrl(cachedURL, imageURL);
        }
    }

    @Override
    public void cellViewUpdatedTemp(CellViewItem<ImageCellViewModel> cellViewItem) {
        // Temporary updates are handled exactly like full ones.
        cellViewUpdated(cellViewItem);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures first so the layout's own children get their sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The raw spec is compared, not its size: an EXACTLY spec is positive, an AT_MOST spec has
        // its sign bit set and is negative, and UNSPECIFIED with size 0 is zero.
        if(_needToUpdate &&  _cellViewItem != null && widthMeasureSpec > 0) {
            // An EXACTLY 1080 by EXACTLY 600 measure gives (1080,600), which then passes the size
            // check in cellViewUpdated.
            _viewSize = new Point(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            // Cleared before the replay so later measure passes do not reload the same item.
            _needToUpdate = false;
            cellViewUpdated(_cellViewItem);
        }
    }
}
