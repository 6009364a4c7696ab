/*
 * Builds two unattached no-connection banners, a long one and a short one, and lets the user
 * switch between them by tapping their alert container. getNoInternetView inflates the selected
 * variant on first use. Each tap handler puts the other banner into the tapped banner's parent,
 * flips the static flag and cross-fades the two through animate. displayNoInternetViewIfAvailable
 * detaches both cached banners and drops them, so the next request inflates fresh views.
 */
package com.ralvavan.storekit.view.generic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.RelativeLayout;

import com.ralvavan.kiosk.R;

public class NoInternetJeromeView {

    /**
     * Static, so a switch made through one instance changes which variant every other instance
     * returns from getNoInternetView; it starts on the long variant.
     */
    private static boolean IS_NO_INTERNET_LONG_VIEW = true;
    private RelativeLayout _noInternetLongView;
    private RelativeLayout _noInternetShortView;
    private Context _context = null;

    public NoInternetJeromeView(Context context) {
        _context = context;
    }

    /**
     * Cross-fades over the platform short animation time: viewShow is made visible at alpha 0 and
     * fades to 1 while viewGone fades to 0. With isAnimatingFromLeft the outgoing view also slides
     * left by the root's width; otherwise the incoming view's translation is animated back to 0,
     * which undoes that slide when the long banner returns.
     */
    private void animate(final View viewGone, final View viewShow, boolean isAnimatingFromLeft, final ViewGroup rootView) {
        viewShow.setAlpha(0f);
        viewShow.setVisibility(View.VISIBLE);

        int duration = _context.getResources().getInteger(android.R.integer.config_shortAnimTime);

        ViewPropertyAnimator animatorGone = viewGone.animate().alpha(0f).setDuration(duration).setListener(new
                AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });

        if (isAnimatingFromLeft) {
            animatorGone.translationX(-rootView.getWidth());
        }

        ViewPropertyAnimator animatorShow = viewShow.animate().alpha(1f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewShow.setAlpha(1f);
                    }
                });

        if (!isAnimatingFromLeft) {
            animatorShow.translationX(0);
        }
    }

    /**
     * Removes each cached banner from any parent and nulls its field, so the next getter call
     * inflates a new view with a new click listener.
     */
    protected void displayNoInternetViewIfAvailable() {
        if (_noInternetLongView != null) {
            ViewGroup parent = (ViewGroup) _noInternetLongView.getParent();
            if (parent != null) {
                parent.removeView(_noInternetLongView);
            }

            _noInternetLongView = null;
        }

        if (_noInternetShortView != null) {
            ViewGroup parent = (ViewGroup) _noInternetShortView.getParent();
            if (parent != null) {
                parent.removeView(_noInternetShortView);
            }

            _noInternetShortView = null;
        }
    }

    protected RelativeLayout getNoInternetLongView() {
        if (_noInternetLongView == null) {
            _noInternetLongView = (RelativeLayout) LayoutInflater.from(_context).inflate(R.layout.no_internet_layout, null, false);

            _noInternetLongView.findViewById(R.id.alert_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewGroup parent = (ViewGroup) _noInternetLongView.getParent();
                    // Does nothing unless the long banner is attached, because the short banner is
                    // added to that same parent.
                    if (parent != null) {
                        //Change view
                        if (_noInternetShortView == null) {
                            _noInternetShortView = getNoInternetShortVersionView();
                        }

                        // A view can have only one parent, so the short banner leaves any earlier
                        // parent first; addView would throw otherwise.
                        ViewGroup shortParent = (ViewGroup) _noInternetShortView.getParent();
                        if (shortParent != null)
                            shortParent.removeView(_noInternetShortView);

                        parent.addView(_noInternetShortView);

                        // Set before animating so later getNoInternetView calls return the short
                        // banner.
                        IS_NO_INTERNET_LONG_VIEW = false;

                        animate(_noInternetLongView, _noInternetShortView, true, parent);
                    }
                }
            });
        }

        return _noInternetLongView;
    }

    protected RelativeLayout getNoInternetShortVersionView() {
        if (_noInternetShortView == null) {
            _noInternetShortView = (RelativeLayout) LayoutInflater.from(_context).inflate
                    (R.layout.no_internet_short_version_layout, null, false);

            _noInternetShortView.findViewById(R.id.alert_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewGroup parent = (ViewGroup) _noInternetShortView.getParent();
                    if (parent != null) {
                        //Change view
                        if (_noInternetLongView == null) {
                            _noInternetLongView = getNoInternetLongView();
                        }

                        ViewGroup longParent = (ViewGroup) _noInternetLongView.getParent();
                        if (longParent != null)
                            longParent.removeView(_noInternetLongView);

                        parent.addView(_noInternetLongView);

                        IS_NO_INTERNET_LONG_VIEW = true;

                        animate(_noInternetShortView, _noInternetLongView, false, parent);
                    }
                }
            });
        }

        return _noInternetShortView;
    }

    /**
     * Lazily inflates the variant chosen by the static flag; the returned banner is inflated
     * without a parent, so the caller must attach it.
     */
    public RelativeLayout getNoInternetView() {
        return IS_NO_INTERNET_LONG_VIEW ? getNoInternetLongView() : getNoInternetShortVersionView();
    }
}
