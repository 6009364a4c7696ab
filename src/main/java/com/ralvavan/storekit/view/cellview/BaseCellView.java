/*
 * Lays out a store card whose cover image keeps the aspect ratio of its bound DTO, with a title
 * row and a subtitle row stacked under the cover. updateModel stores the DTO and copies any fixed
 * size from it onto the card, the container and the cover. onMeasure then turns the DTO ratio into
 * an image size when the card's width or height is WRAP_CONTENT, measures again with exact specs,
 * and passes the image size to the subclass's updateImage. Subclasses set up text through
 * initTextViewProperties and pick the image URL in updateImage.
 */
package com.ralvavan.storekit.view.cellview;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.data.cellviewDTO.CellViewDTO;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;

public abstract class BaseCellView<T extends CellViewDTO> extends CardView implements StoreKitGenericItemInterface<T> {

    /**
     * Bound model. onMeasure reads its ratio outside the layout editor, so updateModel must run
     * before the first such measure that has a non-zero size.
     */
    protected T _dto;

    protected CacheSimpleDraweeView _coverAsyncImageView;
    protected TextView _titleTextView;
    protected TextView _subtitleTextView;

    protected View _relativeLayout;

    protected boolean _needUpdate;
    protected boolean _subtitleHidden;

    public BaseCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Height kept for the text under the cover: the title dimension plus the subtitle dimension,
     * in pixels.
     */
    public static int getTextViewTotalHeight(Context context){
        return context.getResources().getDimensionPixelOffset(R.dimen.cellview_title_height)
                +context.getResources().getDimensionPixelOffset(R.dimen.cellview_subtitle_height);
    }
    
    protected boolean checkImageDimension(int width, int height){
        // True when at least one side is a usable size, meaning positive and not
        // Integer.MAX_VALUE. For example (300, 0) passes, while (0, 0) and (Integer.MAX_VALUE, 0)
        // do not.
        return (width > 0 && width != Integer.MAX_VALUE) || (height > 0 && height != Integer.MAX_VALUE);
    }

    /**
     * Hook for subclasses, called once from onFinishInflate outside edit mode, after the child
     * views have been found.
     */
    protected void initTextViewProperties() {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The children are looked up before the edit-mode return so onMeasure still has them in
        // the layout editor.
        _titleTextView = (TextView) findViewById(R.id.item_cell_view_tv);
        _subtitleTextView = (TextView) findViewById(R.id.item_subtitle_cell_view_tv);
        _coverAsyncImageView = (CacheSimpleDraweeView) findViewById(R.id.item_cell_view_asyncimage);
        _relativeLayout = findViewById(R.id.item_cell_view_container);

        if (isInEditMode()) {
            return;
        }

        initTextViewProperties();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        int width = getMeasuredWidth() - horizontalPadding;
        int height = getMeasuredHeight() - verticalPadding;

        // All ratio work is skipped when both inner sizes are zero or less.
        if (width > 0 || height > 0) {
            float ratio = 0;
            if (!isInEditMode() ) {
                ratio = _dto.getRatio();
            } else {
                // The layout editor has no DTO, so a fixed ratio of 0.7 is used there.
                ratio = 0.7f;
            }

            int newwidth = width;
            int newheight = 0;

            // Resizing happens only with a positive ratio and a WRAP_CONTENT side. Otherwise the
            // first measure stands, and updateImage gets the measured width with a height of 0.
            if (ratio > 0 && (getLayoutParams().height == LayoutParams.WRAP_CONTENT || getLayoutParams().width == LayoutParams.WRAP_CONTENT)) {
                // if height ist wrap_content we increase it to keep ratio of image
                if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
                    // Image height follows width. With width 300 and ratio 0.75 the cover gets
                    // ceil(300 / 0.75) = 400, and the card height becomes 400 plus the measured
                    // title and subtitle heights.
                    newheight = (int) Math.ceil((((float) width) / ratio));
                    height = newheight;
                    height += _titleTextView.getMeasuredHeight();
                    height += _subtitleTextView.getMeasuredHeight();

                } else if (getLayoutParams().width == LayoutParams.WRAP_CONTENT) {
                    // Image height is the measured height less both text rows, raised by one when
                    // height times ratio has a fraction. With height 501, text rows of 40 and 20
                    // and ratio 0.5: 441 * 0.5 = 220.5, so the image height becomes 442 and the
                    // width (int)(442 * 0.5) = 221. The card height stays at the measured height
                    // here.
                    int textheight = height - _titleTextView.getMeasuredHeight() - _subtitleTextView.getMeasuredHeight();
                    float calculWidth = ((float) textheight) * ratio;
                    float preWidth = (int) (calculWidth);
                    float factor = (calculWidth - preWidth);
                    textheight += (int) Math.ceil(factor);
                    newheight = textheight;
                    // width depend of the ratio and the height
                    width = (int) ((float) newheight * ratio);
                    newwidth = width;
                }

                // The computed size goes into the children's layout params before the second
                // measure, so they are measured at that size.
                _titleTextView.getLayoutParams().width = newwidth;
                _subtitleTextView.getLayoutParams().width = newwidth;
                _coverAsyncImageView.getLayoutParams().width = newwidth;
                _coverAsyncImageView.getLayoutParams().height = newheight;

                _relativeLayout.getLayoutParams().width = newwidth;
                _relativeLayout.getLayoutParams().height = height;

                // Padding is added back because the specs cover the whole card. Measuring again
                // with EXACTLY fixes the card at the computed size.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY);

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            
            if (!isInEditMode()) {
                // Runs on every measure pass that gets this far, so the image request follows the
                // latest size.
                updateImage(newwidth, newheight);
            }
        }

    }


    protected abstract void updateImage(int width, int height);

    /**
     * Used when the card has a fixed or match-parent height. It stacks the cover above the title
     * and the title above the subtitle, and pins the subtitle to the bottom. A BELOW anchor of 0
     * removes any earlier BELOW rule. The casts need the children to have RelativeLayout params.
     */
    protected void setRulesMatchParentHeight() {
        ((RelativeLayout.LayoutParams) _coverAsyncImageView.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.item_cell_view_tv);
        ((RelativeLayout.LayoutParams) _coverAsyncImageView.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);

        ((RelativeLayout.LayoutParams) _titleTextView.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.item_subtitle_cell_view_tv);
        ((RelativeLayout.LayoutParams) _titleTextView.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);

        ((RelativeLayout.LayoutParams) _subtitleTextView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) _subtitleTextView.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
    }

    @Override
    public void updateModel(T dto) {
        _dto = dto;
        _needUpdate = true;

        // A value of 0 from the DTO keeps the size set by the layout. Any other value, including
        // the negative WRAP_CONTENT or MATCH_PARENT constants, is copied to the card, the
        // container and the cover. The card must already have layout params.
        int height = dto.getLayoutHeight();
        int width = _dto.getLayoutWidth();
        if (height != 0) {
            getLayoutParams().height = height;
            _relativeLayout.getLayoutParams().height = height;
            _coverAsyncImageView.getLayoutParams().height = height;

            // WRAP_CONTENT leaves the rules alone so that onMeasure can grow the height from the
            // ratio.
            if (height != LayoutParams.WRAP_CONTENT) {
                setRulesMatchParentHeight();
            }
        }

        if (width != 0) {
            getLayoutParams().width = width;
            _relativeLayout.getLayoutParams().width = width;
            _coverAsyncImageView.getLayoutParams().width = width;
        }
    }

    protected void setTextViewAlignment(TextView textView, int alignment) {
        ((LinearLayout.LayoutParams) textView.getLayoutParams()).gravity = alignment;
        textView.setGravity(alignment);
    }

    protected void setTextViewHidden(TextView textView, boolean hidden) {
        // INVISIBLE rather than GONE, so a hidden text row still takes up its space.
        textView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }
}
