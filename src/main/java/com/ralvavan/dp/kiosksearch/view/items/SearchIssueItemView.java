/*
 * Binds one issue-type search result into a RelativeLayout row. onFinishInflate looks up the three
 * text lines, the results label and the image view. updateModel fills the text from a
 * SearchIssueItem, and onMeasure requests the cover image once the image view has a measured size.
 * The cover URL is built from the model's cover id list and the measured pixel size, so the model
 * must be set before a measure pass reaches updateImage.
 */
package com.ralvavan.dp.kiosksearch.view.items;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.kiosksearch.view.adapter.delegate.items.SearchIssueItem;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverParams;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.kiosk.R;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;

public class SearchIssueItemView extends RelativeLayout {

    /**
     * Set by updateModel and read by updateImage, so it must be non-null before any measure pass
     * in which the image view has a positive width.
     */
    private SearchIssueItem _model;
    private TextView _line1;
    private TextView _line2;
    private TextView _line3;
    private TextView _result;
    private CacheSimpleDraweeView _drawee;

    public SearchIssueItemView(Context context) {
        super(context);
    }

    public SearchIssueItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchIssueItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds a cover URL from the model's cover ids and the measured width and height in pixels,
     * then hands both the cached URL and the requested URL of that result to the image view.
     */
    private void updateImage(int width, int height) {
        final CoverURL coverURL = CoverManager.getInstance(getContext()).getUrlProvider()
                .setCoverParams(new CoverParams(_model.getCoverIdList()))
                .setSize(new Point(width, height))
                .getCoverURL();
        _drawee.setImageUrl(coverURL.getCachedURL(), coverURL.getRequestedURL());
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        _line1 = (TextView) findViewById(R.id.search_item_line_1);
        _line2 = (TextView) findViewById(R.id.search_item_line_2);
        _line3 = (TextView) findViewById(R.id.search_item_line_3);

        _result = (TextView) findViewById(R.id.search_item_results);
        // The label's text size goes to AQColorUtils together with white, black and the app
        // primary color to pick the label color. That color is computed once here, and updateModel
        // never changes it.
        float size = _result.getTextSize();
        int color = Color.WHITE;
        int darkColor = Color.BLACK;
        int result = AQColorUtils.getForegroundTextColor(color, darkColor, ContextCompat.getColor(getContext(), R.color.app_solid_primary_color), (int)size);
        _result.setTextColor(result);

        // In the layout editor the image view is neither looked up nor given a placeholder.
        // onMeasure returns early in edit mode, so the unset field is not touched there.
        if(!isInEditMode()) {
            _drawee = (CacheSimpleDraweeView) findViewById(R.id.search_item_image);
            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_search_placeholder, getContext().getTheme());
            ScaleTypeDrawable placeHolder = null;
            // VectorDrawableCompat.create can return null, in which case a null placeholder is set
            // on the hierarchy.
            if (vectorDrawableCompat != null) {
                placeHolder = new ScaleTypeDrawable(vectorDrawableCompat, ScalingUtils.ScaleType.FIT_CENTER);
            }
            _drawee.getHierarchy().setPlaceholderImage(placeHolder);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(isInEditMode()){
            return;
        }

        // There is no once-per-model flag here, so each measure pass with a positive image width
        // requests the image again. A zero width, as before the first layout, skips the request.
        if (_drawee.getMeasuredWidth() > 0) {
            updateImage(_drawee.getMeasuredWidth(), _drawee.getMeasuredHeight());
        }
    }
    
    public void updateModel(SearchIssueItem model) {
        _model = model;

        // The page count label is shown only when the model has a non-empty reader id. INVISIBLE
        // rather than GONE keeps its space in the layout, so the text lines do not shift.
        if (!TextUtils.isEmpty(model.getReaderId())){
            _result.setVisibility(VISIBLE);
            _result.setText(getResources().getQuantityString(R.plurals.search_pages, _model.getPageCount(), _model.getPageCount()));
        } else {
            _result.setVisibility(INVISIBLE);
        }

        // The publication date is multiplied by 1000L to get milliseconds in long arithmetic,
        // because setLines passes it on to new Date, which takes milliseconds.
        SearchViewUtils.setLines(_model.getName(), _model.getTitleName(), _model.getPublicationDate() * 1000L, _line1, _line2, _line3);
    }
}
