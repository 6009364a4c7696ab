/*
 * Wraps a sliding panel's content in a LinearLayout together with a 16 dp translucent shadow
 * strip, and fades a dark dim behind the panel as it opens or closes. setContentView records the
 * caller's view and then calls setSlidingSide, which rebuilds the wrapper for the current side, so
 * the shadow is placed again on every side change. setState adjusts the background before
 * delegating, while the superclass still holds the previous visible state.
 */
package com.ralvavan.framework.utils.widgets.sliding;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavan.framework.R;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;

/**
 * {@link SlidingView} variant that draws a shadow on the inner side of the sliding
 * direction.
 */
public class DecoratedSlidingView extends SlidingView {

    /**
     * The caller's own view, kept apart from _contentView, which after wrapping is the
     * LinearLayout; while it is null, setSlidingSide only updates the side.
     */
    private View _wrappedView;

    public DecoratedSlidingView(Context context) {
        this(context, null);
    }

    public DecoratedSlidingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DecoratedSlidingView(Context context, AttributeSet attrs, int commitReference) {
        super(context, attrs, commitReference);
    }

    @Override
    public void setContentView(View view) {
        // Assigned before the side is applied so that setSlidingSide finds a view to wrap.
        _wrappedView = view;
        super.setContentView(view);
        // The view is first bound unwrapped by the superclass, then bound again inside the shadow
        // wrapper for the current side.
        setSlidingSide(_side);
    }

    @Override
    public void setSlidingSide(int side) {
        super.setSlidingSide(side);
        if (_wrappedView == null)
            return;

        // When the raw view is still inside the previous wrapper, it is detached first, since
        // Android's addView throws for a child that already has a parent.
        if (_contentView instanceof ViewGroup)
            if (((ViewGroup)_contentView).indexOfChild(_wrappedView) != -1)
                ((ViewGroup)_wrappedView.getParent()).removeView(_wrappedView);
        removeAllViews();

        LinearLayout wrapper = null;
        // Each case orders content and strip so the shadow sits on the edge facing away from the
        // anchored side: LEFT places it after the content, at its right edge, and BOTTOM places it
        // above. The strip has weight 0, and alpha 64 out of 255 gives about a quarter of full
        // opacity.
        switch (side) {
            case Gravity.LEFT:
            case Gravity.START:
                wrapper = new LinearLayout(getContext()) {{
                    setOrientation(LinearLayout.HORIZONTAL);
                    addView(_wrappedView);
                    addView(new View(getContext()) {{
                        setLayoutParams(new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(16), ViewGroup.LayoutParams.MATCH_PARENT, 0));
                        setBackgroundResource(R.drawable.af_shadow15_left);
                        getBackground().setAlpha(64);
                    }});
                }};
                break;
            case Gravity.RIGHT:
            case Gravity.END:
                wrapper = new LinearLayout(getContext()) {{
                    setOrientation(HORIZONTAL);
                    addView(new View(getContext()) {{
                        setLayoutParams(new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(16), ViewGroup.LayoutParams.MATCH_PARENT, 0));
                        setBackgroundResource(R.drawable.af_shadow15_right);
                        getBackground().setAlpha(64);
                    }});
                    addView(_wrappedView);
                }};
                break;
            case Gravity.TOP:
                wrapper = new LinearLayout(getContext()) {{
                    setOrientation(LinearLayout.VERTICAL);
                    addView(_wrappedView);
                    addView(new View(getContext()) {{
                        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(16), 0));
                        setBackgroundResource(R.drawable.af_shadow15_up);
                        getBackground().setAlpha(64);
                    }});
                }};
                break;
            case Gravity.BOTTOM:
                wrapper = new LinearLayout(getContext()) {{
                    setOrientation(LinearLayout.VERTICAL);
                    addView(new View(getContext()) {{
                        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(16), 0));
                        setBackgroundResource(R.drawable.af_shadow15_down);
                        getBackground().setAlpha(64);
                    }});
                    addView(_wrappedView);
                }};
                break;
        }
        // A side value matching no case leaves wrapper null, so nothing is bound here.
        if (wrapper != null)
            super.setContentView(wrapper);
    }

    @Override
    public void setState(boolean isOnState, boolean animate, boolean forceInitialPlacement) {
        // This runs before super updates _visible, so the comparison sees the previous state. A
        // change with animate set fades the 0x90000000 dim in or out over ANIM_TIME (250 ms).
        // Otherwise the final background is applied at once.
        if (_visible != isOnState && animate)
            ObjectAnimator.ofObject(this, "backgroundColor", new ArgbEvaluator(), isOnState? 0 : 0x90000000, isOnState? 0x90000000 : 0).setDuration(SlidingView.ANIM_TIME).start();
        else {
            // Also reached when the state is unchanged, as in the forced placement from measuring,
            // so the background is set again without a fade.
            if (isOnState)
                setBackgroundColor(0x90000000);
            else
                AQViewUtils.setBackgroundDrawable(this, null);
        }
        super.setState(isOnState, animate, forceInitialPlacement);
    }
}
