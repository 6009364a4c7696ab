/*
 * Displays a store banner in the element list: a main image that can scroll with a parallax
 * effect, plus an optional fixed image and fixed HTML text drawn over it. buildUI inflates the
 * layout and creates the overlays, and updateModel stores the element and arms _needToUpdate. The
 * next onMeasure with a positive width records that width and calls displayBannerImages, which
 * builds CoverManager URLs sized to it. Once the main image is set, its real height drives the
 * parallax focus point computed in animateItemInRecyclerView. A tap is tracked and then leads to a
 * subscription screen, a detail screen or a deep link.
 */
package com.ralvavan.storekit.view.bannerview.generic;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.kioskwidgets.view.fresco.FrescoParallax;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;
import com.ralvavan.framework.utils.deeplink.OnDeepLinkHandledListener;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.entity.enums.StoreElementType;
import com.ralvavan.storekit.entity.interfaces.StoreElementBannerInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.tracking.SKTrackingImpl;
import com.ralvavan.storekit.util.tracking.AnalyticsLabelService;
import com.ralvavan.storekit.view.AbsStoreElementView;
import com.ralvavan.storekit.view.detailview.subscription.utils.SubscriptionViewUtil;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.List;

/**
 * View who display the banner
 * 
 * @param <T> type of StoreElementBanner
 */
public class BaseBannerView<T extends StoreElementBannerInterface> extends AbsStoreElementView<T> implements
        View.OnClickListener {

    /**
     * Parallax banners request a main image this much taller than the element so it can shift
     * inside the view; for an element 300 high the request is Math.round(300 * 1.6) = 480.
     */
    protected static final float HEIGHT_COEFF_FOR_PARALLAX = 1.6f;

    // Image that scroll at a different speed than the image in background
    protected CacheSimpleDraweeView _parallaxedImageDraweeView;
    /**
     * Fixed overlay image, shown only for parallax banners that have parallax element ids.
     */
    protected CacheSimpleDraweeView _simpleDraweeViewFixedImage;
    /**
     * Centered overlay text built from HTML, shown only for parallax banners with non-empty
     * parallax HTML.
     */
    protected TextView _textViewFixedText;
    protected Animator[] _bannerAnimators;

    /**
     * Measured width of the element, used to request the images
     */
    protected int _storeElementWidth;

    /**
     * Image height fed to the parallax focus calculation: the element's height after updateModel,
     * replaced by the decoded image's height once the main image is set.
     */
    protected float _realImageHeight;

    /**
     * Used to know if the view needs to be updated (see method
     * {@link #onMeasure(int, int)})
     */
    protected boolean _needToUpdate;

    public BaseBannerView(Context context) {
        super(context);
        _needToUpdate = true;
    }

    @Override
    public void animateItemInRecyclerView(int parentHeight, int top, int bottom) {
        // Only parallax banners move. A view with no parent is skipped because it is not laid out
        // in the list. The focus point comes from the view's own top, its height, the parent
        // height and the real image height.
        if (_storeElement != null && _storeElement.hasParallax()) {
            if (getParent() == null) {
                return;
            }

            int height = getHeight();
            int screenHeight = parentHeight;

            _parallaxedImageDraweeView.getHierarchy().setActualImageFocusPoint(
                    FrescoParallax.calculateNewFocusPoint(height, screenHeight, getTop(), _realImageHeight));

        }
    }

    @Override
    public void animateItemInRecyclerView(int parentHeight, int top, int bottom, float animatedViewTop) {
        // Same as the overload above, but with a caller-supplied top so the focus can follow a
        // view whose drawn position is being animated.
        if (_storeElement != null && _storeElement.hasParallax()) {
            if (getParent() == null) {
                return;
            }

            int height = getHeight();
            int screenHeight = parentHeight;

            _parallaxedImageDraweeView.getHierarchy().setActualImageFocusPoint(
                    FrescoParallax.calculateNewFocusPoint(height, screenHeight, animatedViewTop, _realImageHeight));

        }
    }

    @Override
    protected void buildUI() {
        super.buildUI();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view, so the layout's children become direct children and
        // findViewById below can find the main image.
        inflater.inflate(R.layout.base_category_banner_layout, this);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        _parallaxedImageDraweeView = (CacheSimpleDraweeView) findViewById(R.id.base_category_banner);
        GenericDraweeHierarchy hierarchy = _parallaxedImageDraweeView.getHierarchy();
        // The application's placeholder, fit-centered, is shown until the main image arrives.
        hierarchy.setPlaceholderImage(new ScaleTypeDrawable(StoreKitApplication.getInstance()
                .getBannerPlaceHolderView(getContext()), ScalingUtils.ScaleType.FIT_CENTER));
        _parallaxedImageDraweeView.setVisibility(View.VISIBLE);

        // Both overlays are added after the inflated layout, so they are drawn over it, and they
        // start hidden until a model asks for them.
        _simpleDraweeViewFixedImage = new CacheSimpleDraweeView(getContext());
        hierarchy = _simpleDraweeViewFixedImage.getHierarchy();
        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        _simpleDraweeViewFixedImage.setVisibility(View.GONE);
        addView(_simpleDraweeViewFixedImage);

        _textViewFixedText = new TextView(getContext());
        RelativeLayout.LayoutParams elParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        _textViewFixedText.setLayoutParams(elParams);
        _textViewFixedText.setGravity(Gravity.CENTER);
        _textViewFixedText.setVisibility(View.GONE);
        addView(_textViewFixedText);

        setOnClickListener(this);
    }

    protected void displayBannerImages() {

        CoverManager coverManager = CoverManager.getInstance(getContext());
        Kyashu.ScaleType scaleType = Kyashu.ScaleType.FILL;
        // Defaults to FILL and lets getScaleType, which subclasses can override, choose another by
        // name.
        if (getScaleType() != null) {
            scaleType = Kyashu.ScaleType.parse(getScaleType().getScaleTypeName());
        }
        CoverURL coverURL;
        List<String> parallaxElementIdList = _storeElement.getParallaxElementIdList();
        // The fixed image is requested at the element's own height, not the enlarged one, using
        // the parallax element ids.
        if (_storeElement != null && _storeElement.hasParallax() && parallaxElementIdList != null
                && !parallaxElementIdList.isEmpty()) {
            _simpleDraweeViewFixedImage.setVisibility(View.VISIBLE);
            coverURL = coverManager.getUrlProvider()
                    .setSize(new Point(_storeElementWidth, _storeElement.getHeight()))
                    .setIds(parallaxElementIdList)
                    .setScaleType(scaleType)
                    .getCoverURL();


            _simpleDraweeViewFixedImage.setImageUrl(coverURL.getCachedURL(), coverURL.getRequestedURL());
        } else {
            _simpleDraweeViewFixedImage.setVisibility(View.GONE);
        }

        _parallaxedImageDraweeView.setVisibility(View.VISIBLE);
        // if element has parallax, we display bigger image
        int height;
        if (_storeElement.hasParallax()) {
            height = Math.round(_storeElement.getHeight() * HEIGHT_COEFF_FOR_PARALLAX);
        } else {
            height = _storeElement.getHeight();
        }
        // The main image is requested as JPG at the measured width and the height chosen above.
        coverURL = coverManager.getUrlProvider()
                .setSize(new Point(_storeElementWidth,
                        height))
                .setIds(_storeElement.getImageIdList())
                .setScaleType(scaleType)
                .setFormat(Kyashu.Format.JPG)
                .getCoverURL();

        // Re-adds the main image if it has been detached from this view.
        if (_parallaxedImageDraweeView.getParent() == null) {
            addView(_parallaxedImageDraweeView);
        }

        // Final copy so the listener below can read the requested height.
        final int imageHeight = height;
        _parallaxedImageDraweeView.setControllerListener(new BaseControllerListener<ImageInfo>() {


            @Override
            public void onFinalImageSet(
                    String id,
                    @Nullable ImageInfo imageInfo,
                    @Nullable Animatable anim) {
                if (imageInfo != null) {
                    _realImageHeight = imageInfo.getHeight();
                    /**
                     * For each parallax banner , there is a set aspect ratio,
                     * so the downloaded image will be centered
                     */
                    if (_storeElement.hasParallax() && imageHeight != 0) {
                        // Fixes the view's aspect ratio to the requested size, for example 1080 /
                        // 480 = 2.25. It then recomputes the focus at once, so the new image
                        // starts in its scrolled position instead of waiting for the next scroll.
                        _parallaxedImageDraweeView.setAspectRatio(_storeElementWidth / (float) imageHeight);
                        if (getParent() != null) {
                            animateItemInRecyclerView(((View) getParent()).getHeight(), 0, 0);
                        }
                    }
                }
            }

            @Override
            public void onFailure(String id, Throwable throwable) {

            }

            @Override
            public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {

            }
        });
        _parallaxedImageDraweeView.setImageUrl(coverURL.getCachedURL(), coverURL.getRequestedURL());
    }

    /**
     * Banner scale type used to request the images
     */
    public ScaleType getScaleType() {
        // FILL here; subclasses can override this to request images with FIT.
        return ScaleType.FILL;
    }

    @Override
    public int getType() {
        // Type code of the element's type; the element must already be set.
        return _storeElement.getType().getTypeCode();
    }

    @Override
    public boolean isElementHorizontallyScrollable() {
        return false;
    }

    @Override
    public void onClick(View v) {

        String dpRef = _storeElement.getReference();

        // Taps do nothing when the element has neither a reference nor a non-empty references
        // list.
        if (_storeElement == null || (TextUtils.isEmpty(dpRef) && (_storeElement.getReferences() == null || _storeElement
                .getReferences().isEmpty()))) {
            return;
        }

        trackOnClickEvent(_storeElement);

        // A reference without a scheme, such as a plain id like 1234, is handled inside the store;
        // one with a scheme goes to the application's deep link handler.
        Uri parsedURI = dpRef == null ? null : Uri.parse(dpRef);
        String scheme = parsedURI == null ? null : parsedURI.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            // Subscription banners pass their references list as the SKUs to show; other types
            // open the detail screen.
            if (_storeElement.getType() == StoreElementType.SUBSCRIPTION) {
                SubscriptionViewUtil.getInstance().displaySubscription(getContext(), _storeElement.getReferences(), SKTrackingImpl.SKStoreEvent.SKTrackingFromViewType.se_subscription.name());
            } else {
                startDetailActivity();
            }
        } else {

            // Casts the view's context, so a banner with a scheme reference must sit in an
            // AppCompatActivity. The handler's intent is started only when it is non-null.
            StoreKitApplication.getInstance().getDeepLinkHandler().handleDeepLink((AppCompatActivity) getContext(), parsedURI, new OnDeepLinkHandledListener() {
                @Override
                public void onDeepLinkHandled(@Nullable Intent intent) {
                    if (intent != null) {
                        getContext().startActivity(intent);
                    }
                }
            }, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the size from widthMeasureSpec is used. It is stored on every measure, so image
        // requests use the latest width.
        int heightSize = MeasureSpec.getSize(widthMeasureSpec);
        _storeElementWidth = heightSize;

        // Images are requested once per model: the flag is cleared here and set again by
        // updateModel. Nothing is requested until both a model and a positive width exist.
        if (_needToUpdate && _storeElement != null && heightSize > 0) {
            /**
             * After receiving the widthMeasureSpec, we can display the images
             * with a specific size.
             */
            _needToUpdate = false;
            displayBannerImages();
        }
    }

    public void trackOnClickEvent(final StoreElementInterface storeElement) {
        if (storeElement != null) {

            // The event is sent from the label callback, with the retrieved label as its reference
            // plus the element and its store model.
            getLabel(storeElement, new AnalyticsLabelService.ILabelRetriever() {

                @Override
                public void onLabelRetrieved(String label) {
                    ISKTracking skTracking = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
                    skTracking.onTrackEvent(skTracking.createSMStoreElementEvent().setReference(label).setElementRef(storeElement).setStoreModelRef(storeElement.getStoreModel()).setType(
                            0));
                }
            });
        }
    }

    @Override
    public void updateModel(T storeElement) {
        super.updateModel(storeElement);

        _needToUpdate = true;
        // Resets to the element height so parallax has a value until the new image reports its
        // real height.
        _realImageHeight = _storeElement.getHeight();

        String parallaxElementHtml = _storeElement.getParallaxElementHtml();
        // The HTML overlay is shown only for parallax banners with non-empty HTML. Otherwise it is
        // hidden so a recycled view does not keep old text.
        if (_storeElement.hasParallax() && !TextUtils.isEmpty(parallaxElementHtml)) {
            _textViewFixedText.setVisibility(View.VISIBLE);
            _textViewFixedText.setText(Html.fromHtml(parallaxElementHtml));
        } else {
            _textViewFixedText.setVisibility(View.GONE);
        }

    }
}
