/*
 * Asks for more data when a linear RecyclerView reaches its last item while moving forward, and
 * stops repeat requests until new items arrive. Scroll callbacks and touch drags each decide
 * whether the motion is forward and then call executeMove. executeMove shares the loading flag and
 * the cached counts across both paths.
 */
package com.ralvavan.storekit;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Endless scroll listener.<br>
 * Calls onLoadMore once loading has ended and the last item becomes visible while moving forward in the list.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener implements View.OnTouchListener {

    int _totalItemCount;
    int _lastVisibleItem;
    /**
     * Starts true, so the first request waits until the item count differs from the cached count
     * of 0.
     */
    private boolean _loading = true;
    private LinearLayoutManager _linearLayoutManager;
    private boolean _inDirection;
    private float _downX;
    private float _downY;

    public EndlessScrollListener(LinearLayoutManager linearLayoutManager) {
        _linearLayoutManager = linearLayoutManager;
    }

    public abstract void onLoadMore();

    private void executeMove(View view) {
        if (view instanceof ViewGroup) {

            int totalItemCount = _linearLayoutManager.getItemCount();
            int lastVisibleItem = _linearLayoutManager.findLastVisibleItemPosition();

            // Loading clears only after the count changes. Example: the cache holds 20, the count
            // becomes 40 and the last visible position is 19, so 40 > 19 and loading clears.
            if (_loading && (totalItemCount != _totalItemCount)) {
                if (totalItemCount > lastVisibleItem) {
                    _loading = false;
                }
            }

            _totalItemCount = totalItemCount;
            _lastVisibleItem = lastVisibleItem;

            // Fires when the last visible index is count - 1, such as 39 of 40. The flag is set
            // before the call so later scroll events do not request again.
            if (!_loading && lastVisibleItem == totalItemCount - 1) {
                _loading = true;
                onLoadMore();
            }
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        // Rechecks when a forward scroll settles, so stopping exactly at the end still triggers.
        if (_inDirection && newState == RecyclerView.SCROLL_STATE_IDLE) {
            executeMove(recyclerView);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Only a positive dx or dy counts as forward, meaning rightward or downward content
        // movement.
        _inDirection = (_linearLayoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL && dx > 0)
                || (_linearLayoutManager.getOrientation() == LinearLayoutManager.VERTICAL && dy > 0);

        if (_inDirection) {
            executeMove(recyclerView);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            _downX = event.getX();
            _downY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            _inDirection = false;
            // The drag is measured from where the gesture started.
            float prevX = _downX;
            float prevY = _downY;

            float curX = event.getX();
            float curY = event.getY();

            int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();

            // A finger moving up or left by more than the touch slop pulls content forward;
            // smaller drags are ignored.
            _inDirection = (
                    (_linearLayoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL && ((prevX - curX) > slop)) //Horizontal
                            || (_linearLayoutManager.getOrientation() == LinearLayoutManager.VERTICAL && ((prevY - curY) > slop)) //Vertical
            );

            if (_inDirection) {
                executeMove(v);
            }
        }
        // Returning false leaves the event to the view's own scrolling.
        return false;
    }

}
