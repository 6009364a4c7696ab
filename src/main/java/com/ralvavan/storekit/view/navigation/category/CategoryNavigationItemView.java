/*
 * A category row that shows the category name, a control that appears only when the category has
 * subcategories, and an optional image background. After inflation it finds its child views, tints
 * the control and inserts a gradient-overlay image view as its lowest child. updateModel binds a
 * category and resets the loaded flag. The picture is then requested in onMeasure, once per bound
 * category, using the measured size, and only while background images are enabled. Because
 * updateModel sets the background view's visibility from the flag, setEnableBackgroundImage must
 * be called before updateModel for the visibility to match.
 */
package com.ralvavan.storekit.view.navigation.category;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.GradientOverlayDraweeView;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.kiosk.R;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;

public class CategoryNavigationItemView extends FrameLayout {

    protected ImageButton _goToSubcategoriesControl;
    protected TextView _titleView;
    protected GradientOverlayDraweeView _backgroundDraweeView;

    protected Category _category;
    /**
     * Set when a picture request is made and cleared by updateModel, so each bound category
     * triggers one request even though onMeasure runs many times.
     */
    protected boolean _isPictureLoaded;

    /**
     * Off by default: no background image is shown or requested unless a caller enables it.
     */
    protected boolean _enableBackgroundImage = false;

    public CategoryNavigationItemView(Context context) {
        super(context);
    }

    public CategoryNavigationItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryNavigationItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CategoryNavigationItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initBackgroundView() {
        _backgroundDraweeView = new GradientOverlayDraweeView(getContext());
        int color = getContext().getResources().getColor(R.color.app_solid_background);
        // The three colour stops at positions 0, 0.55 and 1 pair with the solid background colour
        // at full strength followed by two copies with alpha arguments 230 and 150.
        _backgroundDraweeView.setGradientColors(new int[]{color, AQColorUtils.setColorAlpha(color, (byte)230), AQColorUtils.setColorAlpha(color, (byte)150)},
                new float[]{0, 0.55f , 1});
        _backgroundDraweeView.setOnBorders(12);
        _backgroundDraweeView.setBorderColor(getResources().getColor(R.color.app_solid_primary_dark_color));
        _backgroundDraweeView.setRelativeBorders(false);
        GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(getResources());
        // A 300 ms fade, and CENTER_CROP scaling fills the row without distortion by cropping the
        // overflow.
        _backgroundDraweeView.setHierarchy(hierarchyBuilder
                .setFadeDuration(300)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .build());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _backgroundDraweeView.setLayoutParams(layoutParams);
        // The row itself is made transparent so the drawee at child index 0 is what shows behind
        // the title.
        setBackgroundColor(Color.TRANSPARENT);
    }


    private void loadPicture(int width, int height) {
        // Non-positive measured sizes are replaced by MATCH_PARENT before the request size is
        // built. For example, a width of 0 becomes -1 in the Point.
        if (height <= 0)
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (width <= 0)
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        Point size = new Point(width, height);
        // Without header image ids, null URLs are passed instead of an image request.
        if (hasHeaderImage()) {
            CoverURL imageURLs = CoverManager.getInstance(getContext())
                    .getUrlProvider()
                    .setIds(_category.getHeaderImagesIds())
                    .setSize(size)
                    .setScaleType(Kyashu.ScaleType.FILL)
                    .getCoverURL();
            _backgroundDraweeView.setImageUrl(imageURLs.getCachedURL(), imageURLs.getRequestedURL());
        } else {
            _backgroundDraweeView.setImageUrl(null, null);
        }
    }

    public CacheSimpleDraweeView getBackgroundDraweeView() {
        return _backgroundDraweeView;
    }

    public Category getCategory() {
        return _category;
    }

    public boolean hasHeaderImage() {
        // True only for a bound category with at least one header image id. getHeaderImagesIds
        // must not return null.
        return _category != null && !_category.getHeaderImagesIds().isEmpty();
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _goToSubcategoriesControl = (ImageButton) findViewById(R.id.category_navigation_item_control);
        _titleView = (TextView) findViewById(R.id.category_navigation_item_text);
        _goToSubcategoriesControl.getDrawable().setColorFilter(getResources().getColor(R.color.app_solid_primary_dark_color), PorterDuff.Mode.SRC_ATOP);
        initBackgroundView();
        // Index 0 puts the background beneath the inflated title and control, so they draw on top
        // of it.
        addView(_backgroundDraweeView, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The size is read only after super.onMeasure has set the measured dimensions. The flag is
        // set before loading so later measure passes skip the request.
        if (_category != null && !_isPictureLoaded && _enableBackgroundImage) {
            _isPictureLoaded = true;
            loadPicture(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Set whether the background image is loaded or not.
     *
     * @param enable true to show the background image<br/>false to hide the background image.
     */
    public void setEnableBackgroundImage(boolean enable) {
        _enableBackgroundImage = enable;
    }



    /**
     * Method to create the transition of a custom view.
     * Called when updateModel is called
     */
    public void setupTransitions(String categoryID) {

    }

    public void updateModel(Category category) {
        _category = category;
        // Reset so that the next measure pass loads the picture for the newly bound category.
        _isPictureLoaded = false;

        // category must be non-null, because getName is called on it directly.
        _titleView.setText(category.getName());

        // With zero subcategories the control is GONE, so it takes no layout space.
        _goToSubcategoriesControl.setVisibility(_category.getSubcategoriesCount() == 0 ? GONE : VISIBLE);

        // The background view's visibility follows the flag as it is at bind time, and a later
        // setEnableBackgroundImage call does not change it.
        _backgroundDraweeView.setVisibility(_enableBackgroundImage ? VISIBLE : GONE);

        // set the possible transition
        setupTransitions(category.getId());

    }

}
