/*
 * Overlay that lays a rounded instruction message over a background view showing left and right
 * click zones, and fades itself out of its parent on request. Every size change recomputes the
 * zones and the message width from the view's bounds and hands the zones to the background view
 * for drawing. removeFromParent starts a fade-out whose end listener detaches the view, while
 * _isRemoving blocks a second start in the meantime.
 */
package com.ralvavan.playerscreen.screenview.information;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.ralvavan.playerscreen.AFPlayerMainFrame;
import com.ralvavan.playerscreen.globalization.AFLocalizedStrings;

public class AFPlayerInformation extends FrameLayout {
	
	private AFBackgroundView			_backgroundView;
	private AFTextViewRounded			_message;
	
	private AlphaAnimation				_animFadeIn;
	private AlphaAnimation				_animFadeOut;
		
	private Rect						_leftZoneClick;
	private Rect						_rightZoneClick;
	
	private boolean						_isRemoving;
	FrameLayout.LayoutParams params;

	
	public AFPlayerInformation(Context context) {
		super(context);
		
		buildUI();
		buildAnimation();
	}
	
	/**
	 * Method that builds the UI.
	 */
	private void buildUI(){
		
		_message = new AFTextViewRounded(getContext());
		_message.setText(AFLocalizedStrings.getInstance().getString("instructions_startup_content"));
		_message.setTextColor(Color.WHITE);
		_message.setGravity(Gravity.CENTER);
		
		_backgroundView = new AFBackgroundView(getContext());
		params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER ;

		// The background is added first so the message is drawn above it.
		addView(_backgroundView);

		addView(_message,params);
	}
	
	/**
	 * Method that updates the UI.
	 */
	private void updateUI(){
		
		Rect boundsScreen = getBoundsScreen();
		
		int zoneWidth = 0;
		// Zones are 100 pixels wide below a width of 400 and a quarter of the width otherwise; for
		// 1280 by 800 each is 320, giving left 0 to 320 and right 960 to 1280.
		if (boundsScreen.width() < 400)
			zoneWidth = 100;
		else
			zoneWidth = boundsScreen.width() * 1 / 4;	
		
		_leftZoneClick = new Rect(0, 0, zoneWidth, boundsScreen.bottom);
		_rightZoneClick = new Rect(boundsScreen.right - zoneWidth, 0, boundsScreen.right, boundsScreen.bottom);
		
		// The message width is half the smaller side less 40 pixels: for 1280 by 800, min(640,
		// 400) - 40 = 360.
		int newWidth = boundsScreen.width()/2;
		if( newWidth > boundsScreen.height()/2){
			newWidth = boundsScreen.height()/2;
		}
		_message.setWidth(newWidth-40);
		
		// A zone is exactly 100 wide up to a width of 403 and width/4 beyond, so the message shows
		// only once the width reaches 404.
		if (_leftZoneClick.width() > 100)
			_message.setVisibility(View.VISIBLE);
		else
			_message.setVisibility(View.INVISIBLE);
				
		
		_backgroundView.buildGraphics(_leftZoneClick, _rightZoneClick);
	}
	
	public void buildAnimation(){
		_animFadeIn = new AlphaAnimation(0f, 1f);
		_animFadeIn.setDuration(375);
		_animFadeIn.setFillAfter(true);
		
		_animFadeOut = new AlphaAnimation(1f, 0f);
		_animFadeOut.setDuration(375);
		_animFadeOut.setFillAfter(true);
		_animFadeOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			// The parent must be an AFPlayerMainFrame or this cast throws; fill-after keeps the
			// view transparent until it is removed.
			@Override
			public void onAnimationEnd(Animation animation) {
				((AFPlayerMainFrame) getParent()).removeView(AFPlayerInformation.this);
				_isRemoving = false;
			}
		});
	}
	
	/**
	 * Method that returns the bounds of this view within its parent.
	 * 
	 * @return {@link Rect}
	 */
	public Rect getBoundsScreen(){
		Rect boundsScreen = new Rect(getLeft(), getTop(), getRight(), getBottom());
		return boundsScreen;
	}
		
	/**
	 * Method that returns true if the AFPlayerInformation type object is removing.
	 * 
	 * @return boolean
	 */
	public boolean isRemoving() {
		return _isRemoving;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		updateUI();
	}

	/**
	 * Fades out this view and removes it from its AFPlayerMainFrame parent.
	 * 
	 */
	public void removeFromParent(){
		if (!_isRemoving){
			_isRemoving = true;
			startAnimation(_animFadeOut);
		}	
	}
}
