/*
 * Lays out adapter cell views along one axis of a ViewGroup and moves them with the View's own
 * scroll position. Cell p starts p times (cell size plus spacing) from the first cell, and the
 * scroll at which a cell becomes current is its start minus the centering offset. Touches go
 * through a GestureDetector that drags, flings or snaps, using an OverScroller, and computeScroll
 * feeds the scroller's positions back into the scroll. Every scroll change runs onScrollChanged,
 * which refills the window of displayed cells, reports the scroll and updates the current cell.
 * With horizontal RTL, offsets are negated and measured from the end. A scrollToPosition made
 * before measuring is kept and replayed in onLayout.
 */
package com.ralvavan.framework.utils.widgets.directionalpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.ralvavan.framework.utils.view.LayoutDirectionCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager scrolling its adapter's cells along one axis. A cell takes cellRatio of the pager's
 * length on that axis, cells are spacing apart; the cell shown at the centre (or at the start,
 * without centering) is the current cell. Cell views are recycled through a RecycleBin that
 * pagers may share.
 */
public class DirectionalPager extends ViewGroup implements LayoutDirectionCompat.LayoutDirectionViewCompat {

    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    public interface OnCellChangeListener {
        /**
         * The cell at cellIndex became the current cell.
         */
        void onCellCentered(int cellIndex, View cellView, DirectionalPager parent);

        /**
         * The cell at cellIndex was tapped.
         */
        void onCellSelected(int cellIndex, View cellView, DirectionalPager parent);
    }

    public interface OnScrollChangeListener {
        /**
         * @param scroll the scroll from the first cell, in pixels
         */
        void onScrollChanged(int position, int scroll, DirectionalPager pager);
    }

    /**
     * Cell views not shown, to be given again to the adapter.
     */
    public static class RecycleBin {
        protected final List<View> _recyclable = new ArrayList<View>();

        View get() {
            // Views are taken back last-in first-out. The bin returns null when empty, and the
            // adapter then has to inflate a new view.
            return _recyclable.isEmpty() ? null : _recyclable.remove(_recyclable.size() - 1);
        }

        void add(View view) {
            _recyclable.add(view);
        }
    }

    /**
     * Displayed cell views, keyed by adapter position, so the current cell's view is a direct
     * lookup.
     */
    protected final SparseArray<View> _displayedViews = new SparseArray<View>();
    protected RecycleBin _recycleBin = new RecycleBin();
    protected ListAdapter _listAdapter;
    protected Orientation _orientation = Orientation.HORIZONTAL;
    protected int _currentCell = 0;
    protected float _velocity = 1f;
    protected OverScroller _scroller;
    /**
     * On any data change, every displayed view goes to the recycle bin and out of the layout. The
     * next layout's fillCells then asks the adapter for each cell again.
     */
    protected final DataSetObserver _observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            recycleDisplayedCells();
            removeAllViewsInLayout();
            _displayedViews.clear();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private float _cellRatio = 1f;
    private int _cellSpacing;
    private boolean _centering = true;
    private boolean _snap = true;
    private boolean _simpleSwipe;
    private boolean _overscrollOnAxis = true;
    private LayoutDirectionCompat.Directions _layoutDirection = LayoutDirectionCompat.Directions.LTR;
    private OnCellChangeListener _cellChangeListener;
    private OnScrollChangeListener _scrollChangeListener;
    private Runnable _scrollEndCallback;
    /**
     * A value of -1 means no scroll is waiting for layout.
     */
    private int _pendingPosition = -1;
    private final GestureDetector _gestures;

    public DirectionalPager(Context context) {
        this(context, null);
    }

    public DirectionalPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DirectionalPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _scroller = new OverScroller(context);
        _gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops any running fling or snap so the finger takes over. Returning true makes
                // the detector deliver the scroll and fling events that follow.
                _scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distance is the previous point minus the current one, so adding it moves the
                // content with the finger.
                scrollAxisTo(getAxisScroll() + (int) (isHorizontal() ? distanceX : distanceY), _overscrollOnAxis);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Negated because a swipe toward the start gives a negative velocity but must
                // increase the scroll, then scaled by the configured factor.
                float velocity = -(isHorizontal() ? velocityX : velocityY) * _velocity;
                if (_simpleSwipe || _snap) {
                    // In simple swipe mode, one flick moves exactly one cell. With RTL, a larger
                    // scroll means an earlier cell, so the step flips sign.
                    int step = _simpleSwipe ? (velocity > 0 ? 1 : -1) * (isReversed() ? -1 : 1) : 0;
                    // With snap, the target is the cell a quarter of a second of velocity ahead.
                    // For example, with 500-pixel cells, no spacing, ratio 1, scroll 0 and
                    // velocity 2000, positionAt(500) gives cell 1. An out-of-range _currentCell +
                    // step is clamped by smoothScrollToPositionWithCallback.
                    int target = _simpleSwipe ? _currentCell + step : positionAt(getAxisScroll() + (int) (velocity / 4));
                    smoothScrollToPosition(target);
                } else {
                    int scroll = getAxisScroll();
                    if (isHorizontal()) {
                        // A free fling stays within the scroll of the first and the last cell.
                        _scroller.fling(scroll, 0, (int) velocity, 0, getMinScroll(), getMaxScroll(), 0, 0);
                    } else {
                        _scroller.fling(0, scroll, 0, (int) velocity, 0, 0, getMinScroll(), getMaxScroll());
                    }
                    postInvalidateOnAnimation();
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Turns the tap into the distance that positionAt expects. The centering offset
                // removed here cancels the one positionAt adds back, and removing half a cell lets
                // its rounding pick the cell under the finger.
                int position = positionAt(getAxisScroll() + (int) (isHorizontal() ? e.getX() : e.getY()) - getCenteringOffset() - getPaddingStartOnAxis() - getMeasuredCellSize() / 2);
                View view = _displayedViews.get(position);
                if (view != null && _cellChangeListener != null) {
                    _cellChangeListener.onCellSelected(position, view, DirectionalPager.this);
                }
                // The tap is consumed only when it hit a displayed cell.
                return view != null;
            }
        });
    }

    // ---- configuration

    public void setRecycleBin(RecycleBin recycleBin) {
        _recycleBin = recycleBin;
    }

    public void setAdapter(ListAdapter adapter) {
        if (_listAdapter != null) {
            _listAdapter.unregisterDataSetObserver(_observer);
        }
        recycleDisplayedCells();
        removeAllViewsInLayout();
        _displayedViews.clear();
        _listAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(_observer);
        }
        _currentCell = 0;
        scrollToPosition(0);
        requestLayout();
    }

    public ListAdapter getAdapter() {
        return _listAdapter;
    }

    public void setOrientation(Orientation orientation, boolean scrollbars, boolean fadingEdge) {
        _orientation = orientation;
        setHorizontalScrollBarEnabled(scrollbars && isHorizontal());
        setVerticalScrollBarEnabled(scrollbars && !isHorizontal());
        setHorizontalFadingEdgeEnabled(fadingEdge && isHorizontal());
        setVerticalFadingEdgeEnabled(fadingEdge && !isHorizontal());
        requestLayout();
    }

    public void setCellRatio(float cellRatio) {
        _cellRatio = cellRatio;
        requestLayout();
    }

    public void setCellSpacing(int spacing) {
        _cellSpacing = spacing;
        requestLayout();
    }

    public void enableCentering(boolean enable) {
        _centering = enable;
        requestLayout();
    }

    public void enableSnap(boolean enable) {
        _snap = enable;
    }

    public void enableSimpleSwipe(boolean enable) {
        _simpleSwipe = enable;
    }

    /**
     * @param onOtherAxis kept for the pagers nested on the other axis, which do not scroll on it
     */
    public void enableOverscroll(boolean onOrientationAxis, boolean onOtherAxis) {
        _overscrollOnAxis = onOrientationAxis;
    }

    public void setVelocity(float velocity) {
        _velocity = velocity;
    }

    @Override
    public LayoutDirectionCompat.Directions getLayoutDirectionCompat() {
        return _layoutDirection;
    }

    @Override
    public void setLayoutDirectionCompat(LayoutDirectionCompat.Directions layoutDirection) {
        _layoutDirection = layoutDirection;
        requestLayout();
    }

    public void setOnCellChangeListener(OnCellChangeListener listener) {
        _cellChangeListener = listener;
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        _scrollChangeListener = listener;
    }

    // ---- geometry

    private boolean isHorizontal() {
        return _orientation == Orientation.HORIZONTAL;
    }

    private boolean isReversed() {
        return isHorizontal() && _layoutDirection == LayoutDirectionCompat.Directions.RTL;
    }

    private int getPaddingStartOnAxis() {
        return isHorizontal() ? getPaddingLeft() : getPaddingTop();
    }

    private int getAvailableLength() {
        return isHorizontal() ? getMeasuredWidth() - getPaddingLeft() - getPaddingRight()
                : getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int getCount() {
        return _listAdapter == null ? 0 : _listAdapter.getCount();
    }

    public int getMeasuredCellSize() {
        // Floored at one pixel so the step stays positive before measuring, as long as the spacing
        // is not negative.
        return Math.max(1, (int) (getAvailableLength() * _cellRatio));
    }

    private int getCenteringOffset() {
        // For example, 1000 pixels available at ratio 0.8 give 800-pixel cells and an offset of
        // 100, so the current cell has 100 pixels on each side.
        return _centering ? (getAvailableLength() - getMeasuredCellSize()) / 2 : 0;
    }

    /**
     * @return the offset of the cell at position from the first cell; negative going right to
     * left, measured from the pager's end
     */
    public int getScrollOffsetFromPosition(int position) {
        int offset = position * (getMeasuredCellSize() + _cellSpacing);
        // With RTL, cell 0 lies just left of the origin. With 800-pixel cells and 20 spacing,
        // position 1 gives -820 - 800 = -1620.
        return isReversed() ? -offset - getMeasuredCellSize() : offset;
    }

    private int cellStart(int position) {
        // Adding the available length right-aligns RTL cells. With 1000 available and 800-pixel
        // cells, cell 0 spans 200 to 1000.
        return getScrollOffsetFromPosition(position) + (isReversed() ? getAvailableLength() : 0);
    }

    /**
     * @return the scroll at which the first cell is the current one
     */
    public int getMeasuredMinimumScroll() {
        return scrollForPosition(0);
    }

    private int scrollForPosition(int position) {
        // For example, position 2 with 800-pixel cells, 20 spacing and a centering offset of 100
        // gives 1640 - 100 = 1540.
        return cellStart(position) - getCenteringOffset();
    }

    private int getMinScroll() {
        // Both ends are compared because with RTL, later positions have smaller scrolls. With no
        // cells, both bounds use position 0.
        return Math.min(scrollForPosition(0), scrollForPosition(Math.max(0, getCount() - 1)));
    }

    private int getMaxScroll() {
        return Math.max(scrollForPosition(0), scrollForPosition(Math.max(0, getCount() - 1)));
    }

    private int getAxisScroll() {
        return isHorizontal() ? getScrollX() : getScrollY();
    }

    private int positionAt(int scroll) {
        int step = getMeasuredCellSize() + _cellSpacing;
        int distance = isReversed() ? scrollForPosition(0) - scroll : scroll - scrollForPosition(0);
        // Rounds to the nearest cell, then clamps to the adapter range. With an empty adapter the
        // result is 0.
        int position = Math.round(distance / (float) step);
        return Math.max(0, Math.min(getCount() - 1, position));
    }

    public int getFirstVisiblePosition() {
        int first = Integer.MAX_VALUE;
        for (int i = 0; i < _displayedViews.size(); i++) {
            first = Math.min(first, _displayedViews.keyAt(i));
        }
        // Gives 0 when nothing is displayed, while getLastVisiblePosition gives -1 in that case.
        return first == Integer.MAX_VALUE ? 0 : first;
    }

    public int getLastVisiblePosition() {
        int last = -1;
        for (int i = 0; i < _displayedViews.size(); i++) {
            last = Math.max(last, _displayedViews.keyAt(i));
        }
        return last;
    }

    public View getSelectedView() {
        return _displayedViews.get(_currentCell);
    }

    // ---- scrolling

    /**
     * Shows the adapter's cells afresh from position: a reused pager (a column of
     * Directional2DPager) may have been given other data, so its cells are asked for again.
     */
    public void setSelection(int position) {
        // Runs the observer's change handling directly to drop every displayed view before
        // scrolling.
        _observer.onChanged();
        scrollToPosition(position);
    }

    public void scrollToPosition(int position) {
        // Before measuring, all geometry would use a zero size, so the position is stored for
        // onLayout and already reported as the current cell.
        if (getMeasuredWidth() == 0 && getMeasuredHeight() == 0) {
            _pendingPosition = position;
            _currentCell = position;
            return;
        }
        _scroller.forceFinished(true);
        // The position is clamped and the scroll jumps there without overscroll.
        scrollAxisTo(scrollForPosition(Math.max(0, Math.min(getCount() - 1, position))), false);
    }

    public void smoothScrollToPosition(int position) {
        smoothScrollToPositionWithCallback(position, null);
    }

    public void smoothScrollToPositionWithCallback(int position, Runnable callback) {
        // Snaps and programmatic scrolls to a position take 300 ms.
        int target = scrollForPosition(Math.max(0, Math.min(getCount() - 1, position)));
        smoothScrollToOffsetWithCallback(target, 300, callback);
    }

    /**
     * Scrolls to the offset in duration milliseconds, then runs the callback.
     */
    public void smoothScrollToOffsetWithCallback(int offset, int duration, Runnable callback) {
        // Replaces any earlier callback. computeScroll runs it once, when the scroller has
        // finished.
        _scrollEndCallback = callback;
        int scroll = getAxisScroll();
        _scroller.forceFinished(true);
        if (isHorizontal()) {
            _scroller.startScroll(scroll, 0, offset - scroll, 0, duration);
        } else {
            _scroller.startScroll(0, scroll, 0, offset - scroll, duration);
        }
        postInvalidateOnAnimation();
    }

    /**
     * Scrolls, without animation, to the offset on the pager's axis.
     */
    public void scrollTo(int offset) {
        scrollAxisTo(offset, true);
    }

    private void scrollAxisTo(int offset, boolean allowOverscroll) {
        if (!allowOverscroll) {
            // Without overscroll, the offset is held between the scrolls of the first and last
            // cells.
            offset = Math.max(getMinScroll(), Math.min(getMaxScroll(), offset));
        }
        if (isHorizontal()) {
            scrollTo(offset, getScrollY());
        } else {
            scrollTo(getScrollX(), offset);
        }
    }

    @Override
    public void computeScroll() {
        // The scroller reports true while animating, and each frame schedules the next.
        if (_scroller.computeScrollOffset()) {
            scrollAxisTo(isHorizontal() ? _scroller.getCurrX() : _scroller.getCurrY(), true);
            postInvalidateOnAnimation();
        } else if (_scrollEndCallback != null) {
            Runnable callback = _scrollEndCallback;
            // Cleared before running, so a callback that starts another scroll can set its own
            // callback.
            _scrollEndCallback = null;
            callback.run();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int scroll = getAxisScroll();
        int position = positionAt(scroll);
        fillCells();
        if (_scrollChangeListener != null) {
            // The scroll is reported relative to the scroll at which the first cell is current.
            _scrollChangeListener.onScrollChanged(position, scroll - getMeasuredMinimumScroll(), this);
        }
        // _currentCell follows the scroll even when its view is not displayed, but the listener is
        // only told when a view exists.
        if (position != _currentCell) {
            _currentCell = position;
            View view = _displayedViews.get(position);
            if (_cellChangeListener != null && view != null) {
                _cellChangeListener.onCellCentered(position, view, this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        _gestures.onTouchEvent(ev);
        // Every event is fed to the detector so it sees the down that children also receive. Only
        // moves are intercepted, so taps still reach the cells while drags go to the pager.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = _gestures.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // When the finger lifts and no fling or snap started, the pager settles: it snaps to the
        // nearest cell, or otherwise only pulls back from overscroll.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && _scroller.isFinished()) {
            if (_snap || _simpleSwipe) {
                smoothScrollToPosition(positionAt(getAxisScroll()));
            } else {
                scrollAxisTo(getAxisScroll(), false);
            }
        }
        return handled || super.onTouchEvent(ev);
    }

    // ---- layout

    /**
     * Moves the displayed cells to the recycle bin.
     */
    protected void recycleDisplayedCells() {
        for (int i = 0; i < _displayedViews.size(); i++) {
            // Views stay in the layout here, so both callers remove them right after.
            _recycleBin.add(_displayedViews.valueAt(i));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pager takes its size from the specs first, because each cell's size is derived from
        // the measured size.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        for (int i = 0; i < getChildCount(); i++) {
            measureCell(getChildAt(i));
        }
    }

    private void measureCell(View child) {
        int cell = getMeasuredCellSize();
        int other = isHorizontal() ? getMeasuredHeight() - getPaddingTop() - getPaddingBottom()
                : getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        int otherSpec = MeasureSpec.makeMeasureSpec(Math.max(0, other), MeasureSpec.EXACTLY);
        child.measure(isHorizontal() ? cellSpec : otherSpec, isHorizontal() ? otherSpec : cellSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Replays the stored scroll now that a measured size exists.
        if (_pendingPosition >= 0) {
            int position = _pendingPosition;
            _pendingPosition = -1;
            scrollToPosition(position);
        }
        fillCells();
    }

    /**
     * Shows the cells in view (and one on each side), recycling the others.
     */
    private void fillCells() {
        int count = getCount();
        int step = getMeasuredCellSize() + _cellSpacing;
        if (count == 0 || step <= 0 || getAvailableLength() <= 0) {
            return;
        }
        int center = positionAt(getAxisScroll());
        // Covers the cells that fit in the length plus two on each side of the centre. For
        // example, 1000 pixels with an 820-pixel step give a span of 3.
        int span = getAvailableLength() / step + 2;
        int first = Math.max(0, center - span);
        int last = Math.min(count - 1, center + span);
        // Goes backwards because removeAt shifts the entries after the removed one.
        for (int i = _displayedViews.size() - 1; i >= 0; i--) {
            int position = _displayedViews.keyAt(i);
            if (position < first || position > last) {
                View view = _displayedViews.valueAt(i);
                removeViewInLayout(view);
                _recycleBin.add(view);
                _displayedViews.removeAt(i);
            }
        }
        for (int position = first; position <= last; position++) {
            View view = _displayedViews.get(position);
            if (view == null) {
                // The bin may hold a view from another pager sharing it, or give null.
                view = _listAdapter.getView(position, _recycleBin.get(), this);
                LayoutParams params = view.getLayoutParams();
                addViewInLayout(view, -1, params == null ? generateDefaultLayoutParams() : params, true);
                _displayedViews.put(position, view);
            }
            measureCell(view);
            // The position is in content coordinates, with the RTL shift already in cellStart.
            // Scrolling moves the view without another layout.
            int start = cellStart(position) + getPaddingStartOnAxis();
            if (isHorizontal()) {
                view.layout(start, getPaddingTop(), start + view.getMeasuredWidth(), getPaddingTop() + view.getMeasuredHeight());
            } else {
                view.layout(getPaddingLeft(), start, getPaddingLeft() + view.getMeasuredWidth(), start + view.getMeasuredHeight());
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // The range is the full run of cells, and the offset is measured from the minimum scroll,
        // so the scrollbar stays within 0 and the range.
        return isHorizontal() ? Math.max(0, getCount() * (getMeasuredCellSize() + _cellSpacing)) : super.computeHorizontalScrollRange();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return isHorizontal() ? super.computeVerticalScrollRange() : Math.max(0, getCount() * (getMeasuredCellSize() + _cellSpacing));
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return isHorizontal() ? getScrollX() - getMinScroll() : 0;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return isHorizontal() ? 0 : getScrollY() - getMinScroll();
    }
}
