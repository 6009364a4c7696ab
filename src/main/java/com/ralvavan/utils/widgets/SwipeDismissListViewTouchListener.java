/*
 * Follows one list row from touch down to release. A down on a row that canDismiss allows records
 * it; movement past the touch slop turns into a swipe that cancels the list's own handling and
 * slides and fades the row under the finger. On release, distance or a fling in the swipe's
 * direction decides whether the row slides out and is reported to onDismiss, or snaps back. The
 * gesture fields carry state between events and are reset on every tracked up or cancel.
 */
package com.ralvavan.utils.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Lets the user dismiss a list item by swiping it sideways: the row follows the finger and, past
 * half its width or with a fast enough fling, slides out and the callbacks remove it.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * canDismiss is asked on each down; onDismiss receives a one-element array here.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView _listView;
    private final DismissCallbacks _callbacks;
    private final int _slop;
    private final int _minFlingVelocity;
    private final long _animationTime;

    private float _downX;
    private boolean _swiping;
    private View _downView;
    private int _downPosition = ListView.INVALID_POSITION;
    private VelocityTracker _velocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        _slop = configuration.getScaledTouchSlop();
        // The required fling speed is sixteen times the system minimum, in pixels per second.
        _minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        // One duration serves both the slide-out and the snap-back.
        _animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        _listView = listView;
        _callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int position = _listView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != ListView.INVALID_POSITION && _callbacks.canDismiss(position)) {
                    _downPosition = position;
                    // The child index is the adapter position less the first visible one: position
                    // 12 with 10 first visible gives child 2.
                    _downView = _listView.getChildAt(position - _listView.getFirstVisiblePosition());
                    // Raw screen X, so moving the row itself does not shift the reference point.
                    _downX = event.getRawX();
                    _velocityTracker = VelocityTracker.obtain();
                    _velocityTracker.addMovement(event);
                }
                // Returns false so the list still gets the down for scrolling and clicks.
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                // No tracked row means the list handles the move alone.
                if (_velocityTracker == null || _downView == null) {
                    break;
                }
                _velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - _downX;
                if (!_swiping && Math.abs(deltaX) > _slop) {
                    _swiping = true;
                    // Once a swipe starts, parents may not intercept, and the list gets a cancel
                    // so it drops any pending press or scroll.
                    _listView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    _listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (_swiping) {
                    _downView.setTranslationX(deltaX);
                    // Alpha reaches 0 at half the row's width: width 400 with a 100 px drag gives
                    // 0.5, and 200 px gives 0.
                    _downView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / _downView.getWidth()));
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (_velocityTracker == null || _downView == null) {
                    break;
                }
                float deltaX = event.getRawX() - _downX;
                _velocityTracker.addMovement(event);
                // Velocity in pixels per second.
                _velocityTracker.computeCurrentVelocity(1000);
                float velocityX = _velocityTracker.getXVelocity();
                // Only an up after a swipe dismisses, and only past half the width or with a fast
                // fling in the same direction as the drag; a 150 px drag right with a leftward
                // fling has a negative product and snaps back.
                boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP && _swiping
                        && (Math.abs(deltaX) > _downView.getWidth() / 2 || (Math.abs(velocityX) >= _minFlingVelocity && deltaX * velocityX > 0));
                // Copied because the fields are cleared below, before the animation ends.
                final View downView = _downView;
                final int downPosition = _downPosition;
                if (dismiss) {
                    downView.animate().translationX(deltaX > 0 ? downView.getWidth() : -downView.getWidth()).alpha(0)
                            .setDuration(_animationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Clears the listener and restores position and alpha, since
                                    // the list may reuse this row view.
                                    downView.animate().setListener(null);
                                    downView.setTranslationX(0);
                                    downView.setAlpha(1);
                                    _callbacks.onDismiss(_listView, new int[]{downPosition});
                                }
                            });
                } else {
                    // Snap-back also clears any listener, so an earlier slide-out callback cannot
                    // fire.
                    downView.animate().translationX(0).alpha(1).setDuration(_animationTime).setListener(null);
                }
                _velocityTracker.recycle();
                _velocityTracker = null;
                _downView = null;
                _downPosition = ListView.INVALID_POSITION;
                boolean wasSwiping = _swiping;
                _swiping = false;
                // Consumes the release only after a swipe, so taps still reach the list.
                return wasSwiping;
            }
            default:
                break;
        }
        return false;
    }
}
