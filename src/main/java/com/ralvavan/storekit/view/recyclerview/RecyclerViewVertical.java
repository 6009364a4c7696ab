/*
 * A vertical RecyclerView that leaves horizontal drags to children able to scroll sideways. For
 * each intercepted event it asks a HorizontalScrollGestureDetector whether the move is horizontal.
 * If so, and the direct child under the touch implements HorizontalScrollableElementInterface and
 * reports itself scrollable, it declines to intercept so that child keeps the gesture. Otherwise
 * RecyclerView's own interception decides.
 */
package com.ralvavan.storekit.view.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerViewVertical extends RecyclerView {

    public RecyclerViewVertical(Context context) {
        super(context);

        initializeRecycler();
    }

    public RecyclerViewVertical(Context context, AttributeSet attrs) {
        super(context, attrs);

        initializeRecycler();
    }

    public RecyclerViewVertical(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initializeRecycler();
    }
    private static final String TAG = "RecyclerViewVertical";

    private HorizontalScrollGestureDetector _horizontalScrollGestureDetector;

    /**
     * Every constructor calls this, so the detector always exists once construction ends;
     * splitting is off so one child receives a touch sequence.
     */
    private void initializeRecycler() {
        setMotionEventSplittingEnabled(false);
        _horizontalScrollGestureDetector = new HorizontalScrollGestureDetector(getContext());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (_horizontalScrollGestureDetector != null) {
            // the gesture is a horizontal scroll
            if (!_horizontalScrollGestureDetector.onInterceptTouchEvent(event)) {

                View childView = findChildViewUnder(event.getX(), event.getY());
                if (childView instanceof HorizontalScrollableElementInterface) {

                    // do not intercept if the child under the touch is horizontally scrollable
                    if (((HorizontalScrollableElementInterface) childView).isElementHorizontallyScrollable()) {
                        return false;
                    }
                }
            }
        }

        return super.onInterceptTouchEvent(event);
    }

    /**
     * Implemented by child views that scroll sideways; only the direct child found at the touch
     * point is asked.
     */
    public interface HorizontalScrollableElementInterface {

        boolean isElementHorizontallyScrollable();
    }
}
