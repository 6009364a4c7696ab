/*
 * Makes tree rows slide horizontally in or out when a group expands or collapses. A dispatch marks
 * the child rows' flat positions in _scheduledAnimations and rebinds the list. When the glue
 * adapter next builds a view at such a position, it starts a slide and moves it into
 * _runningAnimations. Expand changes the tree first and then slides the new rows in. Collapse
 * slides rows out and changes the tree only when the last slide ends, and a runnable posted 300 ms
 * later forces any pending collapse and clears both maps.
 */
package com.ralvavan.framework.utils.widgets.treelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.AbsListView;

import java.util.HashMap;
import java.util.Map;

public class AnimatedTreeListView extends TreeListView {

    // Constants

    private static final boolean DEBUG = false;

    static final AbsListView.LayoutParams sDefaultLP = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

    private final static int ANIM_TIME = 250;

    /**
     * Caps how many rows are scheduled per toggle: in a 60-row group only positions left to left +
     * 24 slide.
     */
    private static final int MAX_ANIM_PENDING = 25;


    /**
     * Collapse slides speed up as they leave, while expand slides use sDecelerate and slow down as
     * they arrive.
     */
    static final Interpolator sAccelerate = new AccelerateInterpolator();

    static final Interpolator sDecelerate = new DecelerateInterpolator();

    /**
     * Group whose collapse is waiting for its slides to end.
     */
    protected int _collapsingGroup;

    /**
     * False while a collapse has slid out but has not yet reached the tree structure and listener.
     */
    protected boolean _hasDispatchedCollapse = true;

    protected boolean _needsTransientClean = false;

    /**
     * Maps a flat position to a direction, true for collapse and false for expand, for rows not
     * yet bound.
     */
    protected SparseArray<Boolean> _scheduledAnimations = new SparseArray<Boolean>();

    /**
     * Started slides and their rows, used to hide each row and to detect the last end.
     */
    protected Map<Animation, View> _runningAnimations = new HashMap<Animation, View>();



    // Animation listeners
    private Animation.AnimationListener _collapseAnimationListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationStart(Animation animation)
        {
            log("Collapse start (pending: " + _scheduledAnimations.size() + ", running: " + _runningAnimations.size() + ")");
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            log("Collapse end (pending: " + _scheduledAnimations.size() + ", running: " + _runningAnimations.size() + ") " + animation.hashCode());
            View v = _runningAnimations.get(animation);
            if (v != null)
            {
                // The row stays blank until the deferred collapse removes it from the adapter.
                v.setVisibility(View.GONE);
            }
            // Slides already dropped by a timeout or a new schedule are absent here, so they
            // cannot trigger a second collapse.
            boolean wasRunning = _runningAnimations.remove(animation) != null;
            // We're done collapsing all animated views, dispatch collapse
            if (wasRunning && _runningAnimations.isEmpty())
            {
                log("No animation running, dispatching collapse");
                // Only now is the glue structure pruned and the listener told.
                AnimatedTreeListView.super.dispatchGroupCollapsed(_collapsingGroup);
                _hasDispatchedCollapse = true;
            }
        }
    };

    private Animation.AnimationListener _expandAnimationListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationStart(Animation animation)
        {
            log("Expand start (pending: " + _scheduledAnimations.size() + ", running: " + _runningAnimations.size() + ")");
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            log("Expand end (pending: " + _scheduledAnimations.size() + ", running: " + _runningAnimations.size() + ")");
            // After the last expand slide, rebinding resets every row to default params, and
            // clearing the schedule stops unbound positions from sliding later.
            _runningAnimations.remove(animation);
            // All animations expanding done
            if (_runningAnimations.isEmpty())
            {
                log("Expanding done.");
                ((AnimatedTreeGlueAdapter) getAdapter()).notifyDataSetChanged();
                _scheduledAnimations.clear();
            }
        }
    };

    private Runnable _animationTimeOut = new Runnable()
    {
        /*
         * Run this after we've timed out waiting on some animations and we dispatch the appropriate
         * events.
         */
        @Override
        public void run()
        {
            // If some slides never started, for instance because their rows were off screen and
            // never bound, or have not ended within 300 ms, the collapse is applied anyway and
            // later ends are ignored.
            checkForPendingCollapse();
            _scheduledAnimations.clear();
            _runningAnimations.clear();
        }
    };


    // The adapter knows how to run the animations and how to bind
    // the new views.
    private class AnimatedTreeGlueAdapter extends TreeGlueAdapter
    {

        public AnimatedTreeGlueAdapter(ITreeAdapter treeAdapter)
        {
            super(treeAdapter);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            log("Getting view " + position);
            // Call super to get view recycling for free
            View v = super.getView(position, convertView, parent);

            Boolean shouldAnimate = _scheduledAnimations.get(position, null);

            if (shouldAnimate != null)
            {
                // Animate the new view
                Node n = _glueAdapter.getNodeForPosition(position);
                int positionInAdapter = _glueAdapter.getPositionInNode(n, position);

                // Params are set before the animation is built, because CollapseAnimation restores
                // whatever params the view has after measuring.
                v.setLayoutParams(createLayoutParams(v, shouldAnimate, position, positionInAdapter));
                Animation a = createAnimation(v, shouldAnimate, position, positionInAdapter);
                a.setAnimationListener(shouldAnimate ? _collapseAnimationListener : _expandAnimationListener);

                v.startAnimation(a);

                // Removing the entry keeps a later rebind of this position from starting a second
                // slide.
                _scheduledAnimations.remove(position);
                _runningAnimations.put(a, v);

                log("Scheduled animation for view " + position + " is now live, it will " +
                        (shouldAnimate ? "collapse" : "expand") + " and starts at " + v.getLayoutParams().height +
                        " " + a.hashCode());
            }
            else
            {
                // Recycled views may carry params or an animation from an earlier slide, so both
                // are reset here.
                v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                v.clearAnimation();
            }

            // Collapse ends set rows to GONE, and a recycled view would otherwise keep that.
            v.setVisibility(View.VISIBLE);
            return v;

        }

    };

    // CollapseAnimation
    private class CollapseAnimation extends Animation
    {

        View _target;

        int _base;

        boolean _collapse;

        /**
         * Measures the row at the list's exact width and free height under the default params,
         * then restores its own params and keeps the natural height in _base.
         */
        CollapseAnimation(View target, boolean collapse, int positionInNode)
        {
            _target = target;
            _collapse = collapse;

            ViewGroup.LayoutParams lp = target.getLayoutParams();
            _target.setLayoutParams(sDefaultLP);
            _target.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec
                    .UNSPECIFIED));
            _target.setLayoutParams(lp);

            // Height of the view measured with default layout params
            _base = target.getMeasuredHeight();

            // Diagnostics

            log("Created animation " + this.hashCode() + " for view " + _target + " with a base of " + _base);
            setDuration(ANIM_TIME);
            setInterpolator(collapse ? sAccelerate : sDecelerate);

        }

        /**
         * The factor goes from 0 to 1 on collapse and from 1 to 0 on expand. For a 400-pixel row
         * at interpolated time 0.5, both shift it 200 pixels right, so collapse ends off the right
         * edge and expand ends in place.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation)
        {

            // Slide the view horizontally

            final float factor = _collapse ? interpolatedTime : 1 - interpolatedTime;

            Matrix m = transformation.getMatrix();
            m.setTranslate(factor * _target.getMeasuredWidth(), 0);

        }

        @Override
        public boolean willChangeTransformationMatrix()
        {
            return true;
        }

        @Override
        public boolean willChangeBounds()
        {
            return true;
        }

    }


    // Listener surrogate

    @Override
    protected void dispatchGroupCollapsed(int position)
    {
        // A collapse still waiting on slides is applied first, before _collapsingGroup is
        // overwritten.
        checkForPendingCollapse();
        _collapsingGroup = position;
        _hasDispatchedCollapse = false; // we've got some animations to do ...

        // This node exists only while the group is expanded, and its inclusive range gives the
        // rows to slide out.
        TreeGlueAdapter.Node n = _glueAdapter.getChildrenNode(position);
        if (n != null)
        {
            scheduleCollapsedAnimation(true, n._left, n._right);
        }

    }

    @Override
    protected void dispatchGroupExpanded(int position)
    {

        checkForPendingCollapse();
        _collapsingGroup = position;
        // The tree expands at once, so the child rows exist when their scheduled positions are
        // bound.
        super.dispatchGroupExpanded(position);

        TreeGlueAdapter.Node n = _glueAdapter.getChildrenNode(position);
        if (n != null)
        {
            scheduleCollapsedAnimation(false, n._left, n._right);
        }

    }

    private void checkForPendingCollapse()
    {
        if (!_hasDispatchedCollapse)
        {
            super.dispatchGroupCollapsed(_collapsingGroup);
            _hasDispatchedCollapse = true;
        }
    }



    @SuppressLint("NewApi")
    private void scheduleCollapsedAnimation(boolean isCollapsing, int left, int right)
    {
        // Dropping the previous toggle's slides means a stale collapse end finds nothing to
        // dispatch. The rebind below is what makes getView start the new slides.
        _scheduledAnimations.clear();
        _runningAnimations.clear();

        // Try to keep a smooth experience
        for (int i = left; i <= right && _scheduledAnimations.size() < MAX_ANIM_PENDING; i++)
        {
            log("Scheduling animation for " + (getFirstVisiblePosition() + i));
            _scheduledAnimations.put(i, isCollapsing);
        }

        ((AnimatedTreeGlueAdapter) getAdapter()).notifyDataSetChanged();

        // Only the newest schedule's timeout remains, and it runs 50 ms longer than ANIM_TIME.
        removeCallbacks(_animationTimeOut);
        postDelayed(_animationTimeOut, 300);
    }

    /**
     * Subclass hook, where a null flag means expand.
     */
    protected Animation createAnimation(View target, Boolean shouldAnimate, int position, int positionInAdapter)
    {
        return new CollapseAnimation(target, shouldAnimate != null ? shouldAnimate : false, positionInAdapter);
    }

    /**
     * Subclass hook; by default an animating row gets the same params as any other row.
     */
    protected AbsListView.LayoutParams createLayoutParams(View target, Boolean shouldAnimate, int position, int positionInAdapter)
    {
        return new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // Overrides

    public AnimatedTreeListView(Context c)
    {
        super(c);
    }

    /**
     * Provides a newly configured {@link AnimatedTreeGlueAdapter} to be used for animation events.
     *
     * @param treeView
     */
    @Override
    public void setTreeAdapter(ITreeAdapter treeView)
    {

        // Installs the animating glue adapter, which the casts to AnimatedTreeGlueAdapter
        // elsewhere rely on.
        _treeAdapter = treeView;

        _glueAdapter = treeView != null ? new AnimatedTreeGlueAdapter(_treeAdapter) : null;
        super.setAdapter(_glueAdapter);
    }



    // Utilities
    private static void log(String msg)
    {
    }

}
