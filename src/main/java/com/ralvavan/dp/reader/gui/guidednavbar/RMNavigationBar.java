/*
 * A horizontal navigation bar of image buttons forwards taps to an INavigationBarListener. A
 * previous-zone button sits on the left, a next-zone button on the right, and a middle group holds
 * first, reflow, zoom out, zoom in and close. The constructor picks a smartphone or tablet build
 * from the display size reported by isAvailableWidth. Both builds create the same views and
 * nesting and differ only in where backgrounds and zone drawables are applied. The enable methods
 * set a tag on the zone buttons or the enabled flag on the zoom buttons. onClick reads that state,
 * swaps next and previous when RTL, and calls a perform method, which does nothing until a
 * listener is set.
 */
package com.ralvavan.dp.reader.gui.guidednavbar;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.readingmotion.INavigationBarListener;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

/**
 * The Class RMNavigationBar.
 */
@Deprecated
public class RMNavigationBar extends RemoveableLinearLayout implements View.OnClickListener
{

    /** The log tag. */
    private static final String LOG_TAG = RMNavigationBar.class.getSimpleName();

    /**
     * Tag put on a zone button when it is disabled. onClick treats any tag other than
     * TAG_BUTTON_ENABLE as disabled, so a tap on that button quits instead of navigating.
     */
    private static String TAG_BUTTON_DISABLE = "ButtonDisable";

    /**
     * Tag put on an enabled zone button. onClick compares the view's tag to this field with ==, so
     * it matches only when the tag is this same String reference, as set by enableGoToNextRMButton
     * or enableGoToPreviousRMButton.
     */
    private static String TAG_BUTTON_ENABLE = "ButtonEnable";

    /** The _button close. */
    private ImageView _buttonClose;

    /** The _button decrease zoom. */
    private ImageView _buttonDecreaseZoom;

    /** The _button go to first rm. */
    private ImageView _buttonGoToFirstRM;

    /** The _button go to next rm. */
    private ImageView _buttonGoToNextRM;

    /** The _button go to previous rm. */
    private ImageView _buttonGoToPreviousRM;

    /** The _button increase zoom. */
    private ImageView _buttonIncreaseZoom;

    /** The _button switch reflow mode. */
    private ImageView _buttonGoToReflow;

    /** The _on rm detector bar listener. */
    private INavigationBarListener _onRMDetectorBarListener;

    /** The _rTL. */
    private boolean _RTL = false;

    /**
     * Instantiates a new rM navigation bar.
     *
     * @param context the context
     */
    public RMNavigationBar(Context context)
    {
        // Delegates with rtl false, so the next button goes forward and the previous button goes
        // back.
        this(context, false);
    }

    /**
     * Instantiates a new rM navigation bar.
     *
     * @param context the context
     * @param rtl the rtl
     */
    public RMNavigationBar(Context context, boolean rtl)
    {
        super(context);
        // Stored before either build runs. Only onClick reads it, to swap the meaning of the next
        // and previous buttons.
        _RTL = rtl;

        // The context must be an Activity, because isAvailableWidth casts it to reach the window
        // manager. For example, a 480x800 display fails the width test and gets the smartphone
        // build, while 800x1280 passes both tests and gets the tablet build.
        if (!isAvailableWidth())
        {
            buildUIForSmartphone();
        }
        else
        {
            buildUIForTablet();
        }
    }

    /**
     * Perfom go to reflow.
     */
    private void perfomGoToReflow()
    {
        // Does nothing when no listener is set. Unlike the navigation and quit calls, it passes no
        // reference to this bar.
        if (_onRMDetectorBarListener != null)
            _onRMDetectorBarListener.goToReflow();
    }

    /**
     * Builds the ui for smartphone.
     */
    public void buildUIForSmartphone()
    {
        // In this build the whole bar carries the middle background drawable, whereas the tablet
        // build puts it only on the middle group.
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.afdpreader_navigation_bar_middle_background);

        // The zone buttons get no drawable here; enableGoToNextRMButton sets it below and must run
        // after the field is assigned, because it dereferences the field. On narrow displays it
        // sets an image, which FIT_CENTER scales to the full bar height.
        _buttonGoToNextRM = new ImageView(getContext());
        _buttonGoToNextRM.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _buttonGoToNextRM.setScaleType(ScaleType.FIT_CENTER);
        _buttonGoToNextRM.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        _buttonGoToNextRM.setOnClickListener(this);
        enableGoToNextRMButton(true);

        _buttonGoToPreviousRM = new ImageView(getContext());
        _buttonGoToPreviousRM.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _buttonGoToPreviousRM.setScaleType(ScaleType.FIT_CENTER);
        _buttonGoToPreviousRM.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        _buttonGoToPreviousRM.setOnClickListener(this);
        enableGoToPreviousRMButton(true);

        // This one LayoutParams object is shared by the first, close, zoom-in, zoom-out and reflow
        // buttons, so changing it would change all five. The later assignments to params create
        // new objects and leave these buttons untouched.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Both paddings are 2 dp converted to pixels for the current screen density and applied on
        // all four sides of each middle button.
        int paddingVertical = Pixels.convertDipsToPixels(2);
        int paddingHorizontal = Pixels.convertDipsToPixels(2);
        _buttonGoToFirstRM = new ImageView(getContext());
        _buttonGoToFirstRM.setLayoutParams(params);
        _buttonGoToFirstRM.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        _buttonGoToFirstRM.setImageResource(R.drawable.afdpreader_ic_menu_gnav_begin);
        _buttonGoToFirstRM.setScaleType(ScaleType.FIT_CENTER);
        _buttonGoToFirstRM.setOnClickListener(this);

        _buttonClose = new ImageView(getContext());
        _buttonClose.setLayoutParams(params);
        _buttonClose.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        _buttonClose.setImageResource(R.drawable.afdpreader_ic_menu_gnav_close);
        _buttonClose.setScaleType(ScaleType.FIT_CENTER);
        _buttonClose.setOnClickListener(this);

        _buttonIncreaseZoom = new ImageView(getContext());
        _buttonIncreaseZoom.setLayoutParams(params);
        _buttonIncreaseZoom.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        _buttonIncreaseZoom.setImageResource(R.drawable.afdpreader_ic_menu_gnav_zoom_in);
        _buttonIncreaseZoom.setScaleType(ScaleType.FIT_CENTER);
        _buttonIncreaseZoom.setOnClickListener(this);

        _buttonDecreaseZoom = new ImageView(getContext());
        _buttonDecreaseZoom.setLayoutParams(params);
        _buttonDecreaseZoom.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        _buttonDecreaseZoom.setImageResource(R.drawable.afdpreader_ic_menu_gnav_zoom_out);
        _buttonDecreaseZoom.setScaleType(ScaleType.FIT_CENTER);
        _buttonDecreaseZoom.setOnClickListener(this);

        _buttonGoToReflow = new ImageView(getContext());
        _buttonGoToReflow.setLayoutParams(params);
        _buttonGoToReflow.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        _buttonGoToReflow.setImageResource(R.drawable.afdpreader_reflow_button);
        _buttonGoToReflow.setScaleType(ScaleType.FIT_CENTER);
        _buttonGoToReflow.setOnClickListener(this);
        // Runs only after _buttonGoToReflow exists. Whatever the argument, it leaves the button
        // disabled and gone.
        enableGoToReflowButton(false);

        // The previous button sits alone in a wrap-content zone that pins it to the bottom of the
        // bar.
        LinearLayout previousZoneLayout = new LinearLayout(getContext());
        previousZoneLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        previousZoneLayout.setGravity(Gravity.BOTTOM);
        previousZoneLayout.addView(_buttonGoToPreviousRM);

        LinearLayout middleLayout = new LinearLayout(getContext());
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The 8 dp top margin keeps the middle group off the bar's top edge, while globalLayout's
        // bottom gravity anchors it at the bottom.
        params.topMargin = Pixels.convertDipsToPixels(8);
        middleLayout.setLayoutParams(params);
        middleLayout.setOrientation(HORIZONTAL);
        middleLayout.setGravity(Gravity.CENTER);

        // Left-to-right order of the middle group: first, reflow (gone), zoom out, zoom in, close.
        middleLayout.addView(_buttonGoToFirstRM);
        middleLayout.addView(_buttonGoToReflow);
        middleLayout.addView(_buttonDecreaseZoom);
        middleLayout.addView(_buttonIncreaseZoom);
        middleLayout.addView(_buttonClose);

        LinearLayout globalLayout = new LinearLayout(getContext());
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Weight 1 lets this container take the width left over by the two zone layouts, so the
        // middle group is centred between them.
        params.weight = 1;
        globalLayout.setLayoutParams(params);
        globalLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        globalLayout.addView(middleLayout);

        LinearLayout nextZoneLayout = new LinearLayout(getContext());
        nextZoneLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nextZoneLayout.setGravity(Gravity.BOTTOM);
        nextZoneLayout.addView(_buttonGoToNextRM);

        // Children are added previous, middle, next, so the previous zone is always at the left
        // edge and the next zone at the right whatever _RTL is. RTL changes only what the taps do.
        addView(previousZoneLayout);
        addView(globalLayout);
        addView(nextZoneLayout);
    }

    /**
     * Builds the ui for tablet.
     */
    public void buildUIForTablet()
    {
        // No bar background is set here; only middleLayout gets one below. The zone buttons get no
        // FIT_CENTER because on wide displays their drawables are set as backgrounds, not images.
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);

        _buttonGoToNextRM = new ImageView(getContext());
        _buttonGoToNextRM.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _buttonGoToNextRM.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        _buttonGoToNextRM.setOnClickListener(this);
        // On a display that passes isAvailableWidth, this sets the zone drawable as the button
        // background.
        enableGoToNextRMButton(true);

        _buttonGoToPreviousRM = new ImageView(getContext());
        _buttonGoToPreviousRM.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _buttonGoToPreviousRM.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        _buttonGoToPreviousRM.setOnClickListener(this);
        enableGoToPreviousRMButton(true);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int paddingVertical = Pixels.convertDipsToPixels(2);
        int paddingHorizontal = Pixels.convertDipsToPixels(2);
        _buttonGoToFirstRM = new ImageView(getContext());
        _buttonGoToFirstRM.setLayoutParams(params);
        _buttonGoToFirstRM.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        _buttonGoToFirstRM.setImageResource(R.drawable.afdpreader_ic_menu_gnav_begin);
        _buttonGoToFirstRM.setScaleType(ScaleType.FIT_CENTER);
        _buttonGoToFirstRM.setOnClickListener(this);

        _buttonClose = new ImageView(getContext());
        _buttonClose.setLayoutParams(params);
        _buttonClose.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        _buttonClose.setImageResource(R.drawable.afdpreader_ic_menu_gnav_close);
        _buttonClose.setScaleType(ScaleType.FIT_CENTER);
        _buttonClose.setOnClickListener(this);

        _buttonIncreaseZoom = new ImageView(getContext());
        _buttonIncreaseZoom.setLayoutParams(params);
        _buttonIncreaseZoom.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        _buttonIncreaseZoom.setImageResource(R.drawable.afdpreader_ic_menu_gnav_zoom_in);
        _buttonIncreaseZoom.setScaleType(ScaleType.FIT_CENTER);
        _buttonIncreaseZoom.setOnClickListener(this);

        _buttonDecreaseZoom = new ImageView(getContext());
        _buttonDecreaseZoom.setLayoutParams(params);
        _buttonDecreaseZoom.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        _buttonDecreaseZoom.setImageResource(R.drawable.afdpreader_ic_menu_gnav_zoom_out);
        _buttonDecreaseZoom.setScaleType(ScaleType.FIT_CENTER);
        _buttonDecreaseZoom.setOnClickListener(this);

        _buttonGoToReflow = new ImageView(getContext());
        _buttonGoToReflow.setLayoutParams(params);
        _buttonGoToReflow.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        _buttonGoToReflow.setImageResource(R.drawable.afdpreader_reflow_button);
        _buttonGoToReflow.setScaleType(ScaleType.FIT_CENTER);
        _buttonGoToReflow.setOnClickListener(this);
        enableGoToReflowButton(false);

        LinearLayout previousZoneLayout = new LinearLayout(getContext());
        previousZoneLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        previousZoneLayout.setGravity(Gravity.BOTTOM);
        previousZoneLayout.addView(_buttonGoToPreviousRM);

        LinearLayout middleLayout = new LinearLayout(getContext());
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = Pixels.convertDipsToPixels(8);
        middleLayout.setLayoutParams(params);
        middleLayout.setOrientation(HORIZONTAL);
        middleLayout.setGravity(Gravity.CENTER);
        // Unlike the smartphone build, only this middle group carries the background drawable.
        middleLayout.setBackgroundResource(R.drawable.afdpreader_navigation_bar_middle_background);

        middleLayout.addView(_buttonGoToFirstRM);
        middleLayout.addView(_buttonGoToReflow);
        middleLayout.addView(_buttonDecreaseZoom);
        middleLayout.addView(_buttonIncreaseZoom);
        middleLayout.addView(_buttonClose);

        LinearLayout globalLayout = new LinearLayout(getContext());
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        globalLayout.setLayoutParams(params);
        globalLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        globalLayout.addView(middleLayout);

        LinearLayout nextZoneLayout = new LinearLayout(getContext());
        nextZoneLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nextZoneLayout.setGravity(Gravity.BOTTOM);
        nextZoneLayout.addView(_buttonGoToNextRM);

        addView(previousZoneLayout);
        addView(globalLayout);
        addView(nextZoneLayout);
    }

    /**
     * Enable decrease zoom rm button.
     *
     * @param enable the enable
     */
    public void enableDecreaseZoomRMButton(boolean enable)
    {
        // Enabling clears the background to none. Disabling stops click delivery, since a disabled
        // View does not call its OnClickListener, and sets a background drawable as the visual
        // cue.
        if (enable)
        {
            _buttonDecreaseZoom.setEnabled(true);
            AQViewUtils.setBackgroundDrawable(_buttonDecreaseZoom, null);
        }
        else
        {
            _buttonDecreaseZoom.setEnabled(false);
            _buttonDecreaseZoom.setBackgroundResource(R.drawable.afdpreader_navigation_bar_enable_button);
        }
    }

    /**
     * Enable go to next rm button.
     *
     * @param enable the enable
     */
    public void enableGoToNextRMButton(boolean enable)
    {
        if (enable)
        {
            // The tag is set before the drawable, and onClick relies only on the tag, not on the
            // image. isAvailableWidth is asked again on each call so the drawable call matches the
            // build: an image on narrow displays, a background on wide ones.
            _buttonGoToNextRM.setTag(TAG_BUTTON_ENABLE);
            if (!isAvailableWidth())
            {
                _buttonGoToNextRM.setImageResource(R.drawable.afdpreader_navigation_bar_next_zones_without_bc);
            }
            else
            {
                _buttonGoToNextRM.setBackgroundResource(R.drawable.afdpreader_navigation_bar_next_zones);
            }
        }
        else
        {
            // The button stays clickable while disabled. With this tag, a tap on it quits the
            // navigation instead of moving to another zone.
            _buttonGoToNextRM.setTag(TAG_BUTTON_DISABLE);
            if (!isAvailableWidth())
            {
                _buttonGoToNextRM.setImageResource(R.drawable.afdpreader_navbar_end_next_zones_button_without_bc);
            }
            else
            {
                _buttonGoToNextRM.setBackgroundResource(R.drawable.afdpreader_navigation_bar_next_end_button_normal);
            }
        }
    }

    /**
     * Enable go to previous rm button.
     *
     * @param enable the enable
     */
    public void enableGoToPreviousRMButton(boolean enable)
    {
        if (enable)
        {
            // Mirrors enableGoToNextRMButton: the tag decides what a tap does, and the display
            // size decides whether the drawable becomes an image or a background.
            _buttonGoToPreviousRM.setTag(TAG_BUTTON_ENABLE);
            if (!isAvailableWidth())
            {
                _buttonGoToPreviousRM.setImageResource(R.drawable.afdpreader_navigation_bar_previous_zones_without_bc);
            }
            else
            {
                _buttonGoToPreviousRM.setBackgroundResource(R.drawable.afdpreader_navigation_bar_previous_zones);
            }
        }
        else
        {
            // A disabled previous button also stays clickable, and onClick turns a tap on it into
            // performQuit.
            _buttonGoToPreviousRM.setTag(TAG_BUTTON_DISABLE);
            if (!isAvailableWidth())
            {
                _buttonGoToPreviousRM.setImageResource(R.drawable.afdpreader_navbar_end_previous_zones_button_without_bc);
            }
            else
            {
                _buttonGoToPreviousRM.setBackgroundResource(R.drawable.afdpreader_navigation_bar_previous_end_button_normal);
            }
        }
    }

    /**
     * Enable go to reflow button. The reflow button always stays hidden and disabled.
     *
     * @param enable the enable
     */
    public void enableGoToReflowButton(boolean enable)
    {
        // The argument is used only in this debug log, written when Debug.LOGENABLED is set.
        if (Debug.LOGENABLED)
        {
            Log.d("reflow btn", "enable: " + enable);
        }
        _buttonGoToReflow.setEnabled(false);
        _buttonGoToReflow.setVisibility(View.GONE);
        _buttonGoToReflow.setBackgroundResource(R.drawable.afdpreader_navigation_bar_enable_button);
    }

    /**
     * Enable increase zoom rm button.
     *
     * @param enable the enable
     */
    public void enableIncreaseZoomRMButton(boolean enable)
    {
        if (enable)
        {
            // Same rules as the zoom-out button: enabled means no background, disabled means
            // setEnabled(false) plus a background drawable.
            _buttonIncreaseZoom.setEnabled(true);
            AQViewUtils.setBackgroundDrawable(_buttonIncreaseZoom, null);
        }
        else
        {
            _buttonIncreaseZoom.setEnabled(false);
            _buttonIncreaseZoom.setBackgroundResource(R.drawable.afdpreader_navigation_bar_enable_button);
        }
    }

    /**
     * Whether the display is large enough in both dimensions for the tablet layout.
     */
    public boolean isAvailableWidth()
    {
        // The metrics are read fresh on each call, so the result follows the current display size.
        // Both dimensions must be strictly greater than 550 raw pixels, not dp. For example,
        // 550x1000 fails and 551x1000 passes.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.heightPixels > 550 && metrics.widthPixels > 550)
            return true;
        return false;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        // Taps that arrive while the superclass reports an animation are dropped before any
        // listener call.
        if(isBeingAnimated())
        {
            return;
        }

        // Buttons are matched by reference against the fields, so only the views made by the last
        // build are recognised.
        if (v == _buttonGoToFirstRM)
        {
            performGoToFirstRM();
        }
        else if (v == _buttonGoToNextRM)
        {
            // With _RTL false the next button calls performGoToNextRM. With _RTL true the same
            // enabled button calls performGoToPreviousRM.
            if (v.getTag() == TAG_BUTTON_ENABLE)
            {
                if (!_RTL)
                {
                    performGoToNextRM();
                }
                else
                {
                    performGoToPreviousRM();
                }
            }
            else
            {
                // A disabled zone button quits the navigation
                performQuit();
            }
        }
        else if (v == _buttonGoToPreviousRM)
        {
            // Mirror of the next-button branch: an enabled previous button goes back, or forward
            // when _RTL is true, and a disabled one quits.
            if (v.getTag() == TAG_BUTTON_ENABLE)
            {
                if (!_RTL)
                {
                    performGoToPreviousRM();
                }
                else
                {
                    performGoToNextRM();
                }
            }
            else
            {
                performQuit();
            }
        }
        else if (v == _buttonDecreaseZoom)
        {
            // Reached only while the button is enabled, because disabling the zoom buttons stops
            // their clicks from arriving.
            performDecreaseZoom();
        }
        else if (v == _buttonIncreaseZoom)
        {
            performIncreaseZoom();
        }
        else if (v == _buttonClose)
        {
            performQuit();
        }
        else if (v == _buttonGoToReflow)
        {
            perfomGoToReflow();
        }
    }

    /**
     * Perform decrease zoom.
     */
    public void performDecreaseZoom()
    {
        // Each perform method does nothing until setNavigationBarListener supplies a non-null
        // listener. The zoom callbacks take no arguments.
        if (_onRMDetectorBarListener != null)
            _onRMDetectorBarListener.decreaseZoom();

    }

    /**
     * Perform go to first rm.
     */
    public void performGoToFirstRM()
    {
        // The navigation and quit callbacks receive this bar as their argument.
        if (_onRMDetectorBarListener != null)
            _onRMDetectorBarListener.toFirst(this);
    }

    /**
     * Perform go to next rm.
     */
    public void performGoToNextRM()
    {
        if (_onRMDetectorBarListener != null)
            _onRMDetectorBarListener.toNext(this);
    }

    /**
     * Perform go to previous rm.
     */
    public void performGoToPreviousRM()
    {
        if (_onRMDetectorBarListener != null)
            _onRMDetectorBarListener.toPrevious(this);
    }

    /**
     * Perform increase zoom.
     */
    public void performIncreaseZoom()
    {
        if (_onRMDetectorBarListener != null)
            _onRMDetectorBarListener.increaseZoom();

    }

    /**
     * Perform quit.
     */
    public void performQuit()
    {
        // Reached from the close button and from a tap on a disabled zone button.
        if (_onRMDetectorBarListener != null)
            _onRMDetectorBarListener.quit(this);
    }

    /**
     * Sets the navigation bar listener.
     *
     * @param navigationBarListener the new navigation bar listener
     */
    public void setNavigationBarListener(INavigationBarListener navigationBarListener)
    {
        // Replaces any earlier listener; passing null makes every perform method do nothing. The
        // public perform methods can also be called directly, which skips the animation check and
        // the enable tags.
        _onRMDetectorBarListener = navigationBarListener;
    }

}
