/*
 * Shows a short message in a toast-style text box inside a parent view, fades it in, and fades it
 * out on its own after a set delay. The frame's left and top padding place the text:
 * computePosition measures the text, reads the parent's size and turns the chosen gravity and the
 * stored margins into that padding, so setGravity and setText must be called once the popup is in
 * a parent. show starts a java.util.Timer whose task posts dismiss back through a Handler, and
 * dismiss cancels that timer and runs the fade-out, whose end hides the view.
 */
package com.ralvavan.playeranime.imageviewer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AFAvePopupDialog extends FrameLayout
{
	// Position
	public final static int CENTER_BOTTOM = 1;
	public final static int CENTER_TOP = 2;
	public final static int CENTER_LEFT = 4;
	public final static int CENTER_RIGHT = 3;
	public final static int BOTTOM_LEFT = 6;
	public final static int BOTTOM_RIGHT = 5;
	public final static int TOP_LEFT = 8;
	public final static int TOP_RIGHT = 7;
	public final static int CENTER = 9;
	
	private Context _context;
	private int paddingLeft = 0;
	private int paddingTop = 0;
	private int paddingRight = 0;
	private int paddingBottom = 0;
	
	/**
	 * Delay in milliseconds from show to the automatic dismiss; 2000 by default and read again on
	 * each show call.
	 */
	private long _time = 2000;
	Timer timer;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the popup;
	 * the timer's background thread uses it to run dismiss there.
	 */
	public Handler _handler = null;
	
	/**
	 * True from show until dismiss; it keeps a repeated show from restarting the fade-in and makes
	 * dismiss do nothing when nothing is shown.
	 */
	public boolean _isShown = false;
	private TextView _textView = null;
	/**
	 * Starts at 1, which is CENTER_BOTTOM.
	 */
	private int _gravity = 1;
	
	private AlphaAnimation _animFadeIn;
	private AlphaAnimation _animFadeOut;
	
	public AFAvePopupDialog(Context context, String text)
	{
		super(context);	
		_context = context;	
		_handler = new Handler();
		
		_textView = new TextView(context);
		_textView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		_textView.setBackgroundResource(android.R.drawable.toast_frame);
		_textView.setText(text);
		_textView.setTextColor(Color.WHITE);
		_textView.setTextSize(17);
		_textView.setGravity(Gravity.CENTER);

		
		setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setAnimations();
		
		this.addView(_textView);
	}
	
	/**
	 * Same setup as the other constructor, but the text box stays empty until setText is called.
	 */
	public AFAvePopupDialog(Context context)
	{
		super(context);	
		_context = context;	
		_handler = new Handler();
		
		_textView = new TextView(context);
		_textView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		_textView.setBackgroundResource(android.R.drawable.toast_frame);
		_textView.setTextColor(Color.WHITE);
		_textView.setTextSize(17);
		_textView.setGravity(Gravity.CENTER);

		
		setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setAnimations();
		
		this.addView(_textView);
	}
	
	private void computePosition()
	{
		// The text size comes from this measure call and the parent's from its last layout pass.
		// The popup must already have a parent, or the getParent() casts below fail.
		_textView.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST));
		int childWidth = _textView.getMeasuredWidth();
		int childHeight = _textView.getMeasuredHeight();
		
		int parentHeight = ((View)this.getParent()).getHeight();
		int parentWidth = ((View)this.getParent()).getWidth();
		
		int newPaddingLeft = 0;
		int newPaddingTop = 0;
		
		// Right and bottom padding are always set to 0, so paddingRight and paddingBottom only act
		// by being subtracted here. Example for CENTER_BOTTOM with an 800x480 parent, a 200x50
		// text and a bottom margin of 20: left = (800 - 200) / 2 = 300 and top = 480 - 50 - 20 =
		// 410.
		switch(_gravity)
		{
			case CENTER_BOTTOM:
				newPaddingLeft = (parentWidth - childWidth)  / 2;
				newPaddingTop =	parentHeight - childHeight - paddingBottom;
				break;
			case CENTER_TOP:
				newPaddingLeft = (parentWidth - childWidth)  / 2;
				newPaddingTop =	this.paddingTop;
				this.setPadding(newPaddingLeft, newPaddingTop, 0, 0);
				return;
			case CENTER_LEFT:
				newPaddingLeft = this.paddingLeft;
				newPaddingTop =	(parentHeight - childHeight)  / 2;
				this.setPadding(newPaddingLeft, 
								newPaddingTop,
								0,
								0);
				return;
			case CENTER_RIGHT:
				newPaddingLeft = parentWidth - childWidth - paddingRight;
				newPaddingTop =	(parentHeight - childHeight) / 2;
				break;
			case BOTTOM_LEFT:
				newPaddingLeft = this.paddingLeft;
				newPaddingTop =	parentHeight - childHeight - paddingBottom;
				this.setPadding(newPaddingLeft, 
						newPaddingTop,
						0,
						0);
				return;
			case BOTTOM_RIGHT:
				newPaddingLeft = parentWidth - childWidth - paddingRight;
				newPaddingTop =	parentHeight - childHeight - paddingBottom;
				break;
			case TOP_LEFT:
				newPaddingLeft = paddingLeft;
				newPaddingTop =	paddingTop;
				
				this.setPadding(newPaddingLeft, 
						newPaddingTop,
						0,
						0);
				return;
			case TOP_RIGHT:
				newPaddingLeft = parentWidth - childWidth - paddingRight;
				newPaddingTop =	paddingTop;
				this.setPadding(newPaddingLeft, 
						newPaddingTop,
						0,
						0);
				return;
			case CENTER:
				newPaddingLeft = (parentWidth - childWidth) / 2;
				newPaddingTop =	(parentHeight - childHeight) / 2;
				break;
			// An unknown gravity value leaves the current padding as it is.
			default:
				return;
		}
		
		this.setPadding(newPaddingLeft, 
						newPaddingTop,
						0,
						0);
		
	}
	
	private void setAnimations()
	{
		_animFadeIn = new AlphaAnimation(0, 1);
		_animFadeIn.setDuration(300);
		// Keeps the end alpha after the animation, so the popup stays fully opaque.
		_animFadeIn.setFillAfter(true);
		_animFadeIn.setAnimationListener(new Animation.AnimationListener() 
		{
		
			@Override
			public void onAnimationStart(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
			}
		});
		
		_animFadeOut = new AlphaAnimation(1, 0);
		_animFadeOut.setDuration(300);
		_animFadeOut.setFillAfter(true);		
		_animFadeOut.setAnimationListener(new Animation.AnimationListener() 
		{
		
			@Override
			public void onAnimationStart(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// Visibility changes only once the fade-out has run, so the text stays on screen
				// while it fades.
				setVisibility(View.GONE);
			}
		});
	}
	
	public void dismiss()
	{
		if(_isShown)
		{
			// Stops a pending auto-dismiss from firing after a manual one; show is the only place
			// that sets _isShown to true and it creates the timer first, so timer is not null
			// here.
			timer.cancel();
			_isShown = false;
			this.startAnimation(_animFadeOut);
		}
	}
	
	public int getGravity()
	{
		return _gravity;
	}
	
	public long getTimeInMillis()
	{
		return _time;
	}
	
	/**
	 * Stores the margins only; they take effect at the next setGravity or setText, which recompute
	 * the position.
	 */
	public void setGlobalPadding(int left, int top, int right, int bottom)
	{
		paddingLeft = left;
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
	}
	
	public void setGravity(int gravity)
	{
		_gravity = gravity;
		computePosition();
	}
	
	public void setText(String text)
	{
		_textView.setText(text);
		computePosition();
	}
	
	public void setTimeInMillis(long time)
	{
		_time = time;
	}
	
	/**
	 * Calling show again while already shown restarts the countdown without a second fade-in.
	 */
	public void show()
	{
		// Drops the previous countdown so that only the latest show schedules a dismiss.
		if(timer != null)
			timer.cancel();
		
		this.setVisibility(View.VISIBLE);	
		if(!_isShown)
			this.startAnimation(_animFadeIn);
		
		_isShown = true;
		
		// Absolute time at which the task runs, for example 2000 ms from now with the default
		// delay.
		Date dummy = new Date(System.currentTimeMillis() + _time);
		timer = new Timer(); 
        timer.schedule(new TimerTask() 
        {
            public void run()
            {
                // A TimerTask runs on the Timer's own thread, so dismiss and its view animation
                // are handed to the handler's thread instead of being run here.
                _handler.post(new Runnable()
                {
                	public void run() 
                	{
                		dismiss();                		
                	}
                });
            }
        }, dummy);
	}
}
