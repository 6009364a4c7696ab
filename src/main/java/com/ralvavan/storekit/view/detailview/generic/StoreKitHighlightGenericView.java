/*
 * Full-width banner row that shows a background image for a HighlightViewDTO. The image is loaded
 * once the view has a measured size, and the view is sized from the DTO's height. onFinishInflate
 * must run first: it finds the drawee and sets its gradient and placeholder. updateModel then
 * stores the DTO, sets the row height and names the shared-element transition. Every measure pass
 * with a positive size calls updateUI. updateUI loads an image only once both the DTO and the
 * drawee exist, trying a cached URL first and then the full URL.
 */
package com.ralvavan.storekit.view.detailview.generic;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.kioskwidgets.utils.TransitionUtils;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.GradientOverlayDraweeView;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.data.highlightDTO.HighlightViewDTO;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.drawable.ScaleTypeDrawable;

import java.util.List;

public class StoreKitHighlightGenericView extends FrameLayout implements StoreKitGenericItemInterface<HighlightViewDTO> {

    protected GradientOverlayDraweeView _highlightDraweeView;
    protected HighlightViewDTO _dto;

    public StoreKitHighlightGenericView(Context context) {
        super(context);
    }

    public StoreKitHighlightGenericView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreKitHighlightGenericView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Uses the back image ids and falls back to the front ids only when the back list is empty.
     * This requires _dto to be set.
     */
    protected List<String> getBackgroundImageIdList() {
        return _dto.getBackImageIdsList().isEmpty() ? _dto.getFrontImageIdsList() : _dto.getBackImageIdsList();
    }

    protected String getBackgroundImageURL(int width, int height, List<String> tempBackImageIdLis) {
        // Requests an image cut to exactly the measured width and height with FILL scaling, so
        // each new measured size asks for a new URL.
        return CoverManager.getInstance(getContext()).getUrlProvider().setSize(new Point(width, height)).setIds(tempBackImageIdLis).setScaleType(Kyashu.ScaleType.FILL).getImageURL(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In layout previews the method stops here, so the drawee, the gradient and the
        // placeholder are all left unset.
        if(isInEditMode()) {
            return;
        }

        _highlightDraweeView = (GradientOverlayDraweeView) findViewById(R.id.sk_highlight_gradient_background);

        int backgroundColorInt = getContext().getResources().getColor(R.color.app_solid_background);
        // The gradient stops at 0, 55% and 100% of the drawee, each stop using the app background
        // colour with a different alpha.
        _highlightDraweeView.setGradientColors(
                new int[]{
                        backgroundColorInt,
                        AQColorUtils.setColorAlpha(backgroundColorInt, (byte) -26),
                        AQColorUtils.setColorAlpha(backgroundColorInt, (byte) -106)
                },
                new float[]{
                        0.f, 0.55f, 1.f
                }
        );

        _highlightDraweeView.setOverlayAlpha(0);
        _highlightDraweeView.getHierarchy()
                .setPlaceholderImage(new ScaleTypeDrawable(StoreKitApplication.getInstance().getBannerPlaceHolderView(getContext()), ScalingUtils.ScaleType.CENTER_CROP));

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measurement can run before a size is known; a zero width or height would make an image
        // request for an empty size.
        if(getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            updateUI(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    protected String searchInURLCache(List<String> tempBackImageIdLis) {
        return searchInURLCache(tempBackImageIdLis, 0, 0);
    }

    /**
     * Returns the first id in list order that has a cached URL, or null if none does. The
     * one-argument overload asks for size 0 by 0.
     */
    protected String searchInURLCache(List<String> tempBackImageIdList, int width, int height) {
        // Search in cache
        for (String imageId : tempBackImageIdList) {
            String cacheUrl = CoverManager.getInstance(getContext()).getUrlProvider().setId(imageId).setSize(new Point(width, height)).getCacheImageURL();
            if(cacheUrl != null) {
                return cacheUrl;
            }
        }
        return null;
    }

    /**
     * Relies on _highlightDraweeView from onFinishInflate. The postponed activity transition
     * starts once the drawee is available.
     */
    public void setupTransitions(String transitionName){
        _highlightDraweeView.setTransitionName(transitionName);
        TransitionUtils.startPostponedTransitionOnViewAvailable(_highlightDraweeView);
    }

    @Override
    public void updateModel(HighlightViewDTO model) {
        // A null model keeps the previous DTO, height and transition name.
        if(model != null) {
            _dto = model;

            // Changes the existing layout params in place, so the view must already have params
            // from its parent. A height of zero or less falls back to the banner dimension
            // resource.
            getLayoutParams().height = _dto.getHeight() > 0 ? _dto.getHeight() : getResources().getDimensionPixelOffset(R.dimen.storekit_detailview_title_banner_height);
            
            setupTransitions(model.getId());
        }
    }

    protected void updateUI(int width, int height) {
        if(_dto != null && _highlightDraweeView != null) {
            List<String> tempBackImageIdList = getBackgroundImageIdList();
            if(tempBackImageIdList != null && !tempBackImageIdList.isEmpty()) {
                String cacheImageURL = searchInURLCache(tempBackImageIdList);
                String imageURL = getBackgroundImageURL(width, height, tempBackImageIdList);
                // The cached URL, which may be null, is passed first so a stored image can show
                // while the sized image loads.
                _highlightDraweeView.setImageUrl(cacheImageURL, imageURL);
            }
        }
    }
}
