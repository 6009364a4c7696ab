/*
 * Queues added and removed view holders, then starts one view property animation per holder when
 * runPendingAnimations is called, removals first, and reports each end to RecyclerView. animateAdd
 * and animateRemove put the view in its first state and queue the holder; run moves it to the
 * running list; finish takes it out and dispatches. endAnimation and endAnimations cancel and
 * flush the queues. Moves and changes are reported finished at once and return false, so they
 * never ask for a pass.
 */
package com.ralvavan.framework.utils.widgets.recycler;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Item animator whose add and remove animations are given by subclasses: startX puts the view
 * in its first state, animX builds the animation to its last state, endX leaves it in a clean
 * state once the animation ends or is cancelled. Moves and changes are applied without
 * animation.
 */
public abstract class BaseItemAnimator extends SimpleItemAnimator {

    /**
     * Holders already in their first state whose animation waits for runPendingAnimations.
     */
    private final List<RecyclerView.ViewHolder> _pendingAdds = new ArrayList<RecyclerView.ViewHolder>();
    private final List<RecyclerView.ViewHolder> _pendingRemoves = new ArrayList<RecyclerView.ViewHolder>();
    /**
     * Holders whose animation has started and whose end is not yet dispatched; finish uses removal
     * from this list as a guard, so each holder is dispatched once even if both the end and cancel
     * callbacks reach it.
     */
    private final List<RecyclerView.ViewHolder> _running = new ArrayList<RecyclerView.ViewHolder>();

    /**
     * The default returns the animator unchanged, so without an override the add runs with no
     * property change; an override sets end values and returns the animator to start.
     */
    protected ViewPropertyAnimatorCompat animAdd(View view, ViewPropertyAnimatorCompat animation) {
        return animation;
    }

    protected ViewPropertyAnimatorCompat animRemove(View view, ViewPropertyAnimatorCompat animation) {
        return animation;
    }

    /**
     * Called before the holder is queued, so the view shows its first state until the pass starts.
     */
    protected void startAdd(View view) {
    }

    protected void startRemove(View view) {
    }

    /**
     * Called whether the add ended, was cancelled or was flushed while still pending, so it must
     * leave the view usable in any of these cases.
     */
    protected void endAdd(View view) {
    }

    protected void endRemove(View view) {
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        // Cancels and flushes any earlier animation of this holder first, so one holder never sits
        // in two queues.
        endAnimation(holder);
        startAdd(holder.itemView);
        _pendingAdds.add(holder);
        // Returning true asks RecyclerView to call runPendingAnimations.
        return true;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        startRemove(holder.itemView);
        _pendingRemoves.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        // The view is left where layout put it, and false tells RecyclerView there is nothing to
        // run.
        dispatchMoveFinished(holder);
        return false;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
        dispatchChangeFinished(oldHolder, true);
        // The new holder is dispatched only when it is a distinct one, so a change in place is not
        // reported twice.
        if (newHolder != null && newHolder != oldHolder) {
            dispatchChangeFinished(newHolder, false);
        }
        return false;
    }

    @Override
    public void runPendingAnimations() {
        // Removals start first, but nothing delays the adds, so both start in the same pass.
        for (RecyclerView.ViewHolder holder : _pendingRemoves) {
            run(holder, false);
        }
        // Cleared after the loop; run never touches the pending lists, so the iteration is
        // undisturbed.
        _pendingRemoves.clear();
        for (RecyclerView.ViewHolder holder : _pendingAdds) {
            run(holder, true);
        }
        _pendingAdds.clear();
    }

    private void run(final RecyclerView.ViewHolder holder, final boolean add) {
        final View view = holder.itemView;
        ViewPropertyAnimatorCompat animation = ViewCompat.animate(view);
        animation = add ? animAdd(view, animation) : animRemove(view, animation);
        // Added before start so isRunning stays true for the whole animation.
        _running.add(holder);
        animation.setListener(new ViewPropertyAnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(View v) {
                // Detaches the listener from the view's shared animator, so a later animation of
                // the same view that sets no listener does not call back this holder.
                ViewCompat.animate(view).setListener(null);
                finish(holder, add);
            }

            @Override
            public void onAnimationCancel(View v) {
                finish(holder, add);
            }
        }).start();
    }

    private void finish(RecyclerView.ViewHolder holder, boolean add) {
        if (!_running.remove(holder)) {
            return;
        }
        if (add) {
            endAdd(holder.itemView);
            dispatchAddFinished(holder);
        } else {
            endRemove(holder.itemView);
            dispatchRemoveFinished(holder);
        }
        // The global end is sent only once nothing is pending or running.
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        // Cancelling a running animation reaches finish through onAnimationCancel, which
        // dispatches it; the pending checks below cover holders not yet started.
        ViewCompat.animate(holder.itemView).cancel();
        if (_pendingAdds.remove(holder)) {
            endAdd(holder.itemView);
            dispatchAddFinished(holder);
            if (!isRunning()) {
                dispatchAnimationsFinished();
            }
        }
        if (_pendingRemoves.remove(holder)) {
            endRemove(holder.itemView);
            dispatchRemoveFinished(holder);
            if (!isRunning()) {
                dispatchAnimationsFinished();
            }
        }
    }

    @Override
    public void endAnimations() {
        // Copies, because endAnimation removes from the list being walked.
        for (RecyclerView.ViewHolder holder : new ArrayList<RecyclerView.ViewHolder>(_pendingAdds)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<RecyclerView.ViewHolder>(_pendingRemoves)) {
            endAnimation(holder);
        }
        // Cancelling calls finish, which removes from _running, hence the copy.
        for (RecyclerView.ViewHolder holder : new ArrayList<RecyclerView.ViewHolder>(_running)) {
            ViewCompat.animate(holder.itemView).cancel();
        }
        // Sent here in any case, possibly after finish has already sent it.
        dispatchAnimationsFinished();
    }

    @Override
    public boolean isRunning() {
        return !_pendingAdds.isEmpty() || !_pendingRemoves.isEmpty() || !_running.isEmpty();
    }
}
