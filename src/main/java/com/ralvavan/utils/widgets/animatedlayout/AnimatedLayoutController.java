/*
 * Animates a view group between the target height at full opacity and zero height at zero alpha,
 * with one AnimationMultiple per direction. The controller listens to both animations and writes
 * value 0 to the height and value 1 to the alpha on each change. _state holds the intended end
 * state and flips when an animation starts, so toggle chooses by destination rather than progress.
 * Starting one direction while the other runs stops it and continues from its current values, so
 * reversing midway does not jump. The height target stays 0 until initializeLayoutParams is
 * called.
 */
package com.ralvavan.utils.widgets.animatedlayout;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.ViewGroup;

import com.ralvavan.tasks.Debug;
import com.ralvavan.utils.AnimationMultiple;

/**
 * Controller which manages the animation of the layout's height
 * 
 */
@SuppressLint("NewApi")
public class AnimatedLayoutController implements AnimationMultiple.AnimationMultipleListener {

	/** Default animation time */
	private static final int ANIMATION_TIME_DEFAULT = 750;

	/** Width target of the animated layout */
	private int _widthTarget;

	/** Height target of the animated layout */
	private int _heightTarget;

	/** Animated layout */
	private ViewGroup _layout;

	/** Animation time */
	private int _animationTime;

	/** Animation multiple expansion */
	private AnimationMultiple _animationExpand;

	/** Animation multiple collapse */
	private AnimationMultiple _animationCollapse;

	/** State of the layout : hide or show */
	private AnimatedLayoutState _state;

	public enum AnimatedLayoutState {
		SHOW, HIDE;
	}

	public AnimatedLayoutController(ViewGroup layout) {
		_layout = layout;
		_animationTime = ANIMATION_TIME_DEFAULT;
		// The layout is assumed fully shown at start, so the first toggle hides it.
		_state = AnimatedLayoutState.SHOW;

		buildAnimation();
	}

	protected void buildAnimation() {
		_animationExpand = new AnimationMultiple();
		_animationExpand.addAnimationMultipleListener(this);

		_animationCollapse = new AnimationMultiple();
		_animationCollapse.addAnimationMultipleListener(this);
	}

	public void setAnimationTime(int animationTime) {
		_animationTime = animationTime;
	}

	public void toggle() {
		if (_state == AnimatedLayoutState.SHOW) {
			hide();
		} else if (_state == AnimatedLayoutState.HIDE) {
			show();
		}
	}

	public void hide() {
		// Ignored while already collapsing or once already hidden.
		if (!_animationCollapse.isAnimationRunning() && _state == AnimatedLayoutState.SHOW) {
			float[] from = new float[] { 1.0f, 1.0f };
			float[] to = new float[] { 0.0f, 0.0f };
			float[] current = new float[2];

			// Collapses from the target height at full opacity, e.g. from {300, 1} to {0, 0}.
			from[0] = _heightTarget;
			from[1] = 1.0f;

			// Reversal case: an expand stopped at {120, 0.4} makes the collapse start at {120,
			// 0.4} rather than at 300.
			if (_animationExpand.isAnimationRunning()) {
				_animationExpand.stopAnimation();
				float[] tmpCurrent = _animationExpand.getCurrentVal();
				from[0] = tmpCurrent[0];
				from[1] = tmpCurrent[1];
			}

			_animationCollapse.startAnimation(from, to, current, _animationTime);
			// The end callbacks are empty, so state changes here, at start.
			_state = AnimatedLayoutState.HIDE;
		}
	}

	public void hideWithoutAnimation() {
		// A running collapse already heads to the same zero values, so only the expand is stopped.
		if (_animationExpand.isAnimationRunning()) {
			_animationExpand.stopAnimation();
		}
		_layout.getLayoutParams().height = 0;
		_layout.setAlpha(0.0f);
		_layout.requestLayout();

		_state = AnimatedLayoutState.HIDE;
	}

	public void initializeLayoutParams(int widthTarget, int heightTarget) {
		_widthTarget = widthTarget;
		_heightTarget = heightTarget;
		if (Debug.LOGENABLED)
			Log.e(AnimatedLayoutController.class.getSimpleName(), "size : " + _widthTarget + ", " + _heightTarget);
	}

	@Override
	public void onAnimationMultipleChanged(Object arg0, float[] animationValues) {
		// The cast drops fractions, e.g. 149.7 becomes a height of 149.
		_layout.getLayoutParams().height = (int) animationValues[0];
		_layout.setAlpha(animationValues[1]);
		_layout.requestLayout();
	}

	@Override
	public void onAnimationMultipleEnded(Object arg0) {
	}

	@Override
	public void onAnimationMultipleStarted(Object arg0) {
	}

	@Override
	public void onAnimationMultipleStopped(Object arg0) {
	}

	public void show() {
		// Mirror of hide: ignored while expanding or when already shown.
		if (!_animationExpand.isAnimationRunning() && _state == AnimatedLayoutState.HIDE) {
			float[] from = new float[] { 0.0f, 0.0f };
			float[] to = new float[] { 1.0f, 1.0f };
			float[] current = new float[2];

			to[0] = _heightTarget;
			to[1] = 1.0f;

			// A collapse stopped at {80, 0.3} makes the expand start there instead of at {0, 0}.
			if (_animationCollapse.isAnimationRunning()) {
				_animationCollapse.stopAnimation();
				float[] tmpCurrent = _animationCollapse.getCurrentVal();
				from[0] = tmpCurrent[0];
				from[1] = tmpCurrent[1];
			}

			_animationExpand.startAnimation(from, to, current, _animationTime);
			_state = AnimatedLayoutState.SHOW;
		}
	}

	public void showWithoutAnimation() {
		// Jumps straight to the stored target, which is 0 if initializeLayoutParams was never
		// called.
		_layout.getLayoutParams().height = _heightTarget;
		_layout.setAlpha(1.0f);
		_layout.requestLayout();

		_state = AnimatedLayoutState.SHOW;
	}
}
