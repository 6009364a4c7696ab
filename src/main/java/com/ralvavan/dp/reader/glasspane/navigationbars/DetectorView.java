/*
 * Builds the guided-navigation button bar and turns taps into calls on an INavigationBarListener.
 * It places a previous button at the start, go-to-first and close buttons centred in a stretching
 * middle area, and a next button at the end. The constructor picks one of two layouts from the
 * display size; both keep this arrangement and differ in how the next and previous buttons and the
 * backgrounds are drawn. onClick maps each button to a listener call, swaps next and previous in
 * right-to-left mode, and ignores taps while the view is being animated.
 */
package com.ralvavan.dp.reader.glasspane.navigationbars;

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

public class DetectorView extends RemoveableLinearLayout implements View.OnClickListener {

    // listener
    private INavigationBarListener _barListener;

    // navigation buttons
    private ImageView _buttonGoToNextRM, _buttonGoToPreviousRM, _buttonGoToFirstRM, _buttonClose;

    /**
     * Fixed at construction and read only by onClick, so the buttons keep their physical places
     * and only their meaning flips.
     */
    private boolean _RTL = false;

    public DetectorView(Context context) {
        this(context, false);
    }

    public DetectorView(Context context, boolean isRTL) {
        super(context);
        _RTL = isRTL;
        // Both branches create the same four buttons, so onClick works the same whichever layout
        // is built.
        if (!isAvailableWidth()) {
            buildUIForSmartphone();
        }
        else {
            buildUIForTablet();
        }
    }

    /**
     * True only when both display height and width exceed 550 pixels: a 540 x 960 display gets the
     * smartphone layout and an 800 x 1280 display the tablet one. Raw pixels are compared, and the
     * context must be an Activity for the cast.
     */
    public boolean isAvailableWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return !(metrics.heightPixels <= 550 || metrics.widthPixels <= 550);
    }

    /**
     * The whole bar carries the middle background, and the next and previous arrows are images
     * scaled with FIT_CENTER, unlike the tablet layout where they are background drawables.
     */
    public void buildUIForSmartphone() {

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.BOTTOM);
        setBackgroundResource(R.drawable.afdpreader_navigation_bar_middle_background);

        // -------------
        // Next
        // -------------
        _buttonGoToNextRM = new ImageView(getContext());
        // Fills the bar height and takes the image's width.
        _buttonGoToNextRM.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        _buttonGoToNextRM.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _buttonGoToNextRM.setImageResource(R.drawable.afdpreader_navigation_bar_next_zones_without_bc);
        _buttonGoToNextRM.setOnClickListener(this);

        // -------------
        // Previous
        // -------------
        _buttonGoToPreviousRM = new ImageView(getContext());
        _buttonGoToPreviousRM.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        _buttonGoToPreviousRM.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _buttonGoToPreviousRM.setImageResource(R.drawable.afdpreader_navigation_bar_previous_zones_without_bc);
        _buttonGoToPreviousRM.setOnClickListener(this);


        // One LayoutParams object is shared by the go-to-first and close buttons, so changing it
        // affects both.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Both values are 2 dips, so the go-to-first and close icons get the same inset on every
        // side.
        int padding = Pixels.convertDipsToPixels(2);
        int paddingRight = Pixels.convertDipsToPixels(2);

        // -------------
        // Go to begin
        // -------------

        _buttonGoToFirstRM = new ImageView(getContext());
        _buttonGoToFirstRM.setLayoutParams(params);
        _buttonGoToFirstRM.setPadding(paddingRight, padding, paddingRight, padding);
        _buttonGoToFirstRM.setImageResource(R.drawable.afdpreader_ic_menu_gnav_begin);
        _buttonGoToFirstRM.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _buttonGoToFirstRM.setOnClickListener(this);

        // -------------
        // Close button
        // -------------

        _buttonClose = new ImageView(getContext());
        _buttonClose.setLayoutParams(params);
        _buttonClose.setPadding(paddingRight, padding, paddingRight, padding);
        _buttonClose.setImageResource(R.drawable.afdpreader_ic_menu_gnav_close);
        _buttonClose.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _buttonClose.setOnClickListener(this);

        // -----------------
        // Container
        // -----------------
        LinearLayout previousContainer = new LinearLayout(getContext());
        previousContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        previousContainer.setGravity(Gravity.BOTTOM);
        previousContainer.addView(_buttonGoToPreviousRM);

        LinearLayout container1 = new LinearLayout(getContext());
        container1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        container1.setOrientation(LinearLayout.HORIZONTAL);
        container1.setGravity(Gravity.CENTER);


        container1.addView(_buttonGoToFirstRM);
        container1.addView(_buttonClose);

        LinearLayout container2 = new LinearLayout(getContext());
        LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Weight 1 makes this container take all width left over by the previous and next
        // containers, which keeps the middle buttons centred between them.
        param.weight = 1;
        container2.setLayoutParams(param);
        // Bottom-aligned so the middle group lines up with the next and previous buttons, whose
        // containers also sit at the bottom.
        container2.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        container2.addView(container1);

        LinearLayout nextContainer = new LinearLayout(getContext());
        nextContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        nextContainer.setGravity(Gravity.BOTTOM);
        nextContainer.addView(_buttonGoToNextRM);


        // Child order fixes the on-screen order of previous, middle group and next, whatever _RTL
        // is.
        addView(previousContainer);
        addView(container2);
        addView(nextContainer);

    }

    /**
     * Same structure as the smartphone layout, but the bar itself has no background: next and
     * previous use their own background drawables, and only the middle group gets the middle
     * background.
     */
    public void buildUIForTablet() {

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.BOTTOM);

        // -------------
        // Next
        // -------------
        _buttonGoToNextRM = new ImageView(getContext());
        _buttonGoToNextRM.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // As a background the drawable stretches to the button's bounds instead of being scaled
        // with FIT_CENTER.
        _buttonGoToNextRM.setBackgroundResource(R.drawable.afdpreader_navigation_bar_next_zones);
        _buttonGoToNextRM.setOnClickListener(this);

        // -------------
        // Previous
        // -------------
        _buttonGoToPreviousRM = new ImageView(getContext());
        _buttonGoToPreviousRM.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        _buttonGoToPreviousRM.setBackgroundResource(R.drawable.afdpreader_navigation_bar_previous_zones);
        _buttonGoToPreviousRM.setOnClickListener(this);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        int padding = Pixels.convertDipsToPixels(2);
        int paddingRight = Pixels.convertDipsToPixels(2);

        // -------------
        // Go to begin
        // -------------

        _buttonGoToFirstRM = new ImageView(getContext());
        _buttonGoToFirstRM.setLayoutParams(params);
        _buttonGoToFirstRM.setPadding(paddingRight, padding, paddingRight, padding);
        _buttonGoToFirstRM.setImageResource(R.drawable.afdpreader_ic_menu_gnav_begin);
        _buttonGoToFirstRM.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _buttonGoToFirstRM.setOnClickListener(this);

        // -------------
        // Close button
        // -------------

        _buttonClose = new ImageView(getContext());
        _buttonClose.setLayoutParams(params);
        _buttonClose.setPadding(paddingRight, padding, paddingRight, padding);
        _buttonClose.setImageResource(R.drawable.afdpreader_ic_menu_gnav_close);
        _buttonClose.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _buttonClose.setOnClickListener(this);

        // -----------------
        // Container
        // -----------------
        LinearLayout previousContainer = new LinearLayout(getContext());
        previousContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        previousContainer.setGravity(Gravity.BOTTOM);
        previousContainer.addView(_buttonGoToPreviousRM);

        LinearLayout container1 = new LinearLayout(getContext());
        container1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        container1.setOrientation(LinearLayout.HORIZONTAL);

        container1.setGravity(Gravity.CENTER);
        container1.setBackgroundResource(R.drawable.afdpreader_navigation_bar_middle_background);


        container1.addView(_buttonGoToFirstRM);
        container1.addView(_buttonClose);

        LinearLayout container2 = new LinearLayout(getContext());
        LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        param.weight = 1;
        container2.setLayoutParams(param);
        container2.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        container2.addView(container1);

        LinearLayout nextContainer = new LinearLayout(getContext());
        nextContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        nextContainer.setGravity(Gravity.BOTTOM);
        nextContainer.addView(_buttonGoToNextRM);

        addView(previousContainer);
        addView(container2);
        addView(nextContainer);

    }

    @Override
    public void onClick(View v) {
        // Taps during an animation are dropped, not queued.
        if (!isBeingAnimated()) {
            if (v == _buttonGoToFirstRM) {
                performGoToFirstRM();
            } else if ((v == _buttonGoToNextRM && !_RTL) || (v == _buttonGoToPreviousRM && _RTL)) {
                performGoToNextRM();
            } else if ((v == _buttonGoToNextRM && _RTL) || (v == _buttonGoToPreviousRM && !_RTL)) {
                performGoToPreviousRM();
            } else if (v == _buttonClose) {
                performQuit();
            }
        }
    }

    /**
     * Callable directly as well as from onClick; each perform method passes this view to the
     * listener and does nothing when there is no listener.
     */
    public void performGoToFirstRM() {
        if (_barListener != null) {
            _barListener.toFirst(this);
        }
    }

    public void performGoToNextRM() {
        if (_barListener != null) {
            _barListener.toNext(this);
        }
    }

    public void performGoToPreviousRM() {
        if (_barListener != null) {
            _barListener.toPrevious(this);
        }
    }

    public void performQuit() {
        if (_barListener != null) {
            _barListener.quit(this);
        }
    }

    /**
     * Replaces any earlier listener; null turns off every button's action.
     */
    public void setBarListener(INavigationBarListener listener) {
        _barListener = listener;
    }
}
