/*
 * Shows one title cover image through a Fresco drawee, at a fixed pixel height and a width that
 * keeps the image's aspect ratio. initialize inflates the layout, sets a center-cropped
 * placeholder, registers the controller listener, reads the target height and marks the width
 * unknown with 0. updateModel stores the cover string and requests a URL sized (0, height). When
 * the final image arrives, the listener resizes the drawee to the image ratio, and on the first
 * such result stores that width and requests the image again at the real size. _targetWidth is the
 * state shared between the listener and updateImage.
 */
package com.ralvavan.storekit.view.detailview.subscription.item;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.kioskwidgets.model.utils.CoverParams;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * View displaying a single subscription title cover
 */
public class SubscriptionCoverView extends FrameLayout implements StoreKitGenericItemInterface<String>
{
    /**
     * Found in initialize by its layout id, and sized by the controller listener.
     */
    private CacheSimpleDraweeView _coverAsyncImageView;

    /**
     * The title cover model
     */
    private String _model;

    /**
     * The target height for the cover
     */
    private int _targetHeight;

    /**
     * The target width for the cover
     */
    private int _targetWidth;



    /***************************************
     * ControllerListener
     ***************************************/
    private ControllerListener<ImageInfo> _imageController = new BaseControllerListener<ImageInfo>()
    {
        // Failures are ignored: the placeholder stays and the layout size is not changed.
        @Override
        public void onFailure(String id, Throwable throwable)
        {
        }

        @Override
        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim)
        {
            // A null imageInfo leaves the drawee's size unchanged.
            if (imageInfo != null) {
                // keep the image ratio for the fixed target height
                int width = (int) (((float) imageInfo.getWidth() / (float) imageInfo.getHeight()) * _targetHeight);
                // Width follows the image ratio at the fixed height, e.g. a 300x400 image with a
                // 200 px target height gives (300/400)*200 = 150, so params are 150x200.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, _targetHeight);
                _coverAsyncImageView.setLayoutParams(layoutParams);

                // Only the first final image, while the width is still 0, triggers a second
                // request at the computed size. Later results only resize, which keeps the reload
                // from repeating. The stored width is never reset, so a later updateModel with a
                // different cover requests it at the width derived from the earlier image.
                if (_targetWidth == 0) {
                    _targetWidth = width;
                    updateImage();
                }
            }
        }

        // Intermediate images are ignored, so sizing happens only on the final image.
        @Override
        public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo)
        {
        }
    };


    /***************************************
     * Constructor
     ***************************************/
    public SubscriptionCoverView(Context context)
    {
        super(context);
        // All constructors run initialize, so the drawee and target height exist before
        // updateModel.
        initialize();

    }

    public SubscriptionCoverView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public SubscriptionCoverView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @TargetApi(21)
    public SubscriptionCoverView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }



    /***************************************
     * Init
     ***************************************/
    private void initialize() {
        // Attaching to this FrameLayout makes the returned view this view, which is then searched
        // for the drawee.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.subscription_cover_view, this, true);
        // The cast requires the layout's view with this id to be a CacheSimpleDraweeView.
        _coverAsyncImageView = (CacheSimpleDraweeView) view.findViewById(R.id.subscription_title_async_cover);
        GenericDraweeHierarchy hierarchy = _coverAsyncImageView.getHierarchy();
        // The placeholder comes from the application's item placeholder, center-cropped, and shows
        // until a cover loads.
        hierarchy.setPlaceholderImage(new ScaleTypeDrawable(StoreKitApplication.getInstance().getItemPlaceHolderView(), ScalingUtils.ScaleType.CENTER_CROP));
        // The listener is registered before any URL is set, so the first final image always
        // reaches onFinalImageSet.
        _coverAsyncImageView.setControllerListener(_imageController);
        // Height in pixels from a dimension resource, the same for every cover.
        _targetHeight = getResources().getDimensionPixelSize(R.dimen.subscription_title_cover_height);
        // Zero marks the width as not yet known from an image.
        _targetWidth = 0;
    }


    /**
     * Builds a CoverURL from the current model and target size. The first call for a view passes
     * width 0, and later calls pass the stored width.
     */
    private void updateImage()
    {
        // load the cover
        CoverURL coverURL = CoverManager.getInstance(getContext()).getUrlProvider().setCoverParams(new CoverParams(_model)).setSize(new Point(_targetWidth, _targetHeight)).getCoverURL();
        // Passes both the cached and the requested URL from the provider to the drawee.
        _coverAsyncImageView.setImageUrl(coverURL.getCachedURL(), coverURL.getRequestedURL());

    }


    /***************************************
     * StoreKitGenericItemInterface
     ***************************************/
    @Override
    public void updateModel(String model)
    {
        // Null or empty strings are ignored, and the current cover stays.
        if (!TextUtils.isEmpty(model))
        {
            _model = model;
            updateImage();
        }
    }
}
