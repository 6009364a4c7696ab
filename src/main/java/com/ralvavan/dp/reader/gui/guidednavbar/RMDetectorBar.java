/*
 * Builds a horizontal bar of navigation image buttons and turns their clicks into calls on an
 * INavigationBarListener given through setNavigationBarListener. The constructor picks one of two
 * layouts by display size. Both place previous on the left, a centred group holding first and
 * close in the middle, and next on the right; they differ in the drawables used and in where the
 * middle background is drawn. In right-to-left mode the previous and next buttons swap their
 * actions. Clicks are ignored while the inherited isBeingAnimated returns true, and each action is
 * dropped while no listener is set.
 */
package com.ralvavan.dp.reader.gui.guidednavbar;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.readingmotion.INavigationBarListener;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

/**
 * Bar with buttons to navigate between reading motions.
 */
@Deprecated
public class RMDetectorBar extends RemoveableLinearLayout implements View.OnClickListener {

    /**
     * Button RM Detector Bar : RM Previous
     */
    private ImageView _buttonGoToPreviousRM;
    /**
     * Button RM Detector Bar : RM Initial
     */
    private ImageView _buttonGoToInitialRM;
    /**
     * Button RM Detector Bar : RM Next
     */
    private ImageView _buttonGoToNextRM;
    /**
     * Button RM Detector Bar : RM First
     */
    private ImageView _buttonGoToFirstRM;
    /**
     * Button RM Detector Bar : Close RMDetectorBar
     */
    private ImageView _buttonClose;

    /**
     * Listener for RMDetectorBar
     */
    private INavigationBarListener _onRMDetectorBarListener;

    /**
     * When true, onClick swaps the actions of the next and previous buttons; it is set only in the
     * constructor.
     */
    private boolean _RTL;

    public RMDetectorBar(Context context) {
        // Defaults to left-to-right.
        this(context, false);
    }

    public RMDetectorBar(Context context, boolean isRTL) {
        super(context);

        _RTL = isRTL;
        // isAvailableWidth casts the context to Activity, so this constructor needs an Activity
        // context or it throws ClassCastException.
        if (!isAvailableWidth()) {
            // layout for smartphone
            buildUIForSmartphone();
        } else {
            // layout for tablet
            buildUIForTablet();
        }
    }

    /**
     * Smartphone layout: the middle background covers the whole bar, and the arrows use the
     * _without_bc drawables as FIT_CENTER images.
     */
    public void buildUIForSmartphone() {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.BOTTOM);
        setBackgroundResource(R.drawable.afdpreader_navigation_bar_middle_background);

        // RM Next
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Next is created first but added last; only the order of the addView calls decides
        // placement.
        _buttonGoToNextRM = new ImageView(getContext());
        _buttonGoToNextRM.setLayoutParams(params);
        _buttonGoToNextRM.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _buttonGoToNextRM.setImageResource(R.drawable.afdpreader_navigation_bar_next_zones_without_bc);
        _buttonGoToNextRM.setOnClickListener(this);

        // RM Previous
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        _buttonGoToPreviousRM = new ImageView(getContext());
        _buttonGoToPreviousRM.setLayoutParams(params);
        _buttonGoToPreviousRM.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _buttonGoToPreviousRM.setImageResource(R.drawable.afdpreader_navigation_bar_previous_zones_without_bc);
        _buttonGoToPreviousRM.setOnClickListener(this);

        // This one params object is shared by the first, close and initial buttons, so changing it
        // later changes all three.
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        int heightPadding = Pixels.convertDipsToPixels(2);
        int widthPadding = Pixels.convertDipsToPixels(2);

        // RM First
        _buttonGoToFirstRM = new ImageView(getContext());
        _buttonGoToFirstRM.setLayoutParams(params);
        _buttonGoToFirstRM.setPadding(widthPadding, heightPadding, widthPadding, heightPadding);
        _buttonGoToFirstRM.setImageResource(R.drawable.afdpreader_ic_menu_gnav_begin);
        _buttonGoToFirstRM.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _buttonGoToFirstRM.setOnClickListener(this);

        // Button Close
        _buttonClose = new ImageView(getContext());
        _buttonClose.setLayoutParams(params);
        _buttonClose.setPadding(widthPadding, heightPadding, widthPadding, heightPadding);
        _buttonClose.setImageResource(R.drawable.afdpreader_ic_menu_gnav_close);
        _buttonClose.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _buttonClose.setOnClickListener(this);

        // RM Initial
        _buttonGoToInitialRM = new ImageView(getContext());
        _buttonGoToInitialRM.setLayoutParams(params);
        _buttonGoToInitialRM.setPadding(widthPadding, heightPadding, widthPadding, heightPadding);
        _buttonGoToInitialRM.setImageResource(R.drawable.afdpreader_ic_menu_gnav_resume);
        _buttonGoToInitialRM.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _buttonGoToInitialRM.setOnClickListener(this);

        // Layout
        LinearLayout lLayoutPrevious = new LinearLayout(getContext());
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lLayoutPrevious.setLayoutParams(params);
        lLayoutPrevious.setGravity(Gravity.BOTTOM);
        lLayoutPrevious.addView(_buttonGoToPreviousRM);

        // Layout
        LinearLayout lLayoutCenter = new LinearLayout(getContext());
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        // Pushes the first and close group 8 dp down from the top of the bar.
        int verticalPadding = Pixels.convertDipsToPixels(8);
        params.topMargin = verticalPadding;

        lLayoutCenter.setLayoutParams(params);
        lLayoutCenter.setOrientation(LinearLayout.HORIZONTAL);
        lLayoutCenter.setGravity(Gravity.CENTER);
        lLayoutCenter.addView(_buttonGoToFirstRM);
        lLayoutCenter.addView(_buttonClose);

        // Layout
        LinearLayout lLayoutMiddle = new LinearLayout(getContext());
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Weight 1 gives the middle container all width left after the previous and next wrappers,
        // which keeps those two pinned to the ends; its gravity then centres the group at the
        // bottom.
        params.weight = 1;
        lLayoutMiddle.setLayoutParams(params);
        lLayoutMiddle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lLayoutMiddle.addView(lLayoutCenter);

        // Layout
        LinearLayout lLayoutNext = new LinearLayout(getContext());
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lLayoutNext.setLayoutParams(params);
        lLayoutNext.setGravity(Gravity.BOTTOM);
        lLayoutNext.addView(_buttonGoToNextRM);

        // Add
        addView(lLayoutPrevious);
        addView(lLayoutMiddle);
        addView(lLayoutNext);
    }

    /**
     * Tablet layout: the bar itself has no background, the arrows are set as view backgrounds
     * using the zones drawables, and the middle background is applied only to the central group.
     */
    public void buildUIForTablet() {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.BOTTOM);

        LinearLayout.LayoutParams params;

        // RM Next
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        _buttonGoToNextRM = new ImageView(getContext());
        _buttonGoToNextRM.setLayoutParams(params);
        _buttonGoToNextRM.setBackgroundResource(R.drawable.afdpreader_navigation_bar_next_zones);
        _buttonGoToNextRM.setOnClickListener(this);

        // RM Previous
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        _buttonGoToPreviousRM = new ImageView(getContext());
        _buttonGoToPreviousRM.setLayoutParams(params);
        _buttonGoToPreviousRM.setBackgroundResource(R.drawable.afdpreader_navigation_bar_previous_zones);
        _buttonGoToPreviousRM.setOnClickListener(this);

        // As in the smartphone layout, this params object is shared by the first, close and
        // initial buttons.
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        int heightPadding = Pixels.convertDipsToPixels(2);
        int widthPadding = Pixels.convertDipsToPixels(2);

        // RM First
        _buttonGoToFirstRM = new ImageView(getContext());
        _buttonGoToFirstRM.setLayoutParams(params);
        _buttonGoToFirstRM.setPadding(widthPadding, heightPadding, widthPadding, heightPadding);
        _buttonGoToFirstRM.setImageResource(R.drawable.afdpreader_ic_menu_gnav_begin);
        _buttonGoToFirstRM.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _buttonGoToFirstRM.setOnClickListener(this);

        // Button Close
        _buttonClose = new ImageView(getContext());
        _buttonClose.setLayoutParams(params);
        _buttonClose.setPadding(widthPadding, heightPadding, widthPadding, heightPadding);
        _buttonClose.setImageResource(R.drawable.afdpreader_ic_menu_gnav_close);
        _buttonClose.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _buttonClose.setOnClickListener(this);

        // RM Initial
        _buttonGoToInitialRM = new ImageView(getContext());
        _buttonGoToInitialRM.setLayoutParams(params);
        _buttonGoToInitialRM.setPadding(widthPadding, heightPadding, widthPadding, heightPadding);
        _buttonGoToInitialRM.setImageResource(R.drawable.afdpreader_ic_menu_gnav_resume);
        _buttonGoToInitialRM.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _buttonGoToInitialRM.setOnClickListener(this);

        // Layout
        LinearLayout lLayoutPrevious = new LinearLayout(getContext());
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lLayoutPrevious.setLayoutParams(params);
        lLayoutPrevious.setGravity(Gravity.BOTTOM);
        lLayoutPrevious.addView(_buttonGoToPreviousRM);

        // Layout
        LinearLayout lLayoutCenter = new LinearLayout(getContext());
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        int verticalPadding = Pixels.convertDipsToPixels(8);
        params.topMargin = verticalPadding;

        lLayoutCenter.setLayoutParams(params);
        lLayoutCenter.setOrientation(LinearLayout.HORIZONTAL);
        lLayoutCenter.setGravity(Gravity.CENTER);
        // Unlike the smartphone layout, only the central group gets the middle background here.
        lLayoutCenter.setBackgroundResource(R.drawable.afdpreader_navigation_bar_middle_background);
        lLayoutCenter.addView(_buttonGoToFirstRM);
        lLayoutCenter.addView(_buttonClose);

        // Layout
        LinearLayout lLayoutMiddle = new LinearLayout(getContext());
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.weight = 1;
        lLayoutMiddle.setLayoutParams(params);
        lLayoutMiddle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lLayoutMiddle.addView(lLayoutCenter);

        // Layout
        LinearLayout lLayoutNext = new LinearLayout(getContext());
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lLayoutNext.setLayoutParams(params);
        lLayoutNext.setGravity(Gravity.BOTTOM);
        lLayoutNext.addView(_buttonGoToNextRM);

        // Add
        addView(lLayoutPrevious);
        addView(lLayoutMiddle);
        addView(lLayoutNext);
    }

    /**
     * Returns true, which selects the tablet layout, only when both display dimensions exceed 550
     * raw pixels, not dp. For example, 480x800 gives false and 800x1280 gives true. Metrics are
     * read from the default display of the Activity's window manager.
     */
    public boolean isAvailableWidth() {

        // test size
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return (metrics.heightPixels > 550 && metrics.widthPixels > 550);
    }

    @Override
    public void onClick(View view) {

        // Clicks that arrive while the bar is animating are dropped, not queued.
        if (!isBeingAnimated()) {
            // The clicked view is matched by identity against the stored buttons; a view that
            // matches none of them does nothing.
            if (view == _buttonGoToFirstRM) {
                performGoToFirstRM();
            } else if (view == _buttonGoToNextRM) {
                // Under RTL the next button calls performGoToPreviousRM and the previous button
                // calls performGoToNextRM; the swap happens only here.
                if (_RTL) {
                    performGoToPreviousRM();
                } else {
                    performGoToNextRM();
                }
            } else if (view == _buttonGoToPreviousRM) {
                if (_RTL) {
                    performGoToNextRM();
                } else {
                    performGoToPreviousRM();
                }
            } else if (view == _buttonGoToInitialRM) {
                performGoToInitialRM();
            } else if (view == _buttonClose) {
                performQuit();
            }
        }
    }

    /**
     * Each perform method forwards to the listener and does nothing when none is set. Calling one
     * directly skips both the animation check and the RTL swap in onClick.
     */
    public void performGoToFirstRM() {
        if (_onRMDetectorBarListener != null) {
            _onRMDetectorBarListener.toFirst(this);
        }
    }

    /**
     * goToInitialRM takes no argument, unlike the other listener calls, which receive this bar.
     */
    public void performGoToInitialRM() {
        if (_onRMDetectorBarListener != null) {
            _onRMDetectorBarListener.goToInitialRM();
        }
    }

    public void performGoToNextRM() {
        if (_onRMDetectorBarListener != null) {
            _onRMDetectorBarListener.toNext(this);
        }
    }

    public void performGoToPreviousRM() {
        if (_onRMDetectorBarListener != null) {
            _onRMDetectorBarListener.toPrevious(this);
        }
    }

    public void performQuit() {
        if (_onRMDetectorBarListener != null) {
            _onRMDetectorBarListener.quit(this);
        }
    }

    /**
     * Replaces any earlier listener; passing null turns every button into a no-op.
     */
    public void setNavigationBarListener(INavigationBarListener onRMDetectorBarListener) {
        this._onRMDetectorBarListener = onRMDetectorBarListener;
    }
}
