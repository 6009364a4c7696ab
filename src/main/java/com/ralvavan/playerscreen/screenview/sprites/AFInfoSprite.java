package com.ralvavan.playerscreen.screenview.sprites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.transition.BDTransitionEasing;

/**
 * A message over a stretched background bitmap. After display() it fades in, holds, then fades out
 * once.
 */
public class AFInfoSprite extends AFSpriteRenderable {

	public static final int PADDING = 8;
	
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
	// Rectangle to calculate the size of the text.
	private Rect _textBounds;
	// The x center position, for alignment.
	private int _xCenter;

	// Paint used to draw the message.
	private Paint _messagePaint;
	// Opacity of the message (255 = opaque, 0 = fully transparent).
	private int _alphaMaxMessage;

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
	public AFInfoSprite(Context context, Bitmap backgroundBitmap, String message) {
		this._context = context;
		// initialize() must run before the setters, because update() uses the paints and rects it
		// creates.
		initialize();

		setBackground(backgroundBitmap);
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
		_alphaMaxBackground = 224;
		_message = "";
		_xMessage = 0;
		_yMessage = 0;
		_backgroundBitmap = null;
		_backgroundRectDest = new RectF();
		_backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_backgroundPaint.setAlpha(_alphaMaxBackground);

		// message parameters
		_alphaMaxMessage = 255;
		_messagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_messagePaint.setColor(Color.WHITE);
		_messagePaint.setTextSize(Pixels.convertDipsToPixels(22));
		_messagePaint.setAlpha(_alphaMaxMessage);

		_isAnimationRunning = false;
		// Transition code from BDTransitionEasing class.
		_transition = 4;
		// Default duration for all phases of the animation
		_durationEndFadeIn = 750;
		// Durations are cumulative end times: fade in ends at 750 ms, hold at 1500 ms, fade out at
		// 2250 ms.
		_durationEndNoFade = _durationEndFadeIn + 750;
		_durationEndFadeOut = _durationEndNoFade + 750;
		_textBounds = new Rect();
	}

	/**
	 * Updates all parameters when the bitmap or the message are set.
	 */
	private void update() {
		// Layout is recomputed only with a non-empty message and a live bitmap; otherwise the
		// previous size and position stay.
		if (!TextUtils.isEmpty(_message) && _backgroundBitmap != null && !_backgroundBitmap.isRecycled()) {
			int margin = Pixels.convertDipsToPixels(PADDING);
			_messagePaint.getTextBounds(_message, 0, _message.length(), _textBounds);

			// Padding is one margin per side horizontally but a margin and a half vertically. For
			// example, margin 16 and text 100x30 give 132x54.
			width = _textBounds.width() + 2 * margin;
			height = _textBounds.height() + margin + margin / 2;
			// x is derived from the centre passed to setPosition.
			x = _xCenter - width / 2;

			// Subtracting the bounds' left and bottom moves drawText's baseline origin so the
			// glyphs start one margin inside the top-left corner.
			_xMessage = x - _textBounds.left + margin;
			_yMessage = y + _textBounds.height() - _textBounds.bottom + margin;
			// Rectangle for drawing of the bitmap
			_backgroundRectDest.set(x, y, x + width, y + height);
		}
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
			// Both alphas default to their maximum, which is the value used in the hold phase.
			float eqB = _alphaMaxBackground;
			float eqM = _alphaMaxMessage;

			if (elapsedTime <= _durationEndFadeIn) {
				// "Fade In" effect.
				float pos = (float) elapsedTime / (float) _durationEndFadeIn;

				eqB = BDTransitionEasing.getEquationResultforCode(_transition, pos, 0, _alphaMaxBackground, 1);
				eqM = BDTransitionEasing.getEquationResultforCode(_transition, pos, 0, _alphaMaxMessage, 1);
			} else if (elapsedTime <= _durationEndNoFade) {
				// "No effect".
				eqB = _alphaMaxBackground;
				eqM = _alphaMaxMessage;
			} else if (elapsedTime <= _durationEndFadeOut) {
				// "Fade Out" effect.
				float pos = (float) (elapsedTime - _durationEndNoFade) / (float) (_durationEndFadeOut - _durationEndNoFade);

				eqB = BDTransitionEasing.getEquationResultforCode(_transition, pos, 0, _alphaMaxBackground, 1);
				eqM = BDTransitionEasing.getEquationResultforCode(_transition, pos, 0, _alphaMaxMessage, 1);

				// The fade out reuses the easing curve and inverts it, so alpha runs from the
				// maximum down to 0.
				eqB = _alphaMaxBackground - eqB;
				eqM = _alphaMaxMessage - eqM;
			} else {
				// End of the animation.
				_isAnimationRunning = false;
			}

			// Past the fade out nothing is drawn and false is returned, telling the caller the
			// message is finished.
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

	/*
	 * Frees the memory by destroying the AFInfoSprite's bitmaps.
	 */
	public void recycleBitmap() {
		_backgroundBitmap.recycle();
	}

	/**
	 * Sets the bitmap of the background.
	 * 
	 * @param background
	 *            The background bitmap.
	 */
	public void setBackground(Bitmap background) {
		_backgroundBitmap = background;

		update();
	}

	/**
	 * Sets the text message.
	 * 
	 * @param message
	 *            The message text.
	 */
	public void setMessage(String message) {
		_message = message;

		update();
	}

	/**
	 * Sets the position.
	 * 
	 * @param xCenter
	 *            Horizontal position of the center of the sprite.
	 * @param y
	 *            Vertical position of the sprite.
	 */
	public void setPosition(int xCenter, int y) {
		// The horizontal value is a centre; update() turns it into x using the current width.
		_xCenter = xCenter;
		this.y = y;

		update();
	}
}
