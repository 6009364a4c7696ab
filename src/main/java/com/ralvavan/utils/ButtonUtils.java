package com.ralvavan.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;

import com.ralvavan.framework.utils.view.AQViewUtils;

/**
 * {@link View} Utils.
 * 
 */
public class ButtonUtils {
	
	public static void centerTextWithDrawables(Button btn) {
		Drawable[] drawables = btn.getCompoundDrawables();
		// Only the left compound drawable is considered.
		if(drawables != null && drawables.length > 0 && drawables[0] != null) {  
		    // Throws ClassCastException if the left drawable is not a BitmapDrawable.
		    int imageWidth = ((BitmapDrawable)drawables[0]).getIntrinsicWidth();
		    // Adding the image width to the right padding balances the left drawable so the text
		    // sits centered. Each call adds the width again.
		    btn.setPadding(btn.getPaddingLeft(), btn.getPaddingTop(), btn.getPaddingRight() + imageWidth, btn.getPaddingBottom());
		}
	}

	@SuppressLint("NewApi")
	public static void drawProgressBar9patchBackground(Context context, View buttonDownload, int resIdDraw, int progress) {
		// Progress is clamped to 0..100 percent.
		if(progress < 0) progress = 0;
		else if(progress > 100) progress = 100;
		Drawable[] arrayProgressBar = new Drawable[1];
		Drawable progressDrawable = context.getResources().getDrawable(resIdDraw);
		ClipDrawable clipDrawable = new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		// ClipDrawable levels run from 0 to 10000. For example, 37 percent becomes level 3700 and
		// shows 37% of the drawable from the left.
		clipDrawable.setLevel(100*progress);
		arrayProgressBar[0] = clipDrawable;
		// View.setBackground needs API 16, which is why the lint warning is suppressed.
		buttonDownload.setBackground(new LayerDrawable(arrayProgressBar));
	}
	
	public static void drawProgressBarBackground(Context context, View buttonDownload, String color, int resIdDraw, int progress) {
		// Color.parseColor throws IllegalArgumentException for a color string it does not
		// recognise.
		drawProgressBarBackground(context, buttonDownload, new ColorDrawable(Color.parseColor(color)), context.getResources().getDrawable(resIdDraw), progress);
	}
	
	public static void drawProgressBarBackground(Context context, View buttonDownload, int resIdBack, int resIdDraw, int progress) {
		drawProgressBarBackground(context, buttonDownload, context.getResources().getDrawable(resIdBack), context.getResources().getDrawable(resIdDraw), progress);
	}

	@SuppressLint("NewApi")
	public static void drawProgressBarBackground(Context context, View buttonDownload, Drawable backgroundDrawable, Drawable progressDrawable, int progress) {
		if(progress < 0) progress = 0;
		else if(progress > 100) progress = 100;
		// Layer order matters: the full background is drawn first and the clipped progress on top
		// of it.
		Drawable[] arrayProgressBar = new Drawable[2];
		ClipDrawable clipDrawable = new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		clipDrawable.setLevel(100*progress);
		arrayProgressBar[0] = backgroundDrawable;
		arrayProgressBar[1] = clipDrawable;
		buttonDownload.setBackground(new LayerDrawable(arrayProgressBar));
	}
	
	/**
	 * Returns an {@link OnTouchListener} which applies a default PorterDuffColorFilter (0x77000000, PorterDuff.Mode.SRC_ATOP) 
	 * on touch down and removes it on touch up (normal color).
	 * 
	 * @return {@link OnTouchListener}.
	 */
	public static OnTouchListener getFilterTouchListener() {
		// The ARGB value is black with alpha 0x77, a partial dark overlay on the pressed view.
		return ButtonUtils.getFilterTouchListener(new PorterDuffColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP));
	}

	/**
	 * Returns an {@link OnTouchListener} which applies the "pressedColorFilter" on touch down and 
	 * removes it on touch up (normal color).
	 * 
	 * @param pressedColorFilter which defines the color filter when the button is pressed.
	 * @return OnTouchListener {@link OnTouchListener}.
	 */
	public static OnTouchListener getFilterTouchListener(final ColorFilter pressedColorFilter) {
		// With a null default filter, release clears any filter from the background.
		return ButtonUtils.getFilterTouchListener(null,pressedColorFilter);
	}

	/**
	 * Returns an {@link OnTouchListener} which applies the "pressedColorFilter" on touch down and 
	 * removes it on touch up (normal color).
	 * 
	 * @param defaultColorFilter which defines the color filter when the button is released (level at idle state).
	 * @param pressedColorFilter which defines the color filter when the button is pressed.
	 * @return OnTouchListener {@link OnTouchListener}.
	 */
	public static OnTouchListener getFilterTouchListener(final ColorFilter defaultColorFilter, final ColorFilter pressedColorFilter) {
	    return new OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	        	// A background takes priority. An ImageView without a background has its image
	        	// filtered instead.
	        	if(v.getBackground() != null) {
		            if (event.getAction() == MotionEvent.ACTION_DOWN) {
		            	v.getBackground().setColorFilter(pressedColorFilter);
		            }
		            else {
	            		// Other actions, such as moves, only refresh the view and leave the filter
	            		// untouched.
	            		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
	                		v.getBackground().setColorFilter(defaultColorFilter);
		            	}
		            	else {
		            		v.requestLayout();
			            	v.invalidate();
			            	return false;
		            	}
		            }
	        		
	        		// Padding is saved first because setting the background drawable can replace
	        		// it with the drawable's own padding.
	        		int pv_b = v.getPaddingBottom();
	        		int pv_t = v.getPaddingTop();
	        		int pv_l = v.getPaddingLeft();
	        		int pv_r = v.getPaddingRight();
	        		AQViewUtils.setBackgroundDrawable(v, v.getBackground());
	        		v.setPadding(pv_l, pv_t, pv_r, pv_b);
	        	} else if(v instanceof ImageView) {
	        		if (event.getAction() == MotionEvent.ACTION_DOWN) {
	            		((ImageView)v).setColorFilter(pressedColorFilter);
	            	}
	            	else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
	            		((ImageView)v).setColorFilter(defaultColorFilter);
	            	}
	        	}
	            v.requestLayout();
            	v.invalidate();
            	// Returning false leaves the event unconsumed, so the view's own press and click
            	// handling still runs.
            	return false;
	        }
	    };
	}

}
