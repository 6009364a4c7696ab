/*
 * Plays a looping animated raw resource decoded with android.graphics.Movie, drawn centred
 * horizontally at the top of the view. onMeasure and onDraw each decode the movie again when the
 * soft reference is absent or has been cleared. onDraw picks the frame from the time elapsed since
 * the first draw, then sleeps 100 ms on a background thread and invalidates, so the view keeps
 * redrawing at roughly that rate.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;
import java.lang.ref.SoftReference;

import org.apache.commons.io.IOUtils;

public class MovieView extends View {

	private int _resource;
	private SoftReference<Movie> _movieRef;
	private long _startTime;

	public MovieView(Context context, int movieResource) {
		super(context);
		_resource = movieResource;
	}

	public MovieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public MovieView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		int attrCount = attrs.getAttributeCount();
		for (int i = 0; i < attrCount; i++) {
			String attr = attrs.getAttributeName(i);
			if ("movie".equals(attr)) {
				// Drops the first character of the attribute value and parses the rest as an
				// integer resource id; a non-numeric rest throws NumberFormatException.
				_resource = Integer.parseInt(attrs.getAttributeValue(i).substring(1));
				break;
			}
		}
		// Still 0 when no "movie" attribute exists.
		if (_resource == 0) {
			throw new RuntimeException("movie resource not found");
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The soft reference can be cleared under memory pressure, so a null here means the movie
		// must be decoded again.
		Movie movie = _movieRef == null ? null : _movieRef.get();
		if (movie == null) {
			InputStream in = getContext().getResources().openRawResource(_resource);
			try {
				movie = Movie.decodeStream(in);
			} finally {
				IOUtils.closeQuietly(in);
			}
			// If decoding yields null, a reference to null is stored and decoding is retried on
			// the next draw or measure.
			_movieRef = new SoftReference<Movie>(movie);
		}

		long now = System.currentTimeMillis();
		if (_startTime == 0) {
			_startTime = now;
		}

		if (movie != null) {
			int duration = movie.duration();
			int relTime = (int) (now - _startTime);
			// Example: with a 1000 ms duration and 2350 ms elapsed, frame 350 ms is shown; a zero
			// duration always shows frame 0 and avoids a modulo by zero.
			movie.setTime(duration > 0 ? relTime % duration : 0);
			movie.draw(canvas, (getMeasuredWidth() - movie.width()) / 2, 0f);
		}

		// schedule another draw
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				// Runs on the UI thread, and the resulting onDraw schedules the next task.
				invalidate();
			};
		}.execute();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;

		Movie movie = _movieRef == null ? null : _movieRef.get();
		if (movie == null) {
			InputStream in = getContext().getResources().openRawResource(_resource);
			try {
				movie = Movie.decodeStream(in);
			} finally {
				IOUtils.closeQuietly(in);
			}
			_movieRef = new SoftReference<Movie>(movie);
		}

		if (movie != null) {
			int pWidth = MeasureSpec.getSize(widthMeasureSpec);
			int pHeight = MeasureSpec.getSize(heightMeasureSpec);
			int wMode = MeasureSpec.getMode(widthMeasureSpec);
			int hMode = MeasureSpec.getMode(heightMeasureSpec);

			width = pWidth;
			height = pHeight;

			// UNSPECIFIED takes the movie's own size, AT_MOST caps it, EXACTLY keeps the parent
			// size; a null movie measures 0x0.
			if (wMode == MeasureSpec.UNSPECIFIED) {
				width = movie.width();
			} else if (wMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, movie.width());
			}
			if (hMode == MeasureSpec.UNSPECIFIED) {
				height = movie.height();
			} else if (hMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, movie.height());
			}
		}

		setMeasuredDimension(width, height);
	}

}
