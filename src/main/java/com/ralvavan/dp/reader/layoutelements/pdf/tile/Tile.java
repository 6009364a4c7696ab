/*
 * Represents one square cell of a page's tile grid. It places itself from its column, row and the
 * owning document's scale, takes a bitmap from a shared pool or allocates one, and hands itself to
 * a rendering task. Once marked loaded, it fades in by animating its alpha from 0 to 255 and
 * notifies alpha and load-state listeners, and draw paints the bitmap into its scaled rectangle.
 * Visibility tests compare that rectangle with the document's visible rect. Reset cancels
 * rendering, returns the bitmap to the pool and clears state so render can run again.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.events.Event;
import com.ralvavan.events.EventListener;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.os.Task;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Tile that is made of the {@link com.ralvavan.dp.reader.layoutelements.pdf.tile.TilesGrid}.
 */
public class Tile {
	static final private boolean ENABLE_DEBUG = false;

	final private Event<Void> _loadStateChangedEvent = new Event<Void>();
	final private Event<Void> _alphaChangedEvent = new Event<Void>();

	private static AtomicLong IdGenerator = new AtomicLong(0);

	/**
	 * The tile column in numerical order.
	 */
	int i;

	/**
	 * The tile row in numerical order.
	 */
	int j;

	RectF _targetRect;
	int _tileSize;
	boolean _lastTile;

	/**
	 * The grid holding the tile.
	 */
	TilesGrid _grid;

	/**
	 * The bitmap that holds the data of the tile.
	 */
	Bitmap _bmp;

	/**
	 * The task that's rendering the tile.
	 */
	TileRenderingTask _genBmp;

	public long _lastRendered;

	/**
	 * Time at which the tile was last drawn.
	 */
	long _lastDrawn;

	/**
	 * Taken after the increment and offset by one, so the first Tile created gets id 2 and ids
	 * stay unique across threads.
	 */
	long _id = IdGenerator.incrementAndGet() + 1;

	/**
	 * The state of the tile, whether is it loaded or not.
	 */
	boolean _isLoaded;

	private Paint _tileBackgroundPaint;
	float _scaledTile;

	private final Rect _tileRect = new Rect();
	private final Paint _bitmapDisplay = new Paint(Paint.FILTER_BITMAP_FLAG);

	int _distance = -1;
	float _currentScale;
	/**
	 * Opacity from 0 to 255, kept at 0 until the load fade starts, so a freshly loaded tile
	 * appears gradually.
	 */
	int _alpha = 0;
	float _zoom;

	private final AnimationMultiple _anim;

	public Tile() {
		super();
		enableQuality(true);

		_anim = new AnimationMultiple();
		_anim.addAnimationMultipleListener(new AnimationMultiple.OnAnimationMultipleChangedListener() {

			@Override
			public void onAnimationMultipleChanged(Object sender, final float[] values) {
				// Each animation step copies the first animated value into the alpha and notifies
				// listeners so they can redraw.
				_alpha = (int) values[0];
				fireAlphaChanged();
			}
		});

	}

	private void computeScale() {
		// Recomputes only when the document scale changed since the last call or the rectangle was
		// never filled, so repeated draws and hit tests reuse the cached size.
		if(_currentScale != _grid._document._currentScale || _tileRect.isEmpty()) {
			_currentScale = _grid._document._currentScale;
			_scaledTile = computeScaledTile();
			getScaledRect(_scaledTile, _tileRect);
		}
	}

	private float computeScaledTile() {
		DocumentPage document = _grid._document;
		// Example: tile size 256, scale 2, content scale 1 and zoom 4 give 256 * 0.5 = 128 pixels
		// per tile.
		float cs = (_currentScale * document._contentScale) / _zoom;
		return (_tileSize * cs);
	}

	private void enableQuality(boolean enable) {
		_bitmapDisplay.setAntiAlias(enable);
		_bitmapDisplay.setDither(enable);
		_bitmapDisplay.setFilterBitmap(enable);
	}

	/**
	 * Cancel the current rendering operation if any
	 */
	public void cancel() {
		// Read once into a local so the null check and the cancel act on the same task.
		Task task = _genBmp;
		if(task != null) {
			task.cancel();
		}
	}

	public void draw(Canvas canvas, boolean high, float alphaCoeff) {
		if(canvas == null) {
			return;
		}

		DocumentPage page = _grid._document;
		if(_bmp != null && _isLoaded) {
			computeScale();
			// The fade alpha is scaled by the caller's coefficient, e.g. 255 * 0.5 gives 127.
			_bitmapDisplay.setAlpha((int) (_alpha * alphaCoeff));
			canvas.drawBitmap(_bmp, null, _tileRect, _bitmapDisplay);
			_lastDrawn = System.currentTimeMillis();
		}
	}

	protected void fireAlphaChanged() {
		_alphaChangedEvent.dispatch(this, null);
	}

	public void fireLoadStateChanged() {
		_loadStateChangedEvent.dispatch(this, null);
	}

	/**
	 * Fills the given rectangle with the bounds of this tile for the given scaled tile size.
	 */
	public void getScaledRect(float scaledTile, Rect scaledRect) {
		// c'est un bitmap donc il faut qu'il soit rond! (en px)
		scaledRect.left = (int) (i * scaledTile);
		scaledRect.top = (int) (j * scaledTile);
		scaledRect.right = (int) ((i * scaledTile) + scaledTile);
		scaledRect.bottom = (int) ((j * scaledTile) + scaledTile);
	}

	public float getScaledTile() {
		return _scaledTile;
	}

	public boolean intersect(Rect rect) {
		computeScale();
		float tsize = _scaledTile;
		// Converts the rectangle to a column and row range where the +1 keeps partly covered
		// cells, e.g. tile 100 with left 150 and right 350 gives columns 1 to 3.
		int xMin = (int) (rect.left / tsize);
		int yMin = (int) (rect.top / tsize);
		int xMax = (int) ((rect.right / tsize) + 1);
		int yMax = (int) ((rect.bottom / tsize) + 1);

		return (xMin <= i && i < xMax && yMin <= j && j < yMax);
	}

	public boolean intersect(Constants.Rect rect) {
		computeScale();
		double tsize = _scaledTile;
		int xMin = (int) (rect.origin.x / tsize);
		int yMin = (int) (rect.origin.y / tsize);
		int xMax = (int) ((rect.origin.x + rect.size.width) / tsize + 1);
		int yMax = (int) ((rect.origin.y + rect.size.height) / tsize + 1);

		return (xMin <= i && i < xMax && yMin <= j && j < yMax);
	}

	public void isLoaded(boolean loaded) {
		// Only a real change restarts the 0 to 255 fade with duration 500 and fires the load-state
		// event.
		if(_isLoaded == loaded) {
			return;
		}

		_isLoaded = loaded;
		_anim.startAnimation(0f, 255f, 500);
		fireLoadStateChanged();
	}

	public boolean isLoaded() {
		return _isLoaded;
	}

	public boolean isPartiallyVisible(float percent) {
		computeScale();
		DocumentPage page = _grid._document;
		float scaledTile = getScaledTile();
		// Half the percent is inset on each side, so percent 0.5 with a 100 pixel tile needs the
		// central 50 by 50 square inside the viewport.
		float marginScaled = (percent / 2);
		float overlay = marginScaled * scaledTile;

		Constants.Rect vp = page.getVisibleRect();
		return vp.contains((i * scaledTile) + overlay, (j * scaledTile) + overlay,
				(i * scaledTile) + (scaledTile - overlay), (j * scaledTile) + (scaledTile - overlay));
	}

	public boolean isTotallyVisible() {
		computeScale();
		DocumentPage page = _grid._document;
		float scaledTile = getScaledTile();
		Constants.Rect vp = page.getVisibleRect();
		return vp.contains(i * scaledTile, j * scaledTile, (i * scaledTile) + scaledTile, (j * scaledTile) + scaledTile);
	}

	public boolean isVisible() {
		computeScale();
		return intersect(_grid._document.getVisibleRect());
	}

	public void onAlphaChanged(EventListener<Void> listener) {
		_alphaChangedEvent.add(listener);

	}

	public void onLoadStateChanged(EventListener<Void> listener) {
		_loadStateChangedEvent.add(listener);
	}

	public void removeLoadStateChanged(EventListener<Void> listener) {
		_loadStateChangedEvent.remove(listener);
	}

	@SuppressLint("NewApi")
	public void render() {
		// Starts at most one rendering per tile, skipping a loaded tile or one that already has a
		// task assigned.
		if(!_isLoaded && _genBmp == null) {
			_bmp = TileBitmapPool.getInstance().poll();
			if(_bmp == null) {
				try {
					_bmp = Bitmap.createBitmap(_tileSize, _tileSize, Bitmap.Config.ARGB_8888);
				}
				catch(OutOfMemoryError err) {
					// On allocation failure the bitmap stays null, and the task below is still
					// stored but not executed, so later calls do nothing until reset clears it.
					err.printStackTrace();
				}
			}

			_genBmp = new TileRenderingTask(this);
			if(_bmp != null) {
				_genBmp.execute();
			}
		}
	}

	/**
	 * Recycle the tile's bitmap and invalid the tile.
	 */
	public void reset() {
		// Cancels the pending render before the bitmap goes back to the pool and the task is
		// cleared, so the tile can be rendered again.
		cancel();
		if(_bmp != null) {
			TileBitmapPool.getInstance().add(_bmp);
		}
		_bmp = null;
		if(isLoaded()) {
			isLoaded(false);
		}
		_genBmp = null;
		_lastDrawn = 0;
		_distance = -1;
		// Alpha returns to 0 and the fade stops, so the next load fades in from transparent.
		_alpha = 0;
		_anim.stopAnimation();
	}
}
