/*
 * Hosts header views handed over by StickyHeaderDecoration through its OnHeaderViewDisplayer
 * callbacks, placing each child at the container's padding plus the child's left and top margins.
 * The decoration supplies an x and y offset per header. Parentless headers are added, headers
 * already held here get their margins updated, and children missing from a refresh list are
 * removed. Children are not measured by this class: onLayout keeps the size each header already
 * has, which the decoration sets when it creates the header.
 */
package com.ralvavan.storekit.view.itemdecoration.sticky;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class StickyHeaderContainer extends ViewGroup implements StickyHeaderDecoration.OnHeaderViewDisplayer
{
    public StickyHeaderContainer (Context context)
    {
        super(context);
    }

    public StickyHeaderContainer (Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public StickyHeaderContainer (Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public StickyHeaderContainer (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public
    void addHeaderView (View view, int xMargin, int yMargin)
    {
        // Views without margin params, including views with no params at all, get MATCH_PARENT by
        // WRAP_CONTENT params carrying the offsets, since layout and refreshDisplayedView read
        // them as MarginLayoutParams.
        if(!checkLayoutParams(view.getLayoutParams()))
            view.setLayoutParams(generateLayoutParams(xMargin, yMargin));

        // Added without requesting layout; the forced refresh below sets the margins and requests
        // it even when they already match the offsets.
        addViewInLayout(view, -1, view.getLayoutParams(), true);

        refreshDisplayedView(view, xMargin, yMargin, true);
    }

    @Override
    protected
    boolean checkLayoutParams (LayoutParams layoutParams)
    {
        return (layoutParams instanceof ViewGroup.MarginLayoutParams);
    }

    /**
     * Compares by identity and returns the child index, or -1 when the view is not a child here.
     */
    public
    int containsView (View view)
    {
        for (int i = 0, childCount = getChildCount(); i < childCount; i++)
        {
            if (getChildAt(i) == view)
                return i;
        }

        return -1;
    }

    @Override
    protected
    LayoutParams generateDefaultLayoutParams ()
    {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    protected
    LayoutParams generateLayoutParams (int xMargin, int yMargin)
    {
        MarginLayoutParams layoutParams = new MarginLayoutParams(LayoutParams.MATCH_PARENT,
                                                                 LayoutParams.WRAP_CONTENT);
        // Only left and top carry the offsets; right and bottom margins are zero.
        layoutParams.setMargins(xMargin, yMargin, 0, 0);
        return layoutParams;
    }

    @Override
    public
    LayoutParams generateLayoutParams (AttributeSet attrs)
    {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected
    MarginLayoutParams generateLayoutParams (LayoutParams layoutParams)
    {
        return new MarginLayoutParams(layoutParams);
    }

    @Override
    protected
    void onDetachedFromWindow ()
    {
        // Only the container is emptied: the headers stay whole in the decoration's cache and are
        // added again when it displays them after a reattach.
        removeAllViews();
        super.onDetachedFromWindow();
    }

    @Override
    public
    void onDisplayHeaderAtPosition (View headerView, int xMargin, int yMargin)
    {
        // A header whose parent is some other view is neither added nor moved.
        if (headerView != null && headerView.getParent() == null)
            addHeaderView(headerView, xMargin, yMargin);
        else if (headerView != null && containsView(headerView) >= 0)
            refreshDisplayedView(headerView, xMargin, yMargin, false);
    }

    @Override
    protected
    void onLayout (boolean changed, int left, int top, int right, int bottom)
    {
        // Compute paddings...
        final int paddingLeft = getPaddingLeft();
        getPaddingRight();
        final int paddingTop = getPaddingTop();
        getPaddingBottom();

        // Arrange children...
        View currentChild = null;

        for (int i = 0; i < getChildCount(); i++)
        {
            currentChild = getChildAt(i);

            // Is the current child visible ?
            if (currentChild.getVisibility() == View.GONE)
                continue;

            // Ignore invalid LayoutParams implementations...
            if (!checkLayoutParams(currentChild.getLayoutParams()))
                continue;

            // Expect MarginLayoutParams :
            MarginLayoutParams layoutParams = (MarginLayoutParams) currentChild.getLayoutParams();

            // Layout the child...
            int yPosition = layoutParams.topMargin + paddingTop;
            int xPosition = layoutParams.leftMargin + paddingLeft;

            int width = currentChild.getMeasuredWidth();
            int height = currentChild.getMeasuredHeight();

            // Re-measures each child at exactly its current measured size, so the child keeps the
            // size it was already measured at.
            currentChild.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                                 MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

            // With top padding 10, top margin -20 and measured height 50, the child spans y -10 to
            // 40, partly above the container's top.
            currentChild.layout(xPosition, yPosition, xPosition + width, yPosition + height);
        }
    }

    @Override
    protected
    void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        // Only the container measures itself here; children keep the sizes they were given
        // elsewhere.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public
    void onRefreshHeaderViews (List<View> viewsToDisplay)
    {
        // Walks from the last index down so removing a child does not shift the indexes still to
        // visit.
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            View child = getChildAt(i);
            if (child != null && !viewsToDisplay.contains(child))
                removeViewAt(i);
        }
    }

    @Override
    public
    void onRemoveAllHeaders ()
    {
        // Clears children without requesting layout, unlike removeAllViews.
        removeAllViewsInLayout();
    }

    @Override
    public
    void onRemoveHeaderView (View headerView)
    {
        removeView(headerView);
    }

    public
    void refreshDisplayedView (View headerView, int xMargin, int yMargin, boolean force)
    {
        // The cast expects MarginLayoutParams, which addHeaderView sets up for every view it adds.
        MarginLayoutParams layoutParams = (MarginLayoutParams) headerView.getLayoutParams();
        // Layout is requested only when an offset changed or the caller forces it.
        if (xMargin != layoutParams.leftMargin || yMargin != layoutParams.topMargin || force)
        {
            layoutParams.setMargins(xMargin,yMargin,0,0);
            requestLayout();
        }
    }
}
