/*
 * Builds a horizontal navigation bar of image buttons and forwards their clicks to an
 * INavigationBarListener. The constructor picks one of two layouts from the display size.
 * isAvailableWidth is asked again each time the next or previous button changes state, so the
 * matching drawables are used. The next and previous buttons keep their enabled state as a string
 * tag instead of View enablement. A disabled one stays clickable and quits, and the right-to-left
 * flag swaps which direction each one moves. Without a listener every click is ignored.
 */
package com.ralvavan.dp.reader.glasspane.navigationbars;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.readingmotion.INavigationBarListener;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

public class NavigationView extends RemoveableLinearLayout implements View.OnClickListener
{
	private static final String LOG_TAG = NavigationView.class.getSimpleName();
	
	/**
	 * onClick compares these tags by identity (==), so a tag must be set from these exact fields
	 * for the comparison to succeed.
	 */
	private static String TAG_BUTTON_DISABLE = "ButtonDisable";
	private static String TAG_BUTTON_ENABLE = "ButtonEnable";
	/**
	 * All six buttons are created by whichever build method the constructor runs; the enable
	 * methods and onClick rely on them being non-null.
	 */
	private ImageView _buttonGoToNextRM;
	private ImageView _buttonDecreaseZoom;
	private ImageView _buttonIncreaseZoom;
	private ImageView _buttonClose;
	private ImageView _buttonGoToFirstRM;
	private ImageView _buttonGoToPreviousRM;

	private INavigationBarListener _barListener;
	/**
	 * When true, the next button moves backward and the previous button moves forward (see
	 * onClick).
	 */
	private boolean _RTL;

	public NavigationView(Context context)
	{
		this(context, false);
	}

	/**
	 * The context must be an Activity, because isAvailableWidth casts it to read display metrics.
	 * For a 480x800 pixel display, width 480 is not above 550, so the smartphone layout is built.
	 */
	public NavigationView(Context context, boolean rtl)
	{
		super(context);
		_RTL = rtl;
		// Create Views
		if (!isAvailableWidth())
		{
			buildUIForSmartphone();
		}else {
			buildUIForTablet();
		}
	}

	/**
	 * Smartphone layout: the whole bar carries the middle background, and the next and previous
	 * arrows are drawn as scaled image content rather than backgrounds.
	 */
	public void buildUIForSmartphone()
	{
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		setBackgroundResource(R.drawable.afdpreader_navigation_bar_middle_background);

		LayoutParams nextParams;
		LayoutParams previousParams;
		LayoutParams centerParams;
		LayoutParams warpParams;

		_buttonGoToNextRM = new ImageView(getContext());
		nextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		_buttonGoToNextRM.setLayoutParams(nextParams);
		_buttonGoToNextRM.setScaleType(ScaleType.FIT_CENTER);
		_buttonGoToNextRM.setOnTouchListener(ButtonUtils.getFilterTouchListener());
		_buttonGoToNextRM.setOnClickListener(this);
		// Sets the enabled tag and the initial arrow image; it must run after the ImageView above
		// exists.
		enableGoToNextRMButton(true);

		_buttonGoToPreviousRM = new ImageView(getContext());
		previousParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		_buttonGoToPreviousRM.setLayoutParams(previousParams);
		_buttonGoToPreviousRM.setScaleType(ScaleType.FIT_CENTER);
		_buttonGoToPreviousRM.setOnTouchListener(ButtonUtils.getFilterTouchListener());
		_buttonGoToPreviousRM.setOnClickListener(this);
		enableGoToPreviousRMButton(true);
		
		// One LayoutParams instance is shared by all four center buttons, so a change to it
		// affects each of them.
		centerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		// 2 dp of padding around each center icon, converted to pixels for setPadding.
		int padding_y = Pixels.convertDipsToPixels(2);
		int padding_x = Pixels.convertDipsToPixels(2);
		
		_buttonGoToFirstRM = new ImageView(getContext());
		_buttonGoToFirstRM.setLayoutParams(centerParams);
		_buttonGoToFirstRM.setPadding(padding_x, padding_y, padding_x, padding_y);
		_buttonGoToFirstRM.setImageResource(R.drawable.afdpreader_ic_menu_gnav_begin);
		_buttonGoToFirstRM.setScaleType(ScaleType.FIT_CENTER);
		_buttonGoToFirstRM.setOnClickListener(this);

		_buttonClose = new ImageView(getContext());
		_buttonClose.setLayoutParams(centerParams);
		_buttonClose.setPadding(padding_x, padding_y, padding_x, padding_y);
		_buttonClose.setImageResource(R.drawable.afdpreader_ic_menu_gnav_close);
		_buttonClose.setScaleType(ScaleType.FIT_CENTER);
		_buttonClose.setOnClickListener(this);

		_buttonIncreaseZoom = new ImageView(getContext());
		_buttonIncreaseZoom.setLayoutParams(centerParams);
		_buttonIncreaseZoom.setPadding(padding_x, padding_y, padding_x, padding_y);
		_buttonIncreaseZoom.setImageResource(R.drawable.afdpreader_ic_menu_gnav_zoom_in);
		_buttonIncreaseZoom.setScaleType(ScaleType.FIT_CENTER);
		_buttonIncreaseZoom.setOnClickListener(this);

		_buttonDecreaseZoom = new ImageView(getContext());
		
		_buttonDecreaseZoom.setLayoutParams(centerParams);
		_buttonDecreaseZoom.setPadding(padding_x, padding_y, padding_x, padding_y);
		_buttonDecreaseZoom.setImageResource(R.drawable.afdpreader_ic_menu_gnav_zoom_out);
		_buttonDecreaseZoom.setScaleType(ScaleType.FIT_CENTER);
		_buttonDecreaseZoom.setOnClickListener(this);
		
		LinearLayout previousLinearLayout = new LinearLayout(getContext());
		previousLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		previousLinearLayout.setGravity(Gravity.BOTTOM);
		previousLinearLayout.addView(_buttonGoToPreviousRM);
		
		LinearLayout centerLinearLayout = new LinearLayout(getContext());
		centerLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		centerLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		centerLinearLayout.setGravity(Gravity.CENTER);
		centerLinearLayout.addView(_buttonGoToFirstRM);
		centerLinearLayout.addView(_buttonDecreaseZoom);
		centerLinearLayout.addView(_buttonIncreaseZoom);
		centerLinearLayout.addView(_buttonClose);
		
		// Weight 1 gives the center wrapper all leftover width, pushing the previous group to the
		// left edge and the next group to the right edge.
		warpParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		warpParams.weight = 1.0f;
		
		LinearLayout centerWarppingLinearLayout = new LinearLayout(getContext());
		centerWarppingLinearLayout.setLayoutParams(warpParams);
		centerWarppingLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		centerWarppingLinearLayout.addView(centerLinearLayout);
		
		LinearLayout nextLinearLayout = new LinearLayout(getContext());
		nextLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		nextLinearLayout.setGravity(Gravity.BOTTOM);
		nextLinearLayout.addView(_buttonGoToNextRM);
		
		// The order of these calls fixes the left-to-right order: previous, center group, next.
		addView(previousLinearLayout);
		addView(centerWarppingLinearLayout);
		addView(nextLinearLayout);
	}

	/**
	 * Tablet layout: same structure as the smartphone one, but the bar itself has no background.
	 * The middle background sits only on the center group, and the arrows are drawn as view
	 * backgrounds without a scale type.
	 */
	public void buildUIForTablet()
	{
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		LayoutParams nextParams;
		LayoutParams previousParams;
		LayoutParams centerParams;
		LayoutParams warpParams;

		_buttonGoToNextRM = new ImageView(getContext());
		nextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		_buttonGoToNextRM.setLayoutParams(nextParams);
		_buttonGoToNextRM.setOnTouchListener(ButtonUtils.getFilterTouchListener());
		_buttonGoToNextRM.setOnClickListener(this);
		enableGoToNextRMButton(true);

		_buttonGoToPreviousRM = new ImageView(getContext());
		previousParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		_buttonGoToPreviousRM.setLayoutParams(previousParams);
		_buttonGoToPreviousRM.setOnTouchListener(ButtonUtils.getFilterTouchListener());
		_buttonGoToPreviousRM.setOnClickListener(this);
		enableGoToPreviousRMButton(true);
		
		centerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		int padding_y = Pixels.convertDipsToPixels(2);
		int padding_x = Pixels.convertDipsToPixels(2);
		
		_buttonGoToFirstRM = new ImageView(getContext());
		_buttonGoToFirstRM.setLayoutParams(centerParams);
		_buttonGoToFirstRM.setPadding(padding_x, padding_y, padding_x, padding_y);
		_buttonGoToFirstRM.setImageResource(R.drawable.afdpreader_ic_menu_gnav_begin);
		_buttonGoToFirstRM.setScaleType(ScaleType.FIT_CENTER);
		_buttonGoToFirstRM.setOnClickListener(this);

		_buttonClose = new ImageView(getContext());
		_buttonClose.setLayoutParams(centerParams);
		_buttonClose.setPadding(padding_x, padding_y, padding_x, padding_y);
		_buttonClose.setImageResource(R.drawable.afdpreader_ic_menu_gnav_close);
		_buttonClose.setScaleType(ScaleType.FIT_CENTER);
		_buttonClose.setOnClickListener(this);

		_buttonIncreaseZoom = new ImageView(getContext());
		_buttonIncreaseZoom.setLayoutParams(centerParams);
		_buttonIncreaseZoom.setPadding(padding_x, padding_y, padding_x, padding_y);
		_buttonIncreaseZoom.setImageResource(R.drawable.afdpreader_ic_menu_gnav_zoom_in);
		_buttonIncreaseZoom.setScaleType(ScaleType.FIT_CENTER);
		_buttonIncreaseZoom.setOnClickListener(this);

		_buttonDecreaseZoom = new ImageView(getContext());
		
		_buttonDecreaseZoom.setLayoutParams(centerParams);
		_buttonDecreaseZoom.setPadding(padding_x, padding_y, padding_x, padding_y);
		_buttonDecreaseZoom.setImageResource(R.drawable.afdpreader_ic_menu_gnav_zoom_out);
		_buttonDecreaseZoom.setScaleType(ScaleType.FIT_CENTER);
		_buttonDecreaseZoom.setOnClickListener(this);
		
		LinearLayout previousLinearLayout = new LinearLayout(getContext());
		previousLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		previousLinearLayout.setGravity(Gravity.BOTTOM);
		previousLinearLayout.addView(_buttonGoToPreviousRM);
		
		LinearLayout centerLinearLayout = new LinearLayout(getContext());
		centerLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		centerLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		centerLinearLayout.setGravity(Gravity.CENTER);
		// Only the center group gets the middle background here, unlike the smartphone layout,
		// which puts it on the whole bar.
		centerLinearLayout.setBackgroundResource(R.drawable.afdpreader_navigation_bar_middle_background);
		centerLinearLayout.addView(_buttonGoToFirstRM);
		centerLinearLayout.addView(_buttonDecreaseZoom);
		centerLinearLayout.addView(_buttonIncreaseZoom);
		centerLinearLayout.addView(_buttonClose);
		
		warpParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		warpParams.weight = 1.0f;
		
		LinearLayout centerWarppingLinearLayout = new LinearLayout(getContext());
		centerWarppingLinearLayout.setLayoutParams(warpParams);
		centerWarppingLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		centerWarppingLinearLayout.addView(centerLinearLayout);
		
		LinearLayout nextLinearLayout = new LinearLayout(getContext());
		nextLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		nextLinearLayout.setGravity(Gravity.BOTTOM);
		nextLinearLayout.addView(_buttonGoToNextRM);
		
		addView(previousLinearLayout);
		addView(centerWarppingLinearLayout);
		addView(nextLinearLayout);
	}

	/**
	 * Disabling blocks clicks and shows a background drawable behind the icon; enabling clears
	 * that background by passing null.
	 */
	public void enableDecreaseZoomRMButton(boolean enable)
	{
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
	 * State is kept in the tag, not via setEnabled, so a disabled button still reaches onClick,
	 * which then quits. Small screens swap the image; large screens swap the background, matching
	 * how each build method draws the arrows.
	 */
	public void enableGoToNextRMButton(boolean enable)
	{
		if (enable)
		{
			_buttonGoToNextRM.setTag(TAG_BUTTON_ENABLE);
			if(!isAvailableWidth()){
				_buttonGoToNextRM.setImageResource(R.drawable.afdpreader_navigation_bar_next_zones_without_bc);
			}else {
				_buttonGoToNextRM.setBackgroundResource(R.drawable.afdpreader_navigation_bar_next_zones);
			}
		}
		else
		{
			_buttonGoToNextRM.setTag(TAG_BUTTON_DISABLE);
			if(!isAvailableWidth()){
				_buttonGoToNextRM.setImageResource(R.drawable.afdpreader_navbar_end_next_zones_button_without_bc);
			}else {
				_buttonGoToNextRM.setBackgroundResource(R.drawable.afdpreader_navigation_bar_next_end_button_normal);
			}
		}
	}

	/**
	 * Mirrors enableGoToNextRMButton, with the previous-direction drawables.
	 */
	public void enableGoToPreviousRMButton(boolean enable)
	{
		if (enable)
		{
			_buttonGoToPreviousRM.setTag(TAG_BUTTON_ENABLE);
			if(!isAvailableWidth()){
				_buttonGoToPreviousRM.setImageResource(R.drawable.afdpreader_navigation_bar_previous_zones_without_bc);
			}else {
				_buttonGoToPreviousRM.setBackgroundResource(R.drawable.afdpreader_navigation_bar_previous_zones);
			}
		}
		else
		{
			_buttonGoToPreviousRM.setTag(TAG_BUTTON_DISABLE);
			if(!isAvailableWidth()){
				_buttonGoToPreviousRM.setImageResource(R.drawable.afdpreader_navbar_end_previous_zones_button_without_bc );
			}else {
				_buttonGoToPreviousRM.setBackgroundResource(R.drawable.afdpreader_navigation_bar_previous_end_button_normal );
			}
			
		}
	}

	/**
	 * Same pattern as enableDecreaseZoomRMButton: disabled shows the background drawable and
	 * ignores clicks.
	 */
	public void enableIncreaseZoomRMButton(boolean enable)
	{
		if (enable)
		{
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
	 * True only when both raw pixel dimensions exceed 550, so the result does not change with
	 * orientation. For example, 600x1024 gives true and 540x960 gives false. The context cast
	 * throws if the view was not created with an Activity.
	 */
	public boolean isAvailableWidth(){
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;
		return height > 550 && width > 550;
	}
	
	@Override
	public void onClick(View v)
	{
		// Clicks are dropped while the inherited isBeingAnimated reports true, so no action fires
		// during a show or hide animation.
		if (isBeingAnimated())
		{
			return;
		}
		
		if (v == _buttonGoToFirstRM)
		{
			performGoToFirstRM();
		}
		else if (v == _buttonGoToNextRM)
		{
			// Identity comparison against the tag field; only tags set from TAG_BUTTON_ENABLE
			// count as enabled.
			if (v.getTag() == TAG_BUTTON_ENABLE)
			{
				// In right-to-left mode the right-hand next button moves backward.
				if(!_RTL){
					performGoToNextRM();
				} else {
					performGoToPreviousRM();
				}
			}
			else
			{
				// the disabled button acts as an end button and quits
				performQuit();
			}
		}
		else if (v == _buttonGoToPreviousRM)
		{
			if (v.getTag() == TAG_BUTTON_ENABLE)
			{
				// Mirror of the next-button case: in right-to-left mode the previous button moves
				// forward.
				if(_RTL){
					performGoToNextRM();
				} else {
					performGoToPreviousRM();
				}
			}
			else
			{
				// the disabled button acts as an end button and quits
				performQuit();
			}
		}
		else if (v == _buttonDecreaseZoom)
		{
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
	}

	/**
	 * Each perform method is a no-op while no listener is set. The zoom calls pass no argument,
	 * while navigation and quit pass this bar as the source.
	 */
	public void performDecreaseZoom()
	{
		if (_barListener != null)
		{
			_barListener.decreaseZoom();
		}
	}

	public void performGoToFirstRM()
	{
		if (_barListener != null)
		{
			_barListener.toFirst(this);
		}
	}

	public void performGoToNextRM()
	{
		if (_barListener != null)
		{

			_barListener.toNext(this);
		}
	}

	public void performGoToPreviousRM()
	{
		if (_barListener != null)
		{

			_barListener.toPrevious(this);
		}
	}

	public void performIncreaseZoom()
	{
		if (_barListener != null)
		{
			_barListener.increaseZoom();
		}
	}

	/**
	 * Reached from the close button and from either arrow while it carries the disabled tag.
	 */
	public void performQuit()
	{
		if (_barListener != null)
		{
			_barListener.quit(this);
		}
	}
	
	/**
	 * Replaces any earlier listener; passing null makes every button click do nothing.
	 */
	public void setBarListener(INavigationBarListener barListener)
	{
		_barListener = barListener;
	}
}
