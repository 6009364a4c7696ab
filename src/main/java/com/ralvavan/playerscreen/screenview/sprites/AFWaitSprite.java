package com.ralvavan.playerscreen.screenview.sprites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ralvavan.utils.transition.BDTransitionEasing;

/**
 * Wait indicator whose background and message pulse between _alphaMin and full opacity. Once
 * display() is called it loops and draw() always returns true.
 */
public class AFWaitSprite extends AFSpriteRenderable {

	// Flag indicating if the animation is running.
	private boolean _isAnimationRunning;
	// Start time of the animation.
	private long _startTime;

	// The background bitmap to display.
	private Bitmap _backgroundBitmap;
	// The background Rect used to draw the bitmap.
	private RectF _backgroundRectDest;
	// Paint used to draw the background bitmap.
	private Paint _backgroundPaint;
	// Opacity of the background (255 = opaque, 0 = fully transparent).
	private int _alphaMaxBackground;

	// The message to display.
	private String _message;
	// Position of the message.
	private float _xMessage;
	private float _yMessage;
	// Paint used to draw the message.
	private Paint _messagePaint;
	// Opacity of the message (255 = opaque, 0 = fully transparent).
	private int _alphaMaxMessage;

	// The minimum alpha value (for background and message)
	private int _alphaMin;

	// Time durations.
	private long _durationEndFadeIn;
	private long _durationEndNoFade;
	private long _durationEndFadeOut;

	// Type of transition for fade in/out effect.
	private int _transition;
	private Context _context;

	/**
	 * Constructor.
	 * 
	 * @param backgroundBitmap
	 *            The bitmap to display as background of the info message.
	 * @param message
	 *            The message to display.
	 */
	public AFWaitSprite(Context context, Bitmap backgroundBitmap, String message) {
		this._context = context;
		initialize();

		setBackground(backgroundBitmap);
		// Must follow setBackground(), because centring the text uses the width and height taken
		// from the bitmap.
		setMessage(message);
	}

	/**
	 * Class initialization.
	 * <p>
	 * Default values.
	 */
	private void initialize() {
		x = 0;
		y = 0;
		width = 0;
		height = 0;
		zoom = 1;

		// background bitmap parameters
		_alphaMaxBackground = 255;
		_alphaMaxMessage = 255;
		_alphaMin = 64;
		_message = "";
		_xMessage = 0;
		_yMessage = 0;
		_backgroundBitmap = null;
		_backgroundRectDest = new RectF();
		_backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_backgroundPaint.setAlpha(_alphaMin);

		// message parameters
		_messagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_messagePaint.setColor(Color.WHITE);
		// Raw pixels here, unlike the dip conversion in AFInfoSprite.
		_messagePaint.setTextSize(22);
		_messagePaint.setAlpha(_alphaMin);

		_isAnimationRunning = false;
		// Transition code from BDTransitionEasing class.
		_transition = 9;
		// Default duration for all phases of the animation
		_durationEndFadeIn = 375;
		// End times: fade up to 375 ms, no hold, fade down from 375 to 750 ms.
		_durationEndNoFade = 375;
		_durationEndFadeOut = 750;
	}

	/**
	 * Updates all parameters when the bitmap is set.
	 */
	private void setBackground(Bitmap background) {
		_backgroundBitmap = background;
		width = _backgroundBitmap.getWidth();
		height = _backgroundBitmap.getHeight();

		// Rectangle for drawing of the bitmap
		_backgroundRectDest = new RectF(x, y, width, height);
	}

	/**
	 * Display the image & message combination.
	 */
	public void display() {
		_isAnimationRunning = true;
		_startTime = System.currentTimeMillis();
	}

	public boolean draw(Canvas canvas) {
		if (_isAnimationRunning) {
			// Calculate elapsed time
			long elapsedTime = System.currentTimeMillis() - _startTime;
			float eqB = _alphaMin;
			float eqM = _alphaMin;

			if (elapsedTime <= _durationEndFadeIn) {

				// "Fade In" effect.
				float pos = (float) elapsedTime / (float) _durationEndFadeIn;

				// The easing covers only the range above the minimum (255 - 64 = 191), and the
				// minimum is added back, so the fade runs from 64 to 255.
				eqB = BDTransitionEasing.getEquationResultforCode(_transition, pos, 0, _alphaMaxBackground - _alphaMin, 1);
				eqM = BDTransitionEasing.getEquationResultforCode(_transition, pos, 0, _alphaMaxMessage - _alphaMin, 1);

				eqB += _alphaMin;
				eqM += _alphaMin;
			} else if (elapsedTime <= _durationEndNoFade) {
				// "No effect".
				eqB = _alphaMaxBackground;
				eqM = _alphaMaxMessage;
			} else if (elapsedTime <= _durationEndFadeOut) {
				// "Fade Out" effect.
				float pos = (float) (elapsedTime - _durationEndNoFade) / (float) (_durationEndFadeOut - _durationEndNoFade);

				eqB = BDTransitionEasing.getEquationResultforCode(_transition, pos, 0, _alphaMaxBackground - _alphaMin, 1);
				eqM = BDTransitionEasing.getEquationResultforCode(_transition, pos, 0, _alphaMaxMessage - _alphaMin, 1);

				// Subtracting from the maximum makes the fade out run from 255 back down to 64.
				eqB = _alphaMaxBackground - eqB;
				eqM = _alphaMaxMessage - eqM;
			} else {
				// End of a cycle: restart the animation loop.
				_startTime = System.currentTimeMillis();
			}

			if (_isAnimationRunning) {
				_backgroundPaint.setAlpha((int) eqB);
				_messagePaint.setAlpha((int) eqM);
				// Background
				canvas.drawBitmap(_backgroundBitmap, null, _backgroundRectDest, _backgroundPaint);
				// Text
				canvas.drawText(_message, _xMessage, _yMessage, _messagePaint);
			}
		}

		return _isAnimationRunning;
	}

	/**
	 * Sets the text message.
	 * 
	 * @param message
	 *            The message text.
	 */
	public void setMessage(String message) {
		_message = message;
		// Centred horizontally. The baseline sits so a text-size box is centred, then is raised 2
		// px. For example, height 40 and size 22 give y + 29.
		_xMessage = x + (width - _messagePaint.measureText(_message)) / 2;
		_yMessage = y + height - (height - _messagePaint.getTextSize()) / 2 - 2;
	}

	/**
	 * Sets the position.
	 * 
	 * @param x
	 *            Horizontal position of the center of the sprite.
	 * @param y
	 *            Vertical position of the sprite.
	 */
	public void setPosition(int x, int y) {
		// The given x is a centre and is converted using the current width, so the background must
		// already be set.
		this.x = x - width / 2;
		this.y = y;

		// offsetTo moves the rectangle without changing its size; the message is then re-centred
		// on it.
		_backgroundRectDest.offsetTo(this.x, this.y);
		setMessage(_message);
	}
}
