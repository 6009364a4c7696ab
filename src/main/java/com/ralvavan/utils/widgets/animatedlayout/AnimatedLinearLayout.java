package com.ralvavan.utils.widgets.animatedlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * LinearLayout which can be shown or hidden by animation from/to top
 * 
 */
public class AnimatedLinearLayout extends LinearLayout {

	private AnimatedLayoutController _animatedLayout;

	private ViewTreeObserver.OnGlobalLayoutListener _globalLayoutListener;
	
	public AnimatedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AnimatedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnimatedLinearLayout(Context context) {
		super(context);
		init();
	}

	public AnimatedLayoutController getAnimatedLayoutController() {
		return _animatedLayout;
	}

	protected void init() {
		// Every constructor calls init, so the controller exists before the first setLayoutParams.
		_animatedLayout = new AnimatedLayoutController(this);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		// Each call resets the targets; a height in pixels is stored as given, so show restores
		// this value. A wrap-content or match-parent height is no size to animate to, so the
		// target becomes the height the layout first takes on screen.
		_animatedLayout.initializeLayoutParams(params.width, params.height);
		if (params.height < 0 && _globalLayoutListener == null) {
			getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (getHeight() > 0) {
						getViewTreeObserver().removeOnGlobalLayoutListener(this);
						_globalLayoutListener = null;
						_animatedLayout.initializeLayoutParams(params.width, getHeight());
					}
				}
			});
		}
	}

}
