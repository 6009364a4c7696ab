/*
 * Extends AnimationDrawable so frames can be stepped by hand and a listener hears of each shown
 * frame and of a one-shot animation's end. _currentFrame is shared by manual stepping, run() and
 * selectDrawable. run() advances it and sets _isLoopAnimationRunning, then super.run() reaches
 * selectDrawable, which shows the frame held in _currentFrame and clears the flag.
 */
package com.ralvavan.utils.drawable;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;

/**
 * Animation Drawable that use Drawable object as Frames
 */
public class AnimatedImageDrawable extends AnimationDrawable {

	private AnimatedDrawableListener _animationListener;
	private boolean _isLoopAnimationRunning = false;
	private int _currentFrame = -1;

	@SuppressLint("NewApi")
	public void setFadeDuration(int duration) {
		this.setEnterFadeDuration(duration);
		this.setExitFadeDuration(duration);
	}

	public void setCurFrame(int nextFrame) {
		this._currentFrame = nextFrame;
	}

	/**
	 * return false if it's end frame, true in other case
	 */
	public boolean SelectNextFrame() {

		boolean returnValue = true;

		// With the -1 start, the first call selects frame 0. With 3 frames at frame 2, nextFrame
		// wraps to 0; a one-shot animation then returns false and stays put.
		int nextFrame = (_currentFrame + 1) % getNumberOfFrames();
		if (nextFrame == 0 && _currentFrame != -1 && this.isOneShot()) {
			returnValue = false;
		} else {
			selectDrawable(nextFrame);
		}
		return returnValue;
	}

	public boolean PreviousNextFrame() {

		boolean returnValue = true;

		// At frame 0 or -1 the step wraps to the last frame: with 3 frames at 0, nextFrame is 2,
		// which is not below 0, so a one-shot animation returns false.
		int curFrame = _currentFrame - 1 < 0 ? getNumberOfFrames() : _currentFrame;
		int nextFrame = curFrame - 1;
		if (nextFrame >= _currentFrame && this.isOneShot()) {
			returnValue = false;
		} else {
			selectDrawable(nextFrame);
		}
		return returnValue;
	}

	public int getCurrentFrame() {
		return _currentFrame;
	}

	@Override
	public void run() {
		_isLoopAnimationRunning = true;
		int numberOfFrames = this.getNumberOfFrames();
		if (numberOfFrames > 0) {
			_currentFrame = (_currentFrame + 1) % numberOfFrames;
			// Wrapping to 0 in one-shot mode means the end was already shown, so the frame stays
			// on the last one and super.run() is skipped.
			if (_currentFrame == 0 && this.isOneShot()) {
				if (_animationListener != null) {
					_animationListener.onAnimationFinished();
				}
				_currentFrame = numberOfFrames - 1;
				_isLoopAnimationRunning = false;
			} else {
				super.run();
				if (_currentFrame == numberOfFrames - 1 && this.isOneShot() && _animationListener != null) {
					_animationListener.onAnimationFinished();
				}
			}
		}
	}

	@Override
	public boolean selectDrawable(int index) {
		// Outside run() the caller's index is kept; inside run() the index passed in is replaced
		// by the one run() chose, and the flag is cleared after one use.
		if (!_isLoopAnimationRunning) {
			_currentFrame = index;
		} else {
			index = _currentFrame;
			_isLoopAnimationRunning = false;
		}
		boolean selectDrawable = super.selectDrawable(index);
		if(_animationListener != null)
			_animationListener.onDrawableSelected(index);
		return selectDrawable;
	}

	public AnimatedDrawableListener getAnimationFinishListener() {
		return _animationListener;
	}

	public void setAnimatedDrawableListener(AnimatedDrawableListener animationListener) {
		_animationListener = animationListener;
	}

	public interface AnimatedDrawableListener {

		/**
		 * Called when animation reached the last frame of animation (only when loop is set to false)
		 */
		public void onAnimationFinished();

		/**
		 * Called every time the drawable selected change
		 */
		public void onDrawableSelected(int curPosition);
	}
}
