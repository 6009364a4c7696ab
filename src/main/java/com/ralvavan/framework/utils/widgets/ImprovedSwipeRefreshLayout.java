/*
 * Extends the swipe-to-refresh layout so that it can watch a chosen scrollable child, put the
 * refresh indicator at the bottom, and load more data near the end of a list. Two XML attributes,
 * read only by the attribute constructor, give the child's id and the indicator position. For a
 * bottom indicator, onFinishInflate rotates the layout by 180 degrees and rotates the child back
 * so its content stays upright. canChildScrollUp then tests the child's scroll direction and, when
 * an OnSwipeCallback is set, asks it whether to call onLoad. BaseOnSwipeCallback decides this from
 * a LinearLayoutManager's last visible position.
 */
package com.ralvavan.framework.utils.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import com.ralvavan.framework.R;

public class ImprovedSwipeRefreshLayout extends SwipeRefreshLayout
{
    //==============================================================================================
    //region Constant

    private static final String TAG = ImprovedSwipeRefreshLayout.class.getCanonicalName();

    /**
     * Only BOTTOM is ever compared, so any other position value puts the indicator at the top.
     */
    private static final int TOP = 0;
    private static final int BOTTOM = 1;

    //endregion Constant

    //==============================================================================================
    //region Variable


    private View _scrollableChild;
    private int _scrollableChildId;
    private int _position;
    private OnSwipeCallback _callback;
    //endregion Variable

    //==============================================================================================
    //region Constructor

    public ImprovedSwipeRefreshLayout(Context context)
    {
        // This constructor reads no attributes, so the child id stays 0 and the position stays 0,
        // which equals TOP.
        super(context);
    }

    public ImprovedSwipeRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Load Attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImprovedSwipeLayoutAttrs, 0, 0);
        _scrollableChildId = a.getResourceId(R.styleable.ImprovedSwipeLayoutAttrs_scrollableChildId, 0);
        // When the attribute is absent the value is -1, which matches neither constant and acts as
        // top.
        _position = a.getInteger(R.styleable.ImprovedSwipeLayoutAttrs_indicatorPosition, -1);
        a.recycle();
    }

    //endregion Constructor

    //==============================================================================================
    //region Private Methods

    private void ensureScrollableChild()
    {
        if (_scrollableChild == null)
        {
            // The lookup is repeated while the result is null, so a child found later is still
            // picked up.
            _scrollableChild = findViewById(_scrollableChildId);
        }

        if (_scrollableChild != null && _position == BOTTOM)
        {
            // setRotation sets an absolute angle, so applying it on every call does not add up.
            _scrollableChild.setRotation(180);
        }
    }

    //endregion Private Methods

    //==============================================================================================
    //region Override Methods

    @Override
    public boolean canChildScrollUp()
    {
        ensureScrollableChild();
        // List views skip both the callback and the bottom position and use only this top-edge
        // check.
        if (_scrollableChild instanceof AbsListView)
        {
            final AbsListView absListView = (AbsListView) _scrollableChild;
            // For example, with the first item visible but its top 10px above the top padding, the
            // list can still scroll up, so this returns true.
            return absListView.getChildCount() > 0
                    && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                    .getTop() < absListView.getPaddingTop());
        }
        else
        {
            // Direction 1 tests scrolling down, because in the flipped layout the child's end lies
            // at the edge where the pull starts.
            boolean canScrollUp = _scrollableChild != null
                    && ViewCompat.canScrollVertically(_scrollableChild,
                                                      _position == BOTTOM ? 1 : -1);
            if (canScrollUp && _callback == null)
            {
                return true;
            }
            else if (_callback != null)
            {
                // canChildScrollUp may be called on each touch event, so onLoad can fire
                // repeatedly while shouldLoad stays true. The pull gesture starts only once the
                // child cannot scroll any further.
                if (_callback.shouldLoad())
                {
                    _callback.onLoad();
                    return canScrollUp;
                }
                else
                {
                    // Returning true while shouldLoad is false stops the refresh gesture, even
                    // when the child is already at its edge.
                    return true;
                }
            }
            else
            {
                return false;
            }
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        _scrollableChild = findViewById(_scrollableChildId);

        if (_position == BOTTOM)
        {
            // Flipping the whole layout moves the indicator to the bottom, and the second flip of
            // the child undoes it for the content.
            setRotation(180);
            if (_scrollableChild != null)
            {
                _scrollableChild.setRotation(180);
            }
        }
    }
    //endregion Override Methods

    //==============================================================================================
    //region Getter/Setter Methods

    public void setSwipeCallback(OnSwipeCallback callback)
    {
        _callback = callback;
    }
    //endregion Getter/Setter Methods

    //==============================================================================================
    //region Interface

    public interface OnSwipeCallback
    {
        boolean shouldLoad();

        void onLoad();
    }
    //endregion Interface

    //==============================================================================================
    //region Abstract Class

    public static abstract class BaseOnSwipeCallback implements OnSwipeCallback
    {
        private LinearLayoutManager _manager;
        private int _threshold;

        public BaseOnSwipeCallback(LinearLayoutManager layoutManager, int threshold)
        {
            _manager = layoutManager;
            _threshold = threshold;
        }

        /**
         * Whether or not we should load
         *
         * @return true when the last visible item is the last one or sits at the threshold before it
         */
        @Override
        public boolean shouldLoad()
        {
            int dataCount = _manager.getItemCount();
            int lastPosition = _manager.findLastVisibleItemPosition();
            // With 20 items and a threshold of 5, this is true only when the last visible position
            // is 14 or 19, not 15 to 18. With no items, findLastVisibleItemPosition returns -1,
            // which equals dataCount - 1, so it returns true.
            return lastPosition == (dataCount - 1) - _threshold || lastPosition == (dataCount - 1);
        }
    }
    //endregion Abstract Class
}
