package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ViewGroup} laying out the glasspane: bars at the top and bottom, content views in the remaining space.
 *
 */
public class GlasspaneLayout
        extends ViewGroup {

    /**
     * Only a compile-time switch for debug output; it has no effect on measuring or layout.
     */
    public static final boolean DEBUG = false;

    /**
     * Content views gathered while measuring and laying out, then all given the area the bars
     * leave free. Cleared only at the start of onMeasure.
     */
    private final List<View>                _contentViewsReusable = new ArrayList<View>();
    private final List<InsetsListener> _insetsListeners      = new ArrayList<InsetsListener>();

    /**
     * One Rect instance reused for every dispatch, so listeners must copy it if they keep it past
     * the callback.
     */
    protected final Rect _dispatchedRect = new Rect();

    public GlasspaneLayout(Context context) {
        super(context);
    }

    /**
     * Children added without layout params get generateDefaultLayoutParams(), so they are treated
     * as TOP bars.
     */
    void addConfiguredView(View child) {
        addView(child);
    }

    public void addInsetsListener(InsetsListener listener) {
        _insetsListeners.add(listener);
    }

    /**
     * Listeners run in the order they were added and all receive the same Rect. A change one
     * listener makes to it is seen by the ones after it. Adding or removing a listener from inside
     * the callback breaks the iteration over the ArrayList.
     */
    protected void dispatchApplyReaderInsets(int left, int top, int right, int bottom) {
        _dispatchedRect.set(left, top, right, bottom);

        for (InsetsListener listener : _insetsListeners) {
            listener.onApplyReaderInsets(_dispatchedRect);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // The default is a wrap-content TOP bar with no shadow.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.Position.TOP);
    }

    /**
     * Hook called at the end of every onLayout, after the insets have been dispatched.
     */
    protected void onBarsLayouted() {
        // Does nothing by default
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        int childLeft = 0;
        int childTop = getPaddingTop();
        int childBottom = b - t - getPaddingBottom();
        int availableSpaceRemaining = childBottom - childTop;

        // Pass 1: Layout bars and record available space remaining.
        int barHeight, nextTop, nextBottom;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
                // The shadow overlaps whatever lies below the bar, so it does not consume space.
                // Example: measured 60, shadow 8, 500 free gives barHeight 52 and leaves 448,
                // while the bar is still laid out 60 high.
                barHeight = Math.min(child.getMeasuredHeight(), availableSpaceRemaining) - layoutParams._shadowSize;

                switch (layoutParams._position) {
                    case TOP:
                        // Bar takes the top of the remaining space
                        nextTop = childTop + barHeight;
                        availableSpaceRemaining -= barHeight;
                        nextBottom = childBottom;
                        // childBottom is pointed at the bar's own bottom only for the layout call
                        // below. It is restored from nextBottom afterwards, and the top edge of
                        // the free area moves down by barHeight.
                        childBottom = nextTop;
                        break;

                    case BOTTOM:
                        // Bar takes the bottom of the remaining space
                        availableSpaceRemaining -= barHeight;
                        nextBottom = childBottom - barHeight;
                        nextTop = childTop;
                        // Mirror of TOP: childTop briefly holds the bar's top edge, then the free
                        // area's bottom edge moves up by barHeight.
                        childTop = nextBottom;
                        break;

                    case CONTENT:
                        _contentViewsReusable.add(child);
                        // fall through
                    default:
                        nextTop = childTop;
                        // Content views take no space in this pass, so zeroing both edges is
                        // harmless. They are restored from nextTop and nextBottom just below.
                        childTop = 0;
                        nextBottom = childBottom;
                        childBottom = 0;
                        break;
                }

                // Content views are positioned in pass 2, once every bar has claimed its space.
                if (layoutParams._position != LayoutParams.Position.CONTENT) {
                    child.layout(childLeft, childTop, r - l, childBottom + layoutParams._shadowSize);
                }

                childBottom = nextBottom;
                childTop = nextTop;
            }
        }

        // Pass 2: Layout all content views to the remaining space
        if (_contentViewsReusable.size() > 0 && childTop < childBottom) {
            for (View view : _contentViewsReusable) {
                view.layout(childLeft, childTop, r - l, childBottom);
            }
        }

        // The top inset is the layout's top plus the space taken by padding and TOP bars. The
        // bottom inset is the distance from the free area's bottom edge to the layout's bottom.
        dispatchApplyReaderInsets(l, t + childTop, r - getWidth(), b - t - childBottom);
        onBarsLayouted();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This sets this view's own measured size, which bounds everything below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int count = getChildCount();
        final int widthSize = getMeasuredWidth();
        int availableHeight = getMeasuredHeight();
        int childWidthMeasureSpec, childHeightMeasureSpec;
        // Every child is measured at the full width. Only the height is shared between bars and
        // content.
        final int widthModeSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);

        _contentViewsReusable.clear();

        // Pass 1: Measure all bars and save all content views.
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

            if (child.getVisibility() != GONE) {
                // A child with null layout params is measured as content rather than as a bar.
                if (layoutParams != null && layoutParams._position != LayoutParams.Position.CONTENT) {
                    childWidthMeasureSpec = widthModeSpec;
                    childHeightMeasureSpec =
                            MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);

                    measureChild(child, childWidthMeasureSpec, childHeightMeasureSpec);
                    // This subtracts the same height, clamped and minus the shadow, that onLayout
                    // uses, so content measured here fits the area it is later given.
                    availableHeight -= Math.min(child.getMeasuredHeight(), availableHeight) - layoutParams._shadowSize;
                } else {
                    _contentViewsReusable.add(child);
                }
            }
        }

        // Pass 2: Measure all content views to the remaining height
        if (_contentViewsReusable.size() > 0 && availableHeight > 0) {
            for (View child : _contentViewsReusable) {
                childWidthMeasureSpec = widthModeSpec;
                childHeightMeasureSpec =
                        MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY);

                measureChild(child, childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    public void removeInsetsListener(InsetsListener listener) {
        _insetsListeners.remove(listener);
    }

    /**
     * Callback used for layouts that want to apply insets to the the reader.
     */
    public interface InsetsListener {
        /**
         * Called whenever the layout has a chance to apply pane insets to the
         * reader
         *
         * @param outRect the offsets object to dispatch to the reader
         */
        void onApplyReaderInsets(Rect outRect);
    }

    /**
     * Depicts bars positions
     *
     */
    public static class LayoutParams
            extends ViewGroup.LayoutParams {

        public enum Position {
            TOP, BOTTOM, CONTENT
        }

        /**
         * A bar's shadow is drawn over the neighbouring area and is not deducted from the content
         * height.
         */
        int      _shadowSize = 0;
        Position _position   = Position.TOP;

        public LayoutParams(int width, int height, Position position) {
            super(width, height);
            _position = position;
        }

        /**
         * Params built from XML attributes keep the TOP position and zero shadow.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }
    }
}
