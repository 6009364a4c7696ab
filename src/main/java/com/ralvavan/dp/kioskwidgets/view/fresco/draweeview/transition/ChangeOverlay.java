package com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.transition;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.GradientOverlayDraweeView;

/**
 * A {@link android.transition.Transition} that animates the overlay alpha of a {@link GradientOverlayDraweeView}.
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ChangeOverlay extends Transition
{
    /**
     * Namespaced key, so this value cannot collide with keys stored by other transitions in the
     * same values map.
     */
    private static final String PROPNAME_OVERLAY_ALPHA = "com.quafadas.dp.kioskwidgets:changeoverlay:overlayAlpha";


    public ChangeOverlay()
    {
        super();
    }

    public ChangeOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }



    /**
     * Only GradientOverlayDraweeView instances get a value. For other views createAnimator finds
     * no key and returns null.
     */
    private void captureValues(TransitionValues transitionValues)
    {
        final View view = transitionValues.view;
        if (view instanceof GradientOverlayDraweeView)
        {
            GradientOverlayDraweeView frescoView = (GradientOverlayDraweeView) view;
            int alpha = frescoView.getOverlayAlpha();

            transitionValues.values.put(PROPNAME_OVERLAY_ALPHA, alpha);
        }
    }


    /**
     * This method is the callback method for movements that <em>enter</em> a scene. This method is
     * called on the transition after the scene change has been applied. This is the appropriate
     * time to capture whatever information is desired at the final state of the View. As with
     * {@link #captureStartValues(TransitionValues)}, this method should fill in the values of the
     * transitionValues parameter based on the view object that is passed in as the
     * transitionValues.view object. Also as with <code>captureStartValues()</code>, this method
     * should only be called by the transition system; it should not be called directly.
     *
     * @param transitionValues The holder for any values that the Transition wishes to store.
     *                         Values are stored in the <code>values</code> field of this
     *                         TransitionValues object and are keyed from string values defined in
     *                         the Transition class (or subclasses).
     * @see #captureStartValues(TransitionValues)
     * @see #createAnimator(ViewGroup, TransitionValues, TransitionValues)
     */
    @Override
    public void captureEndValues(TransitionValues transitionValues)
    {
        captureValues(transitionValues);
    }


    /**
     * This method is the callback method for movements that <em>leave</em> a scene. This method is
     * called on the transition before any scene-change or other changes are applied (which might
     * change the values for the called View). This is the appropriate time to capture whatever
     * position/property/whatever information is desired at the initial state of the View. As with
     * {@link #captureEndValues(TransitionValues)}, this method should fill in the values of the
     * transitionValues parameter based on the view object that is passed in as the
     * transitionValues.view object. Also as with <code>captureEndValues()</code>, this method
     * should only be called by the transition system; it should not be called directly.
     *
     * @param transitionValues The holder for any values that the Transition wishes to store.
     *                         Values are stored in the <code>values</code> field of this
     *                         TransitionValues object and are keyed from string values defined in
     *                         the Transition class (or subclasses).
     * @see #captureEndValues(TransitionValues)
     * @see #createAnimator(ViewGroup, TransitionValues, TransitionValues)
     */
    @Override
    public void captureStartValues(TransitionValues transitionValues)
    {
        captureValues(transitionValues);
    }

    /**
     * Returns null, meaning no animation, when either side lacks a captured alpha, when either
     * view is not a GradientOverlayDraweeView, or when both alphas are equal.
     */
    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues)
    {
        // Cancel BEFORE doing anything
        if (startValues == null || endValues == null || !startValues.values.containsKey(PROPNAME_OVERLAY_ALPHA) || !endValues.values.containsKey(PROPNAME_OVERLAY_ALPHA))
        {
            return null;
        }


        ValueAnimator animator = null;


        // Get values
        // ------------------

        int startOverlayAlpha = (Integer) startValues.values.get(PROPNAME_OVERLAY_ALPHA);
        // Values were stored as autoboxed Integers by captureValues, so these casts hold whenever
        // the key is present.
        int endOverlayAlpha = (Integer) endValues.values.get(PROPNAME_OVERLAY_ALPHA);

        // Make animator
        // ------------------

        if (startValues.view instanceof GradientOverlayDraweeView && endValues.view instanceof GradientOverlayDraweeView)
        {
            final GradientOverlayDraweeView endView = (GradientOverlayDraweeView) endValues.view;

            if (startOverlayAlpha != endOverlayAlpha)
            {
                // Interpolates whole alpha steps between the two captured values, for example 0 to
                // 255.
                animator = ValueAnimator.ofInt(startOverlayAlpha, endOverlayAlpha);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation)
                    {
                        Object overlay = animation.getAnimatedValue();
                        if (overlay != null)
                        {
                            // Only the end view is updated on each frame; the start view keeps its
                            // captured alpha.
                            endView.setOverlayAlpha((Integer) overlay);
                        }
                    }
                });

                // The transition's interpolator may be null, and ValueAnimator then uses linear
                // interpolation.
                animator.setInterpolator(getInterpolator());
            }
        }


        return animator;

    }
}
