package com.ralvavan.framework.utils.widgets.sliding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * UI Widget to display any view as a sliding menu on the desired side.<br><br>
 * The view must have a single child view, which is the content view. This view will handle screen
 * offsets automatically, therefore content views may be of any arbitrary width or height.
 */
public class SlidingView extends ViewGroup {

    /**
     * Debug helper
     */
    public static final boolean DEBUG = false;
    /**
     * Animation duration
     */
    public static final int ANIM_TIME = 250;


    /**
     * Listener to display state changes
     */
    public static interface Listener {
        /**
         * This is called synchronously from setState with the new state, on every change.
         */
        void onSlidingViewStateChanged(boolean isOpen);
    }
    
    private Paint _debugPaint = new Paint() {{ setColor(0xffff0000); }};
    /**
     * Content managed by this view
     */
    protected View _contentView;
    /**
     * Scroller managing display transitions
     */
    protected Scroller _scroller;
    /**
     * One of the planes {@link Gravity#LEFT}, {@link Gravity#RIGHT}, {@link Gravity#TOP} or {@link Gravity#BOTTOM}
     */
    protected int _side = Gravity.RIGHT;
    /**
     * Displayed state of the sliding view.
     */
    protected boolean _visible = false;
    /**
     * Indicates whether the content view should be sent to gone visibility when
     * closing is finished.
     */
    protected boolean _needsGone = false;
    /**
     * Whether the initial placement should be applied on the next measure
     */
    protected boolean _needsFirstScroll = true;
    /**
     * Size ratio in the horizontal (x) plane
     */
    protected float _sizeX = 0.5f;
    /**
     * Size ratio in the vertical (y) plane
     */
    protected float _sizeY = 1f;
    /**
     * Copy-on-write iteration works on a snapshot, so a listener may add listeners from its
     * callback without a ConcurrentModificationException.
     */
    protected CopyOnWriteArrayList<Listener> _listener = new CopyOnWriteArrayList<Listener>();

    /**
     * These are floors for the content size in onMeasure and onLayout. Zero means unset, and
     * setContentView then copies the content view's own minimums.
     */
    protected int _minimumHeight = 0;
    protected int _minimumWidth = 0;
    /**
     * Client touch listener, receiving any event not consumed by the hide gesture
     */
    protected OnTouchListener _toucheListener;
    
    public SlidingView(Context context) {
        this(context, null);
    }

    public SlidingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingView(Context context, AttributeSet attrs, int commitReference) {
        super(context, attrs, commitReference);
        _scroller = new Scroller(context, null);
        setWillNotDraw(false);
        // This is installed through super so the public setOnTouchListener override cannot replace
        // it. Client listeners only get events this one does not consume.
        super.setOnTouchListener(new OnTouchListener() {
            
            boolean _down = false;
            
            // Free space is the part of this view not covered by the content share. Example: width
            // 1000, _sizeX 0.5, side RIGHT gives x < 500. START and END fall to the default, so
            // they never count as free space.
            boolean isGestureOnFreeSpace(MotionEvent event) {
                switch (_side) {
                    case Gravity.LEFT: {
                        return event.getX() > getMeasuredWidth() * _sizeX;
                    }
                    case Gravity.RIGHT: {
                        return event.getX() < getMeasuredWidth() - getMeasuredWidth() * _sizeX;
                    }
                    case Gravity.TOP: {
                        return event.getY() > getMeasuredHeight() * _sizeY;
                    }
                    case Gravity.BOTTOM: {
                        return event.getY() < getMeasuredHeight() - getMeasuredHeight() * _sizeY;
                    }
                    default: {
                        return false;
                    }
                }
            }
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        // DOWN must be consumed to receive the matching UP. A tap only hides the
                        // view when both land on free space while it is open.
                        if (isGestureOnFreeSpace(event)
                                && _visible) {
                            _down = true;
                            return true;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (isGestureOnFreeSpace(event)
                                && _visible
                                && _down) {
                            _down = false;
                            hide();
                            return true;
                        }
                        break;
                    }
                }
                // This returns false when no client listener is set, leaving the event to
                // onTouchEvent.
                return _toucheListener != null && _toucheListener.onTouch(v, event);
            }
        });
    }
    
    /**
     * Add a state changes listener.
     * 
     * @param listener
     */
    public void addStateChangedListener(Listener listener) {
        if(listener != null) {
            _listener.add(listener);
        }
    }
    
    @Override
    @Deprecated
    public void addView(View child) {
        // Only one child is allowed, and the first one becomes the content view.
        if (_contentView != null)
            throw new UnsupportedOperationException("This view already have a bound child");
        setContentView(child);
    }
    
    protected void animateScrollTo(Pair<Integer, Integer> position) {
        // This is set on every animation, but computeScroll only acts on it once a closing slide
        // has finished.
        _needsGone = true;
        // This stops any running slide, so the new one starts from the current scroll position.
        _scroller.forceFinished(true);
        _scroller.startScroll(getScrollX(), getScrollY(), position.first - getScrollX(), position.second - getScrollY(), ANIM_TIME);
        invalidate();
    }
    
    @Override
    public void computeScroll() {
        super.computeScroll();
        // Each frame applies the scroller position and schedules the next one. After a closing
        // slide ends, the view goes GONE through super, which bypasses the visibility override.
        if (_scroller.computeScrollOffset()) {
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            invalidate();
        } else if (_needsGone && !_visible && getVisibility() == VISIBLE) {
            super.setVisibility(View.GONE);
            _needsGone = false;
            requestLayout();
        }
    }
    
    /**
     * Helper method to determine view offsets for side-displacement.
     * 
     * @return x and y offsets for the current parent view.
     */
    protected Pair<Integer, Integer> computeScrollOffsets() {
        // Closed offsets push the content out by its own measured size, and scrolling by a
        // positive x moves content left. Example: content 400 px wide on LEFT gives (400, 0), on
        // RIGHT (-400, 0). Open always gives (0, 0).
        int offsetX = 0, offsetY = 0;
        if (!_visible) {
            switch (_side) {
                case Gravity.LEFT:
                case Gravity.START:
                    offsetX = _contentView.getMeasuredWidth();
                    break;
                case Gravity.RIGHT:
                case Gravity.END:
                    offsetX = -_contentView.getMeasuredWidth();
                    break;
                case Gravity.TOP:
                    offsetY = _contentView.getMeasuredHeight();
                    break;
                case Gravity.BOTTOM:
                    offsetY = -_contentView.getMeasuredHeight();
                    break;
            }
        }
        return new Pair<Integer, Integer>(offsetX, offsetY);
    }
    
    /**
     * @return The bound content view
     */
    public View getContentView() {
        return _contentView;
    }

    /**
     * @return The minimum height set on the content view
     */
    public int getContentViewMinimumHeight() {
        return _minimumHeight;
    }

    /**
     * @return The minimum width set on the content view
     */
    public int getContentViewMinimumWidth() {
        return _minimumWidth;
    }

    /**
     * Starts the close animation
     */
    public void hide() {
        setState(false);
    }
    
    @Override
    public boolean isShown() {
        // This reports false as soon as the state is closed, even while the closing slide is still
        // running.
        return super.isShown() && _visible;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (_contentView == null)
            return;

        // Example: width 1000, _sizeX 0.5 and padding 10 on each side give 480, raised to
        // _minimumWidth if that is larger.
        int effectiveWidth = (int)((r - l) * _sizeX) - getPaddingLeft() - getPaddingRight();
        int effectiveHeight = (int)((b - t) * _sizeY) - getPaddingTop() - getPaddingBottom();
        
        // Force clipping correctly
        effectiveWidth = Math.max(effectiveWidth, _minimumWidth);
        effectiveHeight = Math.max(effectiveHeight, _minimumHeight);
        
        // Scroll is reapplied on each layout so the offsets follow the content's current measured
        // size.
        Pair<Integer, Integer> position = computeScrollOffsets();
        scrollTo(position);

        switch (_side) {
            case Gravity.LEFT:
            case Gravity.START:
                position = new Pair<Integer, Integer>(0, 0);
                break;

            case Gravity.RIGHT:
            case Gravity.END:
                // RIGHT and BOTTOM panels are anchored to the far edge of this view.
                position = new Pair<Integer, Integer>(getMeasuredWidth() - effectiveWidth, 0);
                break;

            case Gravity.TOP:
                position = new Pair<Integer, Integer>(0, 0);
                break;

            case Gravity.BOTTOM:
                position = new Pair<Integer, Integer>(0, getMeasuredHeight() - effectiveHeight);
                break;

            default:
                position = new Pair<Integer, Integer>(0, 0);
                break;
        }
        
        _contentView.layout(getPaddingLeft() + position.first, getPaddingTop() + position.second, getPaddingLeft() + position.first + effectiveWidth, getPaddingTop() + position.second + effectiveHeight);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Force clipping correctly
        int effectiveWidth = (int)(measuredWidth * _sizeX) - getPaddingLeft() - getPaddingRight();
        int effectiveHeight = (int)(measuredHeight * _sizeY) - getPaddingTop() - getPaddingBottom();
        effectiveWidth = Math.max(effectiveWidth, _minimumWidth);
        effectiveHeight = Math.max(effectiveHeight, _minimumHeight);

        // The content is measured with the parent's modes. A content view must be set before the
        // first measure.
        _contentView.measure(MeasureSpec.makeMeasureSpec(effectiveWidth, widthMode), MeasureSpec.makeMeasureSpec(effectiveHeight, heightMode));

        // This runs after the content is measured because the initial offsets depend on its
        // measured size. Placement is forced and not animated.
        if (_needsFirstScroll) {
            _needsFirstScroll = false;
            setState(_visible, false, true);
        }

        int width;
        int height;

        if (getLayoutParams().width == LayoutParams.WRAP_CONTENT) {
            width = _contentView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
        } else {
            width = measuredWidth;
        }

        if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            height = _contentView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        } else {
            height = measuredHeight;
        }

        // With AT_MOST, the default View measure takes the given sizes as the measured dimensions.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }
    
    @Override
    @Deprecated
    public void removeView(View view) {
        // Only the bound content view can be removed. Afterwards setContentView must be called
        // before the next measure.
        if (view != _contentView)
            throw new UnsupportedOperationException("No child bound");
        else {
            super.removeView(_contentView);
            _contentView = null;
        }
    }
    
    protected void scrollTo(Pair<Integer, Integer> xy) {
        scrollTo(xy.first, xy.second);
        invalidate();
    }
    
    /**
     * Size the content view with a ratio off the sliding view's size.<br><br>
     * <i>Defaults to half the width and the full height.</i>
     * 
     * @param x
     * @param y
     */
    public void setContentSizeRatio(float x, float y) {
        _sizeX = x;
        _sizeY = y;
        requestLayout();
    }
    
    /**
     * The content is the only view of this widget.
     * 
     * @param view
     */
    public void setContentView(View view) {
        if (_contentView != null)
            super.removeView(_contentView);
        _contentView = view;
        super.addView(_contentView);
        // This makes the next measure place the new content for the current state.
        _needsFirstScroll = true;
        // Minimums are copied only while both are still zero, so explicitly set values survive a
        // content change.
        if (_minimumHeight == _minimumWidth && _minimumWidth == 0) {
            setContentViewMinimumHeight(_contentView.getMinimumHeight());
            setContentViewMinimumWidth(_contentView.getMinimumWidth());
        }
        requestLayout();
    }

    /**
     * Sets the minimum height for the content view.<br><br>
     * <i>Defaults to the current minimum height set for the view.</i>
     * 
     * @param height
     */
    public void setContentViewMinimumHeight(int height) {
        _minimumHeight = height;
    }

    /**
     * Sets the minimum width for the content view.<br><br>
     * <i>Defaults to the current minimum width set for the view.</i>
     * 
     * @param width
     */
    public void setContentViewMinimumWidth(int width) {
        _minimumWidth = width;
    }

    
    /**
     * Sets interpolator
     * 
     * @param i
     */
    public void setInterpolator(Interpolator i) {
        // A slide already running on the old scroller stops being applied.
        _scroller = new Scroller(getContext(), i);
    }
    
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // This stores the client listener. The internal hide-gesture listener stays installed and
        // sees events first.
        _toucheListener = l;
    }
    
    /**
     * Side switch
     * 
     * @param side
     */
    public void setSlidingSide(int side) {
        _side = side;
        // This closes without animation, but only when the view is currently open. The new side's
        // offsets are applied by the requested layout.
        setState(false, false, false); // Force
        requestLayout();
    }
    
    /**
     * Sets the open state with animation
     * 
     * @param isOpen
     */
    public void setState(boolean isOpen) {
        setState(isOpen, true, false);
    }
    
    /**
     * Sets the open state with decided animation and placement strategy
     * 
     * @param isOpen
     * @param animate
     */
    public void setState(boolean isOpen, boolean animate) {
        setState(isOpen, animate, false);
    }
    
    /**
     * Allows forced placement even if the state is unchanged<br><br>
     * 
     * <i>Default method is {@link #setState(boolean, boolean)}</i>
     * 
     * @param isOpen
     * @param animate
     * @param forceInitialPlacement
     * 
     * @see {@link #setState(boolean, boolean)}
     */
    public void setState(boolean isOpen, boolean animate, boolean forceInitialPlacement) {
        if (isOpen != _visible || forceInitialPlacement) {
            boolean changed = isOpen != _visible;
            _visible = isOpen;
            
            if (animate) {
                // The view is shown before sliding so the slide is visible. computeScroll hides it
                // again after a close.
                super.setVisibility(View.VISIBLE);
                animateScrollTo(computeScrollOffsets());
            } else {
                scrollTo(computeScrollOffsets());
                super.setVisibility(isOpen? View.VISIBLE : View.GONE);
            }
            
            // A clickable view consumes touches, so the open panel blocks views beneath it and a
            // closed one does not.
            setClickable(isOpen);
            
            if (_listener != null && changed) {
                for(Listener listener : _listener) {
                    listener.onSlidingViewStateChanged(_visible);
                }
            }

            // This avoids requesting another layout from inside a layout pass.
            if (!isInLayout()) {
                requestLayout();
            }
        }
    }
    
    @Override
    public void setVisibility(int visibility) {
        // While closed and GONE, outside calls cannot show the view. Only setState brings it back.
        if (getVisibility() == View.GONE &&
                visibility != View.GONE &&
                !_visible)
            return;
        super.setVisibility(visibility);
    }
    
    @Override
    public boolean shouldDelayChildPressedState() {
        // Child pressed state is shown at once, since this view does not scroll from touch.
        return false;
    }
    
    /**
     * Starts the open animation
     */
    public void show() {
        setState(true);
    }
    
    /**
     * Starts the appropriate animation
     */
    public void toggle() {
        setState(!_visible);
    }
}
