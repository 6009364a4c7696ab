package com.ralvavan.playerscreen.screenview.sprites;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

import com.ralvavan.playerscreen.AFGifView;

/**
 * Sprite that draws an AFGifView at x/y. Nothing is drawn until a movie is set and start() is
 * called.
 */
public class AFGifSprite extends AFSpriteRenderable {
	
	// The Movie as a "GIF animation".
	private AFGifView _movie;
	// Flag indicating if the animation is running.
	private boolean _isAnimationRunning;

	// Start time of the animation.
	private long _movieStartTime;
	
	// Paint used to draw the GIF animation.
	private Paint _moviePaint;

	/**
	 * Default constructor.
	 */
	public AFGifSprite() {
		_movie = null;
		_movieStartTime = 0;
		_isAnimationRunning = false;
		_moviePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_moviePaint.setFilterBitmap(true);
		_moviePaint.setDither(true);
		x = 0;
		y = 0;
		width = 0;
		height = 0;
		zoom = 1;
	}

	public void draw(Canvas canvas) {
		if (_movie != null && _isAnimationRunning) {
			long currentTime = SystemClock.uptimeMillis();
			// The start time is taken on the first drawn frame, which is why start() and
			// setMovie() only reset it to 0.
			if (_movieStartTime == 0) {
				_movieStartTime = currentTime;
			}
			// Draw the GIF animation
			_movie.draw(canvas, (int) x, (int) y, _moviePaint);
		}
	}

	public AFGifView getMovie() {
		return _movie;
	}

	public void setMovie(AFGifView movie) {
		_movie = movie;

		// The size follows the movie, and a null movie clears it to 0x0.
		width = _movie != null ? _movie.width() : 0;
		height = _movie != null ? _movie.height() : 0;

		_movieStartTime = 0;

		// A new movie stays stopped until start().
		_isAnimationRunning = false;
	}

	public void start() {
		_movieStartTime = 0;
		_isAnimationRunning = true;
	}

	public void stop() {
		_isAnimationRunning = false;
	}

}
