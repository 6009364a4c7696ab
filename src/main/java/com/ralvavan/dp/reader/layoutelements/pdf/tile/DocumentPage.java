/*
 * Shows one PDF page as grids of bitmap tiles, with one grid per tile zoom level. The constructor
 * queues a background init on the serial AsyncTask executor. It opens the document, parses the
 * page, stores its size and crop rectangle, sets the initialized flag, then calls the listener on
 * the UI thread. The render methods do nothing until that flag is set. Callers set the original
 * view size to derive the content scale and call setCurrentScale to choose the current grid, then
 * render and draw. Tiles report load and alpha changes through listeners that fire the page's
 * refreshed event. Search highlights are fetched in the background and painted in scaled page
 * coordinates.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.HighlightStyle;
import com.ralvavan.events.Event;
import com.ralvavan.events.EventListener;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.os.Task;
import com.zaltero.gsdk.pdf.PDFPage;
import com.zaltero.gsdk.utils.SizeF;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Document page that handles zoom and scroll content by tile.
 */

@SuppressLint("NewApi")
public class DocumentPage {

	public interface OnInitializedListener {
		void onInitialized(DocumentPage page);
	}

	/**
	 * close tries to take all of these permits, waiting at most 10 * 32 = 320 ms, and goes on
	 * whether or not it got them.
	 */
	private static final int CLOSE_SEMAPHORE_PERMITS = 10;
	private final View _parentView;
	private final Event<Void> _refreshedEvent = new Event<Void>();
	private final Point _locationOnScreen = new Point();
	private RectF _cropRect;
	/**
	 * Keyed by tile zoom, so a lookup finds a grid only when given the exact float zoom it was
	 * created with.
	 */
	HashMap<Float, TilesGrid> _grids = new HashMap<Float, TilesGrid>();
	private volatile boolean _isInitialized = false;
	private float _originalViewWidth;
	private float _originalViewHeight;
	ZalteroUtils.DocumentHolder _holder;
	PDFPage _page;
	final String _pdfPath;
	final int _pageIndex;
	Constants.Size _pageSize = null;
	final Constants.Rect _visibleRect = new Constants.Rect();

	private Point _displaySize = null;
	int _tileSize;
	float _contentScale;
	float _currentScale;
	float _currentTileZoom;
	private TilesGrid _currentGrid;

	// used to count current async task in order to wait for end on close operation
	final Semaphore _closeSemaphore = new Semaphore(CLOSE_SEMAPHORE_PERMITS);
	/**
	 * Ordered by ascending zoom; the comparator treats equal zooms as the same element.
	 */
	ConcurrentSkipListSet<TilesGrid> _sortedGrids = new ConcurrentSkipListSet<TilesGrid>(new Comparator<TilesGrid>() {
		@Override
		public int compare(TilesGrid lhs, TilesGrid rhs) {
			return lhs._zoom < rhs._zoom ? -1 : (lhs._zoom > rhs._zoom) ? 1 : 0;
		}
	});
	Paint _highlightPaint = new Paint();
	RectF _highlightRect = new RectF();
	private List<RectF> _highlights;
	private AsyncTask<Void, Void, Void> _initTask;

	/**
	 * Refreshes only for a tile that is both inside the visible index range and loaded.
	 */
	EventListener<Void> _alphaChanged = new EventListener<Void>() {
		@Override
		public void onNotify(Object sender, Void event) {
			Tile tile = (Tile) sender;
			if (tile.isVisible() && tile.isLoaded()) {
				performRefreshed();
			}
		}
	};

	EventListener<Void> _tileLoaded = new EventListener<Void>() {
		@Override
		public void onNotify(Object sender, Void event) {
			Tile tile = (Tile) sender;
			if (tile.isLoaded()) {
				performRefreshed();
			}
		}
	};
	/**
	 * Inclusive tile index range recomputed by computeVisibleIndex and read by isVisible.
	 */
	private int _startH;
	private int _startV;
	private int _endH;
	private int _endV;
	int _tileBackgroundColor;

	public DocumentPage(View parentView, String pdfPath, final int pageIndex, Constants.Rect cropRect, int tileSize,
	                    Constants.Size pageSize,
	                    @NonNull final OnInitializedListener initializedListener) {
		super();
		this._parentView = parentView;
		this._pdfPath = pdfPath;
		this._pageIndex = pageIndex;
		this._tileSize = tileSize;
		this._pageSize = pageSize;

		asyncInit(cropRect, initializedListener);
	}

	/**
	 * Runs on the serial executor, so it finishes before any task that close queues later. If
	 * parsing throws, the initialized flag stays false but onPostExecute still calls the listener
	 * unless the task was cancelled. Listeners should therefore check isInitialized.
	 */
	private void asyncInit(final Constants.Rect cropRect, @NonNull final OnInitializedListener initializedListener) {
		_initTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					if (!isCancelled()) {
						_holder = ZalteroUtils.createDocumentFromPath(_pdfPath);
						_page = ZalteroUtils.getParsedPage(_holder, _pageIndex, false);

						SizeF sizeF = _page.getSize();
						_pageSize = new Constants.Size(sizeF.getWidth(), sizeF.getHeight());

						_cropRect = computeRect(cropRect);
						_isInitialized = true;
						computeLocationOnScreen();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}


			@Override
			protected void onPostExecute(Void result) {
				if (!isCancelled()) {
					initializedListener.onInitialized(DocumentPage.this);
				}
			}
		};

		_initTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Returns null for a null or empty crop. A rect with left <= 1 and right <= 1.1 is treated as
	 * page fractions and scaled by the page size. For example, on a 600x800 page, left 0.1, top
	 * 0.2, right 0.9, bottom 0.8 becomes 60, 160, 540, 640.
	 */
	private RectF computeRect(Constants.Rect cropRect) {
		RectF rectF = null;
		if (cropRect != null && !cropRect.isEmpty()) {
			rectF = Constants.convertToAndroidRect(cropRect);
		}

		// relative coordinates are scaled to the page size
		if (rectF != null && (rectF.left <= 1 && rectF.right <= 1.1f)) {
			if (_pageSize != null) {
				rectF.left = (float) (rectF.left * _pageSize.width);
				rectF.top = (float) (rectF.top * _pageSize.height);
				rectF.right = (float) (rectF.right * _pageSize.width);
				rectF.bottom = (float) (rectF.bottom * _pageSize.height);
			}
		}
		return rectF;
	}

	/**
	 * Releases the pool from TileBitmapPool.getInstance(), so the effect is not limited to this
	 * page.
	 */
	public static void release() {
		TileBitmapPool.getInstance().release();
	}

	public static void reset() {
		TileBitmapPool.getInstance().release();
	}


	/**
	 * Grids are reset on the caller's thread. The holder and page are captured before their fields
	 * are cleared, so the background task still has them to close.
	 */
	public void close() {
		try {

			if (_initTask != null) {
				_initTask.cancel(true);
			}

			for (Map.Entry<Float, TilesGrid> entry : _grids.entrySet()) {
				entry.getValue().reset();
			}
			_grids.clear();
			final ZalteroUtils.DocumentHolder holder = this._holder;
			final PDFPage page = this._page;
			_holder = null;
			_page = null;
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						_closeSemaphore.tryAcquire(CLOSE_SEMAPHORE_PERMITS, CLOSE_SEMAPHORE_PERMITS * 32L, TimeUnit.MILLISECONDS);
						// If init had not run when close was called, the captured holder is null.
						// This task runs after init on the serial executor, so it reads and clears
						// the fields init has since set. The page is closed before its document.
						final ZalteroUtils.DocumentHolder closeHolder = holder != null ? holder : _holder;
						final PDFPage closePage = holder != null ? page : _page;
						if (holder == null) {
							_holder = null;
							_page = null;
						}
						if (closeHolder != null) {

							if (closeHolder._document != null) {
								if (closePage != null) {
									closeHolder.closePage(closePage);
								}
								closeHolder.close();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void computeLocationOnScreen() {
		int[] loc = new int[2];
		_parentView.getLocationOnScreen(loc);
		_locationOnScreen.x = loc[0];
		_locationOnScreen.y = loc[1];
		computeVisibleIndex();
	}

	public void computeVisibleIndex() {
		// For example, with tile size 256, content scale 2, current scale 1 and tile zoom 2, a
		// tile spans 256 px. A visible origin x of 300 and width 1080 give startH = 1 and endH =
		// (int)(1380 / 256 + 1) = 6.
		float zoom = _currentScale * _contentScale / _currentTileZoom;
		float scaledTile = _tileSize * zoom;

		Constants.Rect visibleRect = getVisibleRect();
		_startH = (int) (visibleRect.origin.x / scaledTile);
		_startV = (int) (visibleRect.origin.y / scaledTile);
		_endH = (int) ((visibleRect.origin.x + visibleRect.size.width) / scaledTile + 1);
		_endV = (int) ((visibleRect.origin.y + visibleRect.size.height) / scaledTile + 1);
	}

	/**
	 * Nothing is drawn until setCurrentScale or render has chosen a current grid.
	 */
	public void draw(Canvas canvas, boolean backup, float zoomDiff) {
		if (_currentGrid != null) {
			_currentGrid.draw(canvas, backup, zoomDiff);
		}
	}

	/**
	 * Highlight rects are in page units and are mapped by contentScale * currentScale. Each rect
	 * is then grown by the style padding and by zoomDiff on every side. The shared paint and rect
	 * are reused for every highlight, and the border is stroked on the same enlarged rect.
	 */
	public void drawHighlights(Canvas canvas, HighlightStyle highlightStyle, float zoomDiff) {
		if (_highlights != null && highlightStyle != null) {
			Matrix matrix = new Matrix();
			float scale = _contentScale * _currentScale;
			matrix.postScale(scale, scale);

			for (RectF searchTextPos : _highlights) {
				_highlightRect.set(searchTextPos);
				matrix.mapRect(_highlightRect);
				// fill the rect
				_highlightPaint.setColor(highlightStyle.getColor());
				// Style alpha is a 0..1 fraction, so 0.4 becomes 102.
				_highlightPaint.setAlpha((int) ((highlightStyle.getAlpha()) * 255));
				_highlightPaint.setStyle(Paint.Style.FILL);

				_highlightRect.left -= highlightStyle.getPadding();
				_highlightRect.top -= highlightStyle.getPadding();
				_highlightRect.right += highlightStyle.getPadding();
				_highlightRect.bottom += highlightStyle.getPadding();

				_highlightRect.inset(-zoomDiff, -zoomDiff);
				canvas.drawRect(_highlightRect, _highlightPaint);
				// stroke the rect
				if (highlightStyle.getBorderColor() != null) {
					_highlightPaint.setColor(highlightStyle.getBorderColor());
					_highlightPaint.setAlpha((int) ((highlightStyle.getAlpha()) * 255));
					_highlightPaint.setStyle(Paint.Style.STROKE);
					_highlightPaint.setStrokeWidth(highlightStyle.getThickness());
					canvas.drawRect(_highlightRect, _highlightPaint);
				}
			}
		}
	}

	public float getContentScale() {
		return _contentScale;
	}

	public RectF getCropRect() {
		return _cropRect;
	}

	public float getCurrentScale() {
		return _currentScale;
	}

	/**
	 * Requires a crop rect; the new grid covers the crop size times zoom. Tile listeners are
	 * attached once, only when the grid is first created.
	 */
	public TilesGrid getGrid(float zoom) {
		TilesGrid grid = _grids.get(zoom);
		if (grid == null) {
			grid = new TilesGrid(this, zoom, _cropRect.width() * zoom, _cropRect.height() * zoom, _tileSize);
			_grids.put(zoom, grid);
			_sortedGrids.add(grid);
			for (Tile tile : grid) {
				tile.onLoadStateChanged(_tileLoaded);
				tile.onAlphaChanged(_alphaChanged);
			}
		}
		return grid;
	}

	public Point getLocationOnScreen() {
		return _locationOnScreen;
	}

	public Constants.Size getPageSize() {
		return _pageSize;
	}

	/**
	 * Computes tileSize * tiles * contentScale / zoom; for example, 256 * 1 * 2 / 2 = 256.
	 */
	public float getScaledTile(float tiles, float zoom) {
		float scale = tiles * getContentScale() / zoom;
		return _tileSize * scale;
	}

	/**
	 * The screen rectangle in this view's coordinates: the origin is the negated screen location
	 * and the size is the full display. The display size is cached after the first call, and the
	 * same mutable instance is returned each time.
	 */
	public Constants.Rect getVisibleRect() {
		_visibleRect.origin.x = -_locationOnScreen.x;
		_visibleRect.origin.y = -_locationOnScreen.y;
		if (_displaySize == null) {
			_displaySize = DeviceUtils.getDisplaySize(_parentView.getContext());
		}
		_visibleRect.size.width = _displaySize.x;
		_visibleRect.size.height = _displaySize.y;
		return _visibleRect;
	}

	/**
	 * Empty text clears the highlights and refreshes at once. Otherwise the search result replaces
	 * the list only when non-null, so a failed search keeps the previous highlights, and the
	 * refresh fires either way.
	 */
	public void highlightText(final String txt) {
		if (TextUtils.isEmpty(txt)) {
			if (_highlights != null) {
				_highlights.clear();
			}
			performRefreshed();
		} else {
			new Task<Object, List<RectF>>(null) {
				@Override
				public List<RectF> doInBackground() {
					List<RectF> result = null;
					try {
						result = ZalteroUtils.getSearchRects(_pdfPath, _pageIndex, txt);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}

				@Override
				public void postExecute(List<RectF> result) {
					if (result != null) {
						_highlights = result;
					}
					performRefreshed();
				}
			}.execute();
		}

	}

	/**
	 * @return true if done
	 */
	public boolean isInitialized() {
		return _isInitialized;
	}

	/**
	 * Column i is checked against the horizontal range and row j against the vertical one, both
	 * inclusive.
	 */
	boolean isVisible(Tile tile) {
		if (tile.i < _startH || tile.i > _endH) {
			return false;
		}
		if (tile.j < _startV || tile.j > _endV) {
			return false;
		}
		return true;
	}

	public void onRefreshed(EventListener<Void> listener) {
		_refreshedEvent.add(listener);
	}

	/**
	 * Sends this page as the sender with no payload to every listener added through onRefreshed.
	 */
	public void performRefreshed() {
		_refreshedEvent.dispatch(this, null);
	}

	public void removeRefreshedListener(EventListener<Void> listener) {
		_refreshedEvent.remove(listener);
	}

	/**
	 * If setCurrentScale found no grid for the zoom, the first call creates one and keeps it as
	 * current. Any exception resets every grid and releases the shared bitmap pool.
	 */
	@SuppressLint("NewApi")
	public void render(float zoom) {
		try {
			if (_isInitialized) {
				if (_currentGrid == null) {
					_currentGrid = getGrid(zoom);
				}
				if (_currentGrid != null) {
					_currentGrid.render();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			for (Map.Entry<Float, TilesGrid> entry : _grids.entrySet()) {
				entry.getValue().reset();
			}
			reset();
		}
	}

	/**
	 * Loads only the unloaded tiles that intersect the rect; the row length is taken from the
	 * first column, so all columns must be equal in length. Only OutOfMemoryError is caught here.
	 */
	public void render(float zoom, Constants.Rect visibleRect) {
		try {
			if (_isInitialized) {
				TilesGrid grid = getGrid(zoom);
				// render the unloaded tiles intersecting the given rect
				Tile currentTile;
				for (int i = 0; i < grid._tilesGrid.length; ++i) {
					for (int j = 0; j < grid._tilesGrid[0].length; ++j) {
						currentTile = grid._tilesGrid[i][j];
						if (!currentTile.isLoaded() && currentTile.intersect(visibleRect)) {
							currentTile.render();
						}
					}
				}
			}
		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
			for (Map.Entry<Float, TilesGrid> entry : _grids.entrySet()) {
				entry.getValue().reset();
			}
			reset();
		}
	}

	/**
	 * Also releases the shared bitmap pool, as the error paths in render do.
	 */
	public void resetGrids() {
		for (Map.Entry<Float, TilesGrid> entry : _grids.entrySet()) {
			entry.getValue().reset();
		}
		reset();
	}

	public void setCropRect(RectF cropRect) {
		_cropRect = cropRect;
	}

	/**
	 * A new tile zoom resets the old grid and looks up the existing grid for the new zoom, which
	 * is null until getGrid has created it. While no grid is current, the lookup repeats on every
	 * call.
	 */
	public void setCurrentScale(float currentScale, float tileZoom) {
		this._currentScale = currentScale;
		if (_currentTileZoom != tileZoom || _currentGrid == null) {
			this._currentTileZoom = tileZoom;
			if (_currentGrid != null) {
				_currentGrid.reset();
			}
			_currentGrid = _grids.get(_currentTileZoom);
		}

	}

	/**
	 * The content scale is the view width divided by the crop width; for example, 1080 / 540 = 2.
	 * It stays unchanged when either size is not positive or the crop is missing or empty.
	 */
	public void setOriginalSize(float width, float height) {
		_originalViewWidth = width;
		_originalViewHeight = height;

		if (_originalViewWidth > 0 && _originalViewHeight > 0 && _cropRect != null && !_cropRect.isEmpty()) {
			_contentScale = _originalViewWidth / (_cropRect.width() * 1f);
		}
	}

	public void setTileBackgroundColor(int color) {
		this._tileBackgroundColor = color;
	}
}
