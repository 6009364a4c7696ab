/*
 * Fades one view in or out with an AlphaAnimation whose listener sets the view's final visibility.
 * The durations are read when a fade starts, so changing them only affects later fades.
 */
package com.ralvavan.utils.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Shows or hides a view with a fade, after a delay.
 */
public class FadeAnimator {

    private final View _view;
    private long _fadeInDuration = 300;
    private long _fadeOutDuration = 300;
    /**
     * Start offset of each fade, in milliseconds; 0 unless set.
     */
    private long _durationBetweenAnimation;

    public FadeAnimator(View view) {
        _view = view;
    }

    public void setFadeInDuration(long duration) {
        _fadeInDuration = duration;
    }

    public void setFadeOutDuration(long duration) {
        _fadeOutDuration = duration;
    }

    /**
     * @param duration the delay before a fade starts
     */
    public void setDurationBetweenAnnaimation(long duration) {
        _durationBetweenAnimation = duration;
    }

    /**
     * Fades the view in; it ends VISIBLE.
     */
    public void makeViewVisibleAfterAnimation() {
        fade(0f, 1f, _fadeInDuration, View.VISIBLE);
    }

    /**
     * Fades the view out; it ends INVISIBLE.
     */
    public void makeViewInvisibleAfterAnimation() {
        fade(1f, 0f, _fadeOutDuration, View.INVISIBLE);
    }

    private void fade(float from, float to, long duration, final int endVisibility) {
        // Skips the fade when the view already has the target visibility and no animation is
        // attached; a fade running the other way has an animation, so it is replaced rather than
        // ignored.
        if (_view.getVisibility() == endVisibility && _view.getAnimation() == null) {
            return;
        }
        _view.clearAnimation();
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(duration);
        animation.setStartOffset(_durationBetweenAnimation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Makes the view shown during a fade in that starts from INVISIBLE or GONE.
                _view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The alpha animation does not keep its end alpha, so the visibility set here is
                // what keeps a faded-out view hidden.
                _view.setVisibility(endVisibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        _view.startAnimation(animation);
    }
}
