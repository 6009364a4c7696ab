package com.ralvavan.dp.reader.widget.undo;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvavan.dp.reader.R;

/**
 * Touch listener impl for the RecyclerView that gives us pause/resume methods
 * to disable swipe/dismiss while the user is dragging or interacting with views
 * in the item row.
 * <p>
 * A swiped row is not removed right away: its undo view is shown, and the dismiss
 * is either validated or undone afterwards.
 * </p>
 */
public class SwipeableRecyclerViewTouchListener implements RecyclerView.OnItemTouchListener{
    // Cached ViewConfiguration and system-wide constant values
    private int _slop;
    private int _minFlingVelocity;
    private int _maxFlingVelocity;
    private long _animationTime;

    // Fixed properties
    private RecyclerView _recyclerView;
    // Transient properties
    private float _downX;
    private float _downY;
    private boolean _swiping;
    private VelocityTracker _velocityTracker;
    private int _rowContainerPosition;
    private RowContainer _rowContainer;
    /**
     * At most one row shows its undo view at a time, and this field holds it.
     */
    private RowContainer _currentPendingView;
    /**
     * Set right after a pending row has been finalised, so the next onScrolled callback clears it
     * instead of dismissing again.
     */
    private boolean _pendingAlreadyDismiss;

    private float _alpha;

    private boolean _paused;

    // Container callback
    private SwipeUndoControllerInterface _swipeUndoControllerListener;

    // Initial animation values when swiping
    private boolean _swipingLeft;
    private boolean _swipingRight;

    /**
     * Starts at 1 so that the first touch reads the real width through the check in
     * handleTouchEvent.
     */
    private int _viewWidth = 1;
    private int _swipingSlop;
    private float _finalDelta;

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given RecyclerView.
     * @param recyclerView     The RecyclerView whose items should be dismissable.
     * @param undoController The callback interface used to determine if items can be dismissed, and notify whenever one
     *                       has been dismissed by swiping.
     */
    public SwipeableRecyclerViewTouchListener(RecyclerView recyclerView, SwipeUndoControllerInterface undoController) {
        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        _slop = vc.getScaledTouchSlop();
        // Raises the fling threshold to sixteen times the system minimum, so slower releases fall
        // back to the half-width rule.
        _minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        _maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        _animationTime = recyclerView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        _recyclerView = recyclerView;
        _pendingAlreadyDismiss = false;
        _swipeUndoControllerListener = undoController;
        // Create a ScrollListener to observe when the user scrolls without releasing the finger
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Pause the view when we checked the dismiss view and start a scroll on the current view
                setEnabled(newState != RecyclerView.SCROLL_STATE_DRAGGING);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // There a pending because we scrolled and the dismiss mechanism wasn't called (because of 'ON_TOUCH_DOWN' action)
                if (_currentPendingView != null && !_pendingAlreadyDismiss) {
                    // The row is already pending, so performDismiss finalises it and reports it as
                    // dismissed.
                    int position = _recyclerView.getChildLayoutPosition(_currentPendingView.container);
                    performDismiss(_currentPendingView, position);
                } else {
                    _pendingAlreadyDismiss = false;
                }
            }
        });
    }

    private void addPendingDismiss(RowContainer pPendingRowContainer) {
        _currentPendingView = pPendingRowContainer;
        // From now on, getCurrentSwipingView returns this row's undo view.
        pPendingRowContainer.dataContainerHasBeenDismissed = true;
        _currentPendingView.undoContainer.setVisibility(View.VISIBLE);
    }

    private void dismissCurrentPendingView() {
        if (_currentPendingView != null) {
            // Because this row is the pending one, performDismiss takes its "already pending"
            // branch and clears _currentPendingView.
            int position = _recyclerView.getChildLayoutPosition(_currentPendingView.container);
            performDismiss(_currentPendingView, position);
            _currentPendingView = null;
            _pendingAlreadyDismiss = true;
        }
    }

    /**
     * Initialize needed variables to swipe to dismiss the view
     * @param motionEvent the event
     * @return true when we actually swipe one of the views
     */
    private boolean handleTouchEvent(MotionEvent motionEvent) {
        // Keep the _viewWidth correct when we rotate for example
        if (_viewWidth < 2) {
            _viewWidth = _recyclerView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // No velocity tracker is created while paused, so the later MOVE, UP and CANCEL
                // events of this gesture do nothing either.
                if (_paused) {
                    // Paused
                    return false;
                }

                // Find the child view that was touched (perform a hit test)
                View childView = _recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                RowContainer currentPendingView = null;

                // Init rowContainer only when the childView is a ViewGroup (and when it has R.id.undo_layout and R.id.content_layout)
                if (childView instanceof ViewGroup) {
                    View viewToSwipeContainer = childView.findViewById(R.id.undo_layout);
                    View viewCurrentContainer = childView.findViewById(R.id.content_layout);

                    // A ViewGroup row missing either id is a hard error. A row that is not a
                    // ViewGroup is simply never swiped.
                    if (viewToSwipeContainer == null || viewCurrentContainer == null) {
                        throw new AssertionError("Your itemView need to extends 'UndoItemView' : A swipeable view need two views (undo and content views)");
                    }

                    _rowContainer = null;
                    currentPendingView = _currentPendingView;
                    // Reusing the pending RowContainer keeps its dismissed flag, so swiping that
                    // row moves its undo view.
                    if (currentPendingView != null && currentPendingView.container == childView) {
                        _rowContainer = currentPendingView;
                    }

                    if (_rowContainer == null) {
                        _rowContainer = new RowContainer((ViewGroup) childView);
                    }
                }

                if (_rowContainer != null) {
                    // Keep the current position
                    _rowContainerPosition = _recyclerView.getChildLayoutPosition(_rowContainer.container);

                    // Get information concerning the visibility from the dataContainer view
                    _alpha = ViewCompat.getAlpha(_rowContainer.getCurrentSwipingView());

                    // Prepare to track the user swiping
                    _downX = motionEvent.getRawX();
                    _downY = motionEvent.getRawY();

                    // Increased accuracy of swiping
                    _swipingLeft = _swipeUndoControllerListener.canSwipeLeft(_rowContainerPosition);
                    _swipingRight = _swipeUndoControllerListener.canSwipeRight(_rowContainerPosition);

                    // The tracker is created only for rows that can be swiped. MOVE, UP and CANCEL
                    // treat its absence as "no gesture".
                    if (_swipingLeft || _swipingRight) {
                        _velocityTracker = VelocityTracker.obtain();
                        _velocityTracker.addMovement(motionEvent);
                    } else {
                        // This item is not swipeable so there is no point to continue
                        _rowContainer = null;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // Handle the velocity that occurred only when user swipe view without taking off the finger
                if (_velocityTracker == null) {
                    break;
                }

                _finalDelta = motionEvent.getRawX() - _downX;
                _velocityTracker.addMovement(motionEvent);
                _velocityTracker.computeCurrentVelocity(1000);
                float velocityX = _velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(_velocityTracker.getYVelocity());

                boolean dismiss = false;
                boolean dismissRight = false;

                // Integer half width. For example, with a 1080 px row a release beyond 540 px in
                // either direction dismisses the row toward the drag.
                if (Math.abs(_finalDelta) > _viewWidth / 2 && _swiping) {
                    // When he finished the gesture and has swiped more than half view on the screen
                    dismiss = true;
                    dismissRight = _finalDelta > 0;
                } else if (_minFlingVelocity <= absVelocityX && absVelocityX <= _maxFlingVelocity && absVelocityY < absVelocityX && _swiping) {
                    // When he took off his finger and his gesture velocity was enough (we can swipe in any of both directions)
                    dismiss = (velocityX < 0) == (_finalDelta < 0);
                    dismissRight = _velocityTracker.getXVelocity() > 0;
                }

                if (dismiss && _rowContainerPosition != ListView.INVALID_POSITION) {
                    // dismiss
                    final int downPosition = _rowContainerPosition;
                    final RowContainer rowContainer = _rowContainer;
                    final boolean swipedLeft = _finalDelta < 0;

                    ViewCompat.animate(_rowContainer.getCurrentSwipingView())
                            .translationX(dismissRight ? _viewWidth : -_viewWidth)
                            .alpha(0)
                            .setDuration(_animationTime)
                            .setListener(new ViewPropertyAnimatorListener() {

                                @Override
                                public void onAnimationCancel(View view) {}

                                @Override
                                public void onAnimationEnd(View view) {
                                    // Restore animated values
                                    rowContainer.dataContainer.setVisibility(View.INVISIBLE);
                                    rowContainer.dataContainer.setTranslationX(0);
                                    rowContainer.dataContainer.setAlpha(1f);
                                    rowContainer.dismissedLeft = swipedLeft;
                                    performDismiss(rowContainer, downPosition);
                                }

                                @Override
                                public void onAnimationStart(View view) {}
                            });
                } else {
                    // cancel
                    ViewCompat.animate(_rowContainer.getCurrentSwipingView())
                            .translationX(0)
                            .alpha(_alpha)
                            .setDuration(_animationTime)
                            .setListener(null);
                }
                // Clears all per-gesture state so the next ACTION_DOWN starts fresh.
                _velocityTracker.recycle();
                _velocityTracker = null;
                _downX = 0;
                _downY = 0;
                _rowContainer = null;
                _rowContainerPosition = ListView.INVALID_POSITION;
                _swiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (_velocityTracker == null || _paused) {
                    break;
                }

                _velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - _downX;
                float deltaY = motionEvent.getRawY() - _downY;
                // Swiping starts once horizontal travel exceeds the slop and vertical travel is
                // under half of it. With slop 16, dx 20 and dy 9 start a swipe, but dx 20 and dy
                // 10 do not.
                if (!_swiping && Math.abs(deltaX) > _slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    _swiping = true;
                    // Subtracted during the move so the row starts at 0 instead of jumping by the
                    // slop.
                    _swipingSlop = (deltaX > 0 ? _slop : -_slop);
                }

                // Prevent swipe left when it's not allowed
                if (deltaX < 0 && !_swipingLeft) {
                    _swiping = false;
                }

                // Prevent swipe right when it's not allowed
                if (deltaX > 0 && !_swipingRight) {
                    _swiping = false;
                }

                if (_swiping) {
                    // On move change position/alpha of the current swiping view (see RowContainer#getCurrentSwipingView)
                    ViewCompat.setTranslationX(_rowContainer.getCurrentSwipingView(), deltaX - _swipingSlop);
                    ViewCompat.setAlpha(_rowContainer.getCurrentSwipingView(),
                            Math.max(0f, Math.min(_alpha,
                                    _alpha * (1f - Math.abs(deltaX) / _viewWidth))));
                    // Returning true from interception routes the rest of the gesture to
                    // onTouchEvent.
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (_velocityTracker == null) {
                    break;
                }

                if (_rowContainer != null && _swiping) {
                    // Cancel the MOVE animation
                    // (The refreshing will be performed by the CurrentSwipingView)
                    ViewCompat.animate(_rowContainer.getCurrentSwipingView())
                            .translationX(0)
                            .alpha(_alpha)
                            .setDuration(_animationTime)
                            .setListener(null);
                }

                _velocityTracker.recycle();
                _velocityTracker = null;
                _downX = 0;
                _downY = 0;
                _rowContainer = null;
                _rowContainerPosition = ListView.INVALID_POSITION;
                _swiping = false;
                break;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void performDismiss(RowContainer dismissView, int dismissPosition) {
        if (_currentPendingView != null && _currentPendingView == dismissView) {
            // Already pending
            _currentPendingView = null;
            processPendingDismisses(dismissView);
        } else {
            dismissCurrentPendingView();
            addPendingDismiss(dismissView);
        }
    }

    private void processPendingDismisses(RowContainer rowContainer) {
        // The direction comes from the gesture that last dismissed this row.
        if (rowContainer.dismissedLeft) {
            _swipeUndoControllerListener.onDismissedBySwipeLeft(_recyclerView, rowContainer.container);
        } else {
            _swipeUndoControllerListener.onDismissedBySwipeRight(_recyclerView, rowContainer.container);
        }

        // Delayed by one animation duration, then the row is reset to show its data for reuse.
        rowContainer.dataContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                rowContainer.dataContainer.setVisibility(View.VISIBLE);
                rowContainer.undoContainer.setVisibility(View.GONE);
                rowContainer.undoContainer.setTranslationX(0);
                rowContainer.undoContainer.setAlpha(1f);
            }
        }, _animationTime);
    }

    /**
     * Intercepts the touch event to handle the swipe of the touched child view.
     * @param recyclerView the recyclerView
     * @param event the touch event
     * @return true when one of the views is being swiped
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // Returns true only during ACTION_MOVE while a row is being swiped.
        return handleTouchEvent(event);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Do nothing
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        handleTouchEvent(event);
    }

    /**
     * Enables or disables (pauses or resumes) watching for swipe-to-dismiss gestures.
     *
     * @param enabled Whether or not to watch for gestures.
     */
    public void setEnabled(boolean enabled) {
        _paused = !enabled;
    }

    public class RowContainer {
        final View container;
        final View undoContainer;
        final View dataContainer;

        boolean dataContainerHasBeenDismissed;
        boolean dismissedLeft;

        public RowContainer(ViewGroup pRowView) {
            container = pRowView;
            undoContainer = pRowView.findViewById(R.id.undo_layout);
            dataContainer = pRowView.findViewById(R.id.content_layout);
            dataContainerHasBeenDismissed = false;
        }

        /**
         * According to the state of the current item, get the animated/swiping view BODY.
         *
         * @return the body view that need to be swiping/animated
         */
        View getCurrentSwipingView() {
            return dataContainerHasBeenDismissed ? undoContainer : dataContainer;
        }
    }

    /**
     * Restore RowContainer to its initial position
     *
     * @param UndoneContainer the view container
     */
    public void undoPendingDismiss(View UndoneContainer) {
        // Acts only when the given view is the current pending row; otherwise nothing changes.
        RowContainer _pendingDismiss = _currentPendingView != null && _currentPendingView.container == UndoneContainer ? _currentPendingView : null;

        if (_pendingDismiss != null) {
            // Restore undo mechanism
            _pendingDismiss.undoContainer.setVisibility(View.GONE);

            // Restore undoView values
            _pendingDismiss.dataContainer.setTranslationX(_viewWidth);
            _pendingDismiss.dataContainer.setAlpha(0f);
            _pendingDismiss.dataContainer.setVisibility(View.VISIBLE);

            // Animate undoView
            ViewCompat.animate(_pendingDismiss.dataContainer)
                    .translationX(0)
                    .alpha(1f)
                    .setDuration(_animationTime)
                    .setListener(null);

            _currentPendingView = null;
        }
    }

    /**
     * Validates the pending dismiss of the given row view.
     * @param viewToUpdate the view container
     */
    public void validatePendingDismiss(View viewToUpdate) {
        final RowContainer pendingDismiss = _currentPendingView != null && _currentPendingView.container == viewToUpdate ? _currentPendingView : null;
        if (pendingDismiss != null) {
            // This view is not pending anymore
            int position = _recyclerView.getChildAdapterPosition(pendingDismiss.container);
            // A second performDismiss on the pending row finalises it and notifies the controller.
            performDismiss(pendingDismiss, position);
        }
    }
}
