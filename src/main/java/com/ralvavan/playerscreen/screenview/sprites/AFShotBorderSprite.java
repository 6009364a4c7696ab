package com.ralvavan.playerscreen.screenview.sprites;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ralvavan.utils.transition.BDTransitionEasing;

/**
 * Stroked rectangle that fades in and out once after display(). Its position comes only from the
 * Rect.
 */
public class AFShotBorderSprite {

	// Flag indicating if the animation is running.
	private boolean _isAnimationRunning;
	// Start time of the animation.
	private long _startTime;

	// The border to display.
	private Rect _border;
	// Paint used to draw the border.
	private Paint _borderPaint;
	// Opacity of the border (255 = opaque, 0 = fully transparent).
	private int _alphaMax;

	// Time durations.
	private long _durationEndFadeIn;
	private long _durationEndNoFade;
	private long _durationEndFadeOut;

	/**
	 * Constructor.
	 * 
	 * @param border
	 *            The border to display.
	 */
	public AFShotBorderSprite(Rect border) {
		initialize();

		_border = border;
	}

	/**
	 * Class initialization.
	 * <p>
	 * Default values.
	 */
	private void initialize() {
		_alphaMax = 192;
		_borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_borderPaint.setAlpha(_alphaMax);
		// Color.rgb is fully opaque, so this replaces the alpha set above. draw() sets the alpha
		// again on each frame.
		_borderPaint.setColor(Color.rgb(119, 170, 119));
		_borderPaint.setStrokeWidth(5);
		_borderPaint.setStyle(Paint.Style.STROKE);

		_isAnimationRunning = false;

		// Default duration for all phases of the animation
		_durationEndFadeIn = 1000;
		_durationEndNoFade = 1000;
		_durationEndFadeOut = 2000;
	}

	/**
	 * Starts the border animation.
	 */
	public void display() {
		_isAnimationRunning = true;
		_startTime = System.currentTimeMillis();
	}

	public boolean draw(Canvas canvas) {
		if (_isAnimationRunning) {
			// Calculate elapsed time
			long elapsedTime = System.currentTimeMillis() - _startTime;
			float eq = _alphaMax;

			if (elapsedTime <= _durationEndFadeIn) {
				float pos = (float) elapsedTime / (float) _durationEndFadeIn;

				// Transition codes from BDTransitionEasing class.
				eq = BDTransitionEasing.getEquationResultforCode(22, pos, 0, _alphaMax, 1);
			} else if (elapsedTime <= _durationEndNoFade) {
				eq = _alphaMax;
			} else if (elapsedTime <= _durationEndFadeOut) {
				float pos = (float) (elapsedTime - _durationEndNoFade) / (float) (_durationEndFadeOut - _durationEndNoFade);

				// Inverted below, so alpha falls from _alphaMax to 0.
				eq = BDTransitionEasing.getEquationResultforCode(21, pos, 0, _alphaMax, 1);

				eq = _alphaMax - eq;
			} else {
				_isAnimationRunning = false;
			}

			// Once past the fade out, draw() returns false so the caller can drop the border.
			if (_isAnimationRunning) {
				_borderPaint.setAlpha((int) eq);
				canvas.drawRect(_border, _borderPaint);
			}
		}

		return _isAnimationRunning;
	}
}
