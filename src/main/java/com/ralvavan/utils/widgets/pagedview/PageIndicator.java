/*
 * Draws a centred row of dots with a single drawable whose state is switched for each dot, so the
 * active one can look different. The setters store the value, request layout and redraw;
 * setActiveDot only redraws, as the size does not depend on it.
 */
package com.ralvavan.utils.widgets.pagedview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page; the dot of the active page is drawn in the drawable's selected
 * state.
 */
public class PageIndicator extends View {

    private static final int[] STATE_ACTIVE = {android.R.attr.state_selected};
    /**
     * An empty state set puts the drawable back to its default look for the inactive dots.
     */
    private static final int[] STATE_INACTIVE = {};

    private Drawable _dotDrawable;
    private int _dotCount;
    private int _activeDot;
    private int _dotSpacing;

    public PageIndicator(Context context) {
        super(context);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDotDrawable(Drawable dotDrawable) {
        _dotDrawable = dotDrawable;
        requestLayout();
        invalidate();
    }

    public void setDotCount(int dotCount) {
        _dotCount = dotCount;
        requestLayout();
        invalidate();
    }

    public void setActiveDot(int activeDot) {
        _activeDot = activeDot;
        invalidate();
    }

    public void setDotSpacing(int dotSpacing) {
        _dotSpacing = dotSpacing;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dotWidth = _dotDrawable == null ? 0 : _dotDrawable.getIntrinsicWidth();
        int dotHeight = _dotDrawable == null ? 0 : _dotDrawable.getIntrinsicHeight();
        // Example: 5 dots 10 px wide with 4 px spacing need 5 * 10 + 4 * 4 = 66 px plus padding;
        // zero dots give padding only, as the spacing count is floored at 0.
        int width = getPaddingLeft() + getPaddingRight() + _dotCount * dotWidth + Math.max(0, _dotCount - 1) * _dotSpacing;
        int height = getPaddingTop() + getPaddingBottom() + dotHeight;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_dotDrawable == null || _dotCount <= 0) {
            return;
        }
        int dotWidth = _dotDrawable.getIntrinsicWidth();
        int dotHeight = _dotDrawable.getIntrinsicHeight();
        int contentWidth = _dotCount * dotWidth + (_dotCount - 1) * _dotSpacing;
        // The row and the dots are centred in the content area; if the view is smaller than the
        // row, the offset goes negative and the row overflows evenly on both sides.
        int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2;
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - dotHeight) / 2;
        for (int i = 0; i < _dotCount; i++) {
            // The state is set for every dot, since one drawable draws them all; an _activeDot
            // outside 0..count-1 leaves every dot inactive.
            _dotDrawable.setState(i == _activeDot ? STATE_ACTIVE : STATE_INACTIVE);
            _dotDrawable.setBounds(left, top, left + dotWidth, top + dotHeight);
            _dotDrawable.draw(canvas);
            left += dotWidth + _dotSpacing;
        }
    }
}
