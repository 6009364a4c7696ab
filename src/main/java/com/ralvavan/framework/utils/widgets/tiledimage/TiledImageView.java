/*
 * Displays a large image as a set of tile grids, one per resolution, all drawn under a single view
 * transform. Each Grid turns the visible area into an inclusive rectangle of tile indices through
 * the inverse transform and its own density scale. Tiles that leave that rectangle are offered
 * back to the grid's TileAdapter, and tiles that enter it are claimed, either directly when the
 * adapter has them ready or through TileJobs. Those jobs run on a one-thread priority executor and
 * post their results back to the UI thread. Pan, zoom, setTransform and animations pick the grid
 * whose key is nearest the effective scale, and the old grid is kept as _previousGrid until the
 * new one has every visible tile. A preview image from the adapter's preview URI is drawn
 * underneath while the grids are incomplete.
 */
package com.ralvavan.framework.utils.widgets.tiledimage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.ralvavan.framework.interfaces.ITransformable;
import com.ralvavan.framework.utils.graphics.MatrixUtils;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.b_2;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.a_2;
import com.facebook.drawee.view.DraweeHolder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TiledImageView extends View implements ITransformable
{
    public static final String TAG = TiledImageView.class.getSimpleName();

    public static final boolean DEBUG_LOG = false;

    public static final boolean DEBUG_DRAW_INFO = false;

    public static final boolean DEBUG_GRID_CYCLE_STACK = false;

    public static final boolean DEBUG_GRID_CYCLE = false;

    public static final boolean DEBUG_GRID = false;

    public static final boolean DEBUG_DRAWN_RECT = false;

    public static final boolean DEBUG_TILE_CYCLE = false;

    public static final boolean DEBUG_TILE_DELAY = false;

    public static final boolean DEBUG_TILE_GRID = false;

    public static final boolean DEBUG_OVERLAYS = false;

    public static final boolean DEBUG_RECT_ANIMS = false;

    public static final boolean DEBUG = false;

    public static final boolean DEBUG_TILE_CYCLE_STACK = false;


    public TiledImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The preview holder is built in the constructor so the attach, detach and draw code can
        // reach it even before setAdapter has run.
        _previewHolder = DraweeHolder.e(new a_2(getResources())
                .y(0).a(), context);
    }


    public TiledImageView(Context context, AttributeSet attrs)
    { this(context, attrs, 0); }


    public TiledImageView(Context context)
    { this(context, null); }


    private Paint _commonPaint = new Paint()
    {{
            setFilterBitmap(true); //bi-linear filtering
    }};

    /**
     * One resolution level. It holds a fixed array of tiles covering the adapter's full pixel
     * size, a scale from grid pixels to view units, and the current and previous tile rectangles.
     * Those rectangles are inclusive index ranges, and one with left > right or top > bottom
     * counts as empty.
     */
    public class Grid
    {
        Rect _debugDrawnRect = null;

        TileAdapter _adapter;

        RectF _visibleRect = new RectF();
        /**
         * (0, 0, -1, -1) is the empty sentinel: right < left, so every loop over it runs zero
         * times.
         */
        Rect _tileRect = new Rect(0, 0, -1, -1);

        Rect _previousTileRect = new Rect(0, 0, -1, -1);

        Matrix _tmpMat = new Matrix(), _scale = new Matrix(), _scaleInverse = new Matrix();

        int _tileCountH, _tileCountV;
        Tile[][] _tiles;

        boolean _initialized = false;
        /**
         * Grids start paused, so updateTiles does nothing until resume is called.
         */
        boolean _paused = true;

        @SuppressWarnings("unchecked") Grid(TileAdapter adapter, float screenScale)
        {
            _adapter = adapter;

            _tileCountH = TileUtils.getTileCount(adapter.getTotalPixelWidth(), _tileSize);
            _tileCountV = TileUtils.getTileCount(_adapter.getTotalPixelHeight(), _tileSize);

            // For example, a screen scale of 2 with an adapter density of 4 gives 0.5, so a 4000
            // px wide grid spans 2000 view units; _scaleInverse maps view units back into grid
            // pixels.
            float adapterScale = screenScale / _adapter.getDensity();
            _scale.setScale(adapterScale, adapterScale);
            _scale.invert(_scaleInverse);

            initTiles();
        }

        void initTiles()
        {
            // Rows come first, so tiles are always addressed as _tiles[y][x].
            _tiles = new Tile[_tileCountV][_tileCountH];
            for (int y = 0; y < _tileCountV; y++)
            {
                Tile[] rowTiles = _tiles[y];
                for (int x = 0; x < _tileCountH; x++)
                {
                    rowTiles[x] = new Tile();

                    getTileBounds(rowTiles[x]._bounds, x, y);
                }
            }
        }

        void getTileBounds(@NonNull RectF result, int x, int y)
        {
            TileUtils.getTileBounds(result, _tileSize, x, y, _adapter.getTotalPixelWidth(), _adapter.getTotalPixelHeight());
        }

        void cancelTile(int x, int y)
        {
            internalCancelTile(_tiles[y][x]);
        }

        /**
         * ThreadPoolExecutor.remove only drops a job that is still queued. A job that is already
         * running still posts its result, and the callback then stores it or offers it back
         * depending on the grid's state.
         */
        void internalCancelTile(Tile tile)
        {
            if (tile._curJob != null)
            {
                _executor.remove(tile._curJob);
                tile._curJob = null;
            }
        }

        /**
         * Releases a tile: any pending load is cancelled and its bitmap goes back to the adapter.
         * The tile then has neither bitmap nor job, so a later claim reloads it.
         */
        @UiThread void offerTile(int x, int y)
        {
            Tile tile = _tiles[y][x];

            internalCancelTile(tile);

            if (tile._bmp != null)
            {
                _adapter.offer(x, y, tile._bmp);
                tile._bmp = null;
            }
        }

        /**
         * Does nothing while a job is pending. If the adapter reports the tile ready, the bitmap
         * is taken at once; otherwise a TileJob is queued whose priority is the tile's distance to
         * _visibleRect at that moment.
         */
        @UiThread void claimTile(int x, int y)
        {
            Tile tile = _tiles[y][x];
            if (tile._curJob == null)
            {
                if (_adapter.ready(x, y))
                {
                    tile._bmp = _adapter.claim(x, y);
                }
                else
                {
                    final TileJob job = tile._curJob = new TileJob(x, y, tile, this);

                    _executor.execute(job);
                }
            }
        }

        /**
         * Diffs the new tile rectangle against the previous one. For example, with previous
         * columns 2..4 and new columns 3..5 on the same rows, column 2 is offered, column 5 is
         * claimed and columns 3..4 are untouched. When storeOldTileRect is false, the previously
         * stored rectangle stays as the basis of comparison.
         */
        @UiThread void updateTiles(boolean storeOldTileRect)
        {
            if (_paused) return;

            if (storeOldTileRect)
            {
                _previousTileRect.set(_tileRect);
            }

            updateTileRect();

            // After reset the previous rectangle is the empty sentinel, so every visible tile is
            // claimed.
            if (isTileRectEmpty(_previousTileRect))
            {
                for (int y = _tileRect.top, maxY = _tileRect.bottom; y <= maxY; y++)
                {
                    for (int x = _tileRect.left, maxX = _tileRect.right; x <= maxX; x++)
                    {
                        claimTile(x, y);
                    }
                }
            }
            else if (_previousTileRect.equals(_tileRect))
            {
                // With an unchanged rectangle, this returns before refreshVisible, so tiles
                // emptied by pause are not reclaimed on this path.
                return;
            }
            else
            {
                for (int y = _previousTileRect.top, maxY = _previousTileRect.bottom; y <= maxY; y++)
                {
                    for (int x = _previousTileRect.left, maxX = _previousTileRect.right; x <= maxX; x++)
                    {
                        if (y < _tileRect.top ||
                                y > _tileRect.bottom ||
                                x < _tileRect.left ||
                                x > _tileRect.right)
                        {
                            offerTile(x, y);
                        }
                    }
                }

                for (int y = _tileRect.top, maxY = _tileRect.bottom; y <= maxY; y++)
                {
                    for (int x = _tileRect.left, maxX = _tileRect.right; x <= maxX; x++)
                    {
                        if (y < _previousTileRect.top ||
                                y > _previousTileRect.bottom ||
                                x < _previousTileRect.left ||
                                x > _previousTileRect.right)
                        {
                            claimTile(x, y);
                        }
                    }
                }
            }

            // Covers visible tiles that lost their job through pause and so were not part of the
            // diff above.
            refreshVisible();
        }

        @UiThread void refreshVisible()
        {
            for (int y = _tileRect.top, maxY = _tileRect.bottom; y <= maxY; y++)
            {
                for (int x = _tileRect.left, maxX = _tileRect.right; x <= maxX; x++)
                {
                    _adapter.ready(x, y);

                    Tile tile = _tiles[y][x];

                    if (tile._bmp == null && tile._curJob == null)
                    {
                        claimTile(x, y);
                    }
                }
            }
        }

        void updateTileRect()
        {
            // The view's visible area in its own coordinates, offset by the scroll position.
            _visibleRect.set(getScrollX(), getScrollY(), getScrollX() + (getRight() - getLeft()), getScrollY() + (getBottom() - getTop()));

            _transform.invert(_tmpMat);

            //Pull screen coordinates into grid coordinates w/ one projection
            _tmpMat.postConcat(_scaleInverse);

            // mapRect stores the bounding box of the mapped corners, so a rotated transform yields
            // the enclosing rectangle.
            _tmpMat.mapRect(_visibleRect);

            TileUtils.getTileRect(_tileRect, _visibleRect, _tileSize, _tileCountH, _tileCountV);
        }

        private boolean isTileRectEmpty(Rect rect)
        { return rect.left > rect.right || rect.top > rect.bottom; }

        void draw(@NonNull Canvas canvas)
        {
            // The draw loop skips rects that hold no tiles.
            if (isTileRectEmpty(_tileRect)) return;

            int state = canvas.save();

            // Tile bounds are in grid pixels; the caller has already concatenated _transform, so
            // this scale places them in view units.
            canvas.concat(_scale);

            for (int y = _tileRect.top, maxY = _tileRect.bottom; y <= maxY; y++)
            {
                for (int x = _tileRect.left, maxX = _tileRect.right; x <= maxX; x++)
                {
                    Tile tile = _tiles[y][x];

                    // Tiles without a bitmap are left blank here, so the preview or the previous
                    // grid drawn earlier shows through; quickReject skips tiles outside the clip.
                    if (tile._bmp == null || canvas.quickReject(tile._bounds, Canvas.EdgeType.BW))
                    {
                        continue;
                    }

                    // A null source rectangle draws the whole bitmap stretched to the tile's
                    // bounds.
                    canvas.drawBitmap(tile._bmp, null, tile._bounds, _commonPaint);
                }
            }

            canvas.restoreToCount(state);
        }

        public String toString()
        { return "G" + _adapter.getDensity() + " P" + (_paused ? "1" : "0") + " R" + (ready() ? "1" : "0") + " " + _tileRect; }

        /**
         * True only when every tile in a non-empty current rectangle has a bitmap. An empty
         * rectangle returns false, which keeps onDraw showing the preview.
         */
        boolean ready()
        {
            if (isTileRectEmpty(_tileRect)) return false;

            for (int y = _tileRect.top, maxY = _tileRect.bottom; y <= maxY; y++)
            {
                for (int x = _tileRect.left, maxX = _tileRect.right; x <= maxX; x++)
                {
                    Tile tile = _tiles[y][x];

                    if (tile._bmp == null)
                    {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * Both rectangles go back to the empty sentinel, so the next resume claims every visible
         * tile. Bitmaps stay in their tiles; dispose offers them back before calling this.
         */
        public void reset()
        {
            pause();

            _previousTileRect.set(0, 0, -1, -1);
            _tileRect.set(0, 0, -1, -1);
        }

        void dispose()
        {
            // Walks the whole array rather than just the current rectangle, because prefetching
            // can fill tiles outside it.
            for (int y = 0; y < _tileCountV; y++)
            {
                for (int x = 0; x < _tileCountH; x++)
                {
                    offerTile(x, y);
                }
            }

            _adapter.onGridDisposed();

            reset();
        }

        /**
         * Only queued jobs inside the current tile rectangle are cancelled; bitmaps already loaded
         * stay for drawing.
         */
        @UiThread void pause()
        {
            if (!_paused)
            {
                _paused = true;

                for (int y = _tileRect.top, maxY = _tileRect.bottom; y <= maxY; y++)
                {
                    for (int x = _tileRect.left, maxX = _tileRect.right; x <= maxX; x++)
                    {
                        cancelTile(x, y);
                    }
                }
            }
        }

        @UiThread void resume()
        {
            if (_paused)
            {
                _paused = false;

                // Passes false so the rectangle saved before the pause, or the empty sentinel
                // after a reset, serves as the previous one.
                updateTiles(false);

                _adapter.onGridResumed();
            }
        }

        /**
         * Claims the tiles that will be visible under a transform that has not been applied yet.
         * With combine set, the current transform is applied first and then the given one. This
         * works even while the grid is paused. Because it overwrites _visibleRect first, the jobs it
         * queues are ordered by distance to the target view.
         */
        void prefectTilesForTransform(Matrix transform, boolean combine)
        {
            // A local rectangle leaves _tileRect untouched, so the next updateTiles diff still
            // starts from the current view.
            Rect tmpRect = new Rect();
            Matrix tmpMat = new Matrix();

            _visibleRect.set(getScrollX(), getScrollY(), getScrollX() + (getRight() - getLeft()), getScrollY() + (getBottom() - getTop()));

            if (combine)
            {
                _tmpMat.set(_transform);
                _tmpMat.postConcat(transform);
            }
            else
            {
                _tmpMat.set(transform);
            }

            _tmpMat.invert(tmpMat);

            tmpMat.postConcat(_scaleInverse);

            tmpMat.mapRect(_visibleRect);

            TileUtils.getTileRect(tmpRect, _visibleRect, _tileSize, _tileCountH, _tileCountV);

            for (int y = tmpRect.top, maxY = tmpRect.bottom; y <= maxY; y++)
            {
                for (int x = tmpRect.left, maxX = tmpRect.right; x <= maxX; x++)
                {
                    Tile tile = _tiles[y][x];

                    // Tiles that are already loaded or pending are skipped, because claimTile
                    // would otherwise load them again.
                    if (tile._bmp == null && tile._curJob == null)
                    {
                        claimTile(x, y);
                    }
                }
            }
        }

        void debugStack()
        {
            boolean found = false;

            for (StackTraceElement elem : Thread.currentThread().getStackTrace())
            {
                String clazz = elem.getClassName();
                String method = elem.getMethodName();

                //Skip the frames up to and including this method
                if (!found)
                {
                    if (method.equals("debugStack")) found = true;
                    continue;
                }

                //Stop at the first frame outside the framework
                if (!clazz.startsWith("com.ralvavan")) return;

                int lastDot = clazz.lastIndexOf('.');

                debugLog("\t\tStack: " + clazz.substring(lastDot + 1) + "@" + method + ":" + elem.getLineNumber());
            }
        }

        void debugLog(String msg)
        { Log.d(TAG, "<" + toString() + "> " + msg); }
    }

    /**
     * Scratch rectangle used by the TileJob result callback on the UI thread.
     */
    protected RectF _tmpRect = new RectF();


    /**
     * A queued tile load. It is ordered by distance from the tile's centre to the visible area's
     * centre at creation time, and since PriorityBlockingQueue hands out the smallest element
     * first, tiles nearest the view load first. The priority is not updated later.
     */
    class TileJob implements Runnable, Comparable<TileJob>
    {
        int _x, _y;
        Tile _target;
        Grid _parent;
        float _priority;

        public TileJob(int x, int y, Tile target, Grid parent)
        {
            _x = x;
            _y = y;
            _target = target;
            _parent = parent;
            _priority = target.distance(parent._visibleRect);
        }

        @Override public int compareTo(@NonNull TileJob another)
        { return Float.compare(_priority, another._priority); }

        @Override public void run()
        {
            final long now = System.currentTimeMillis();

            // Runs on the executor thread; the result may be null.
            final Bitmap bmp = _parent._adapter.claim(_x, _y);

            // Tile state is only changed on the UI thread, so the result is handed over through
            // post.
            post(new Runnable()
            {
                @Override public void run()
                {
                    // A tile claimed again by a newer job keeps that job; this result goes back.
                    if (_target._curJob != null && _target._curJob != TileJob.this)
                    {
                        if (bmp != null) _parent._adapter.offer(_x, _y, bmp);
                        return;
                    }

                    // Clearing the job here lets the tile be claimed again if the bitmap is null
                    // or is offered back below.
                    _target._curJob = null;

                    // During an animation the active grid is paused, so it only accepts prefetched
                    // tiles because of the _activeGrid check.
                    if (!_parent._paused || _parent == _activeGrid)
                    {
                        _target._bmp = bmp;

                        // Tile bounds go from grid pixels to view units through the grid's scale,
                        // then to view pixels through _transform; the int casts truncate the
                        // values before invalidating that area.
                        _tmpRect.set(_target._bounds);
                        _parent._scale.mapRect(_tmpRect);
                        _transform.mapRect(_tmpRect);

                        invalidate((int) _tmpRect.left, (int) _tmpRect.top, (int) _tmpRect.right, (int) _tmpRect.bottom);
                    }
                    else if (bmp != null)
                    {
                        _parent._adapter.offer(_x, _y, bmp);
                    }
                }
            });
        }
    }

    /**
     * A tile's bounds are in grid pixels. It holds at most one pending job at a time, tracked in
     * _curJob.
     */
    class Tile
    {
        Bitmap _bmp;
        RectF _bounds = new RectF();
        TileJob _curJob;

        /**
         * Euclidean distance between the centres, both in grid pixels. For example, a centre at
         * (384, 128) against a visible centre at (128, 128) gives 256.
         */
        float distance(@NonNull RectF rect)
        {
            float dx = _bounds.centerX() - rect.centerX();
            float dy = _bounds.centerY() - rect.centerY();
            return (float) Math.sqrt(dx * dx + dy * dy);
        }
    }

    /**
     * Maps image view units to view pixels. Grids read it when computing their tile rectangles,
     * and onDraw concatenates it before any drawing.
     */
    protected Matrix _transform = new Matrix();

    private Paint _debugPaint = new TextPaint()
    {{
            setTextSize(32.0f);
    }};

    public static interface OnPreviewLoadedListener
    {
        public void onPreviewLoaded();
    }

    protected ThreadPoolExecutor _executor;

    /**
     * Tile edge length in grid pixels. It is read when grids and their tile adapters are built.
     */
    protected int _tileSize = 256;

    protected boolean _snapToGrid = true;
    /**
     * Ratio between successive vectorized grid keys, giving 0.98, 1.96, 3.92 and so on.
     */
    protected float _gridDifference = 2.0f;

    protected ScaleToFit _fitMode = null;
    /**
     * Stays at -1 until the preview's dimensions are decoded.
     */
    protected float _previewScale = -1.0f;
    protected TiledImageAdapter _adapter;

    protected Grid _activeGrid = null, _previousGrid = null;
    /**
     * Maps a scale key to its grid; getGridForScale picks the nearest key.
     */
    protected TreeMap<Float, Grid> _grids = new TreeMap<Float, Grid>();
    protected RectF _imageBounds = new RectF(), _viewBounds = new RectF();

    protected boolean _animatingRectToRect = false;
    protected boolean _initialized = false;

    protected Matrix _tmpMat = new Matrix();
    protected float[] _tmpFloatBuff = new float[9];

    /**
     * Backing queue of the executor, so the nearest tiles load first; reset clears it.
     */
    protected final BlockingQueue<Runnable> _jobPool = new PriorityBlockingQueue<Runnable>();

    OnPreviewLoadedListener _previewListener = null;

    protected float _screenScale = getResources().getDisplayMetrics().density;

    protected DraweeHolder<GenericDraweeHierarchy> _previewHolder;

    /**
     * The effective scale is the screen density times the smaller of the transform's x and y
     * scale. For example, density 2 at zoom 1.5 gives 3.0. Above the smallest key with no active
     * grid, the nearest grid is activated. Below that key, all grids are removed and only the
     * preview remains. Otherwise the grid switches whenever the scale differs from the active
     * grid's density and a different grid is nearest.
     */
    private void adjustGrids()
    {
        if (_grids.isEmpty()) return;

        _transform.getValues(_tmpFloatBuff);

        float totalScale = _screenScale * Math.min(_tmpFloatBuff[Matrix.MSCALE_X], _tmpFloatBuff[Matrix.MSCALE_Y]);

        Grid target = getGridForScale(totalScale);

        if (_activeGrid == null && totalScale > _grids.firstKey())
        {
            _activeGrid = target;
            _activeGrid.resume();
        }
        else if (_activeGrid != null && totalScale < _grids.firstKey())
        {
            removeGrids();
        }
        else if (_activeGrid != null && totalScale > _activeGrid._adapter.getDensity() && target != _activeGrid)
        {
            swapGrids(target, true);
        }
        else if (_activeGrid != null && totalScale < _activeGrid._adapter.getDensity() && target != _activeGrid)
        {
            swapGrids(target, true);
        }

        // Passing true stores the current rectangle as the previous one, so the diff releases only
        // the tiles that left the view.
        updateTiles(true);

        invalidate();
    }

    /**
     * Both grids offer back all their bitmaps and end up paused with empty rectangles.
     */
    private void removeGrids()
    {
        if (_previousGrid != null)
        {
            _previousGrid.dispose();
            _previousGrid = null;
        }

        if (_activeGrid != null)
        {
            _activeGrid.dispose();
            _activeGrid = null;
        }
    }

    /**
     * Disposes of the older previous grid, demotes the active one to previous and pauses it,
     * keeping its bitmaps for drawing until onDraw sees the new grid ready. With resumeNew false,
     * the caller must resume the new grid later.
     */
    private void swapGrids(Grid target, boolean resumeNew)
    {
        if (_activeGrid != target)
        {
            if (_previousGrid != null)
            {
                _previousGrid.dispose();
            }

            _previousGrid = _activeGrid;
            _activeGrid = target;

            if (_previousGrid != null) _previousGrid.pause();
            if (resumeNew) _activeGrid.resume();

            if (_previousGrid == _activeGrid)
            {
                throw new RuntimeException("No. No. No, no, no. NO! NOOOOOO!");
            }
        }
    }


    public void animateRectToRect(@NonNull RectF from, @NonNull RectF to)
    { animateRectToRect(from, to, ScaleToFit.CENTER); }


    public void animateRectToRect(@NonNull RectF from, @NonNull RectF to, @NonNull ScaleToFit fitType)
    { animateRectToRect(from, to, fitType, 250); }


    public void animateRectToRect(@NonNull RectF from, @NonNull RectF to, @NonNull ScaleToFit fitType, int duration)
    { animateRectToRect(from, to, fitType, new LinearInterpolator(), duration); }


    /**
     * Animates the view from {@code from} to {@code to} using matrix evaluation
     *
     * @param from Rect of visible the area from which to start the animation
     * @param to Rect of visible the area on which to end the animation
     * @param fitType Scale to fit types used for creating the matrices
     * @param interpolator Interpolator to use for the animation
     * @param duration Duration of the animation
     */
    @Override public void animateRectToRect(@NonNull RectF from, @NonNull RectF to, @NonNull ScaleToFit fitType, @NonNull TimeInterpolator interpolator, int duration)
    {
        // Each rectangle becomes a full view transform through getRectMatrix, and the animation
        // interpolates between the two matrices.
        final Matrix mat0 = new Matrix(), mat1 = new Matrix();

        getRectMatrix(mat0, from, fitType);
        getRectMatrix(mat1, to, fitType);

        animateToTransform(mat0, mat1, interpolator, duration);
    }


    /**
     * A copy is used as the start value because setTransform writes into _transform on every
     * animation frame.
     */
    public void animateToTransform(@NonNull Matrix to, @NonNull TimeInterpolator interpolator, int duration)
    { animateToTransform(new Matrix(_transform), to, interpolator, duration); }


    @Override public void animateToTransform(@NonNull Matrix from, @NonNull Matrix to, @NonNull TimeInterpolator interpolator, int duration)
    {
        to.getValues(_tmpFloatBuff);

        // Uses the target transform's scale, so the grid chosen is the one needed at the end of
        // the animation.
        Grid target = getGridForScale(_screenScale * Math.min(_tmpFloatBuff[Matrix.MSCALE_X], _tmpFloatBuff[Matrix.MSCALE_Y]));
        
        // Null only when no grids exist, that is, before an adapter is set.
        if (target == null) return;

        _animatingRectToRect = true;
        // The new grid stays paused, so the per-frame setTransform calls only update its tile
        // rectangle instead of claiming and offering tiles every frame.
        swapGrids(target, false);

        _activeGrid.prefectTilesForTransform(to, false);

        // ObjectAnimator drives the "transform" property, calling setTransform with each
        // interpolated matrix.
        final ObjectAnimator an = ObjectAnimator.ofObject(this, "transform", new MatrixUtils.MatrixEvaluator(), from, to).setDuration(duration);
        an.setInterpolator(interpolator);
        an.addListener(new Animator.AnimatorListener()
        {
            @Override public void onAnimationStart(Animator animation)
            { }


            @Override public void onAnimationEnd(Animator animation)
            {
                _animatingRectToRect = false;

                // Resuming claims the final visible tiles, and adjustGrids then settles on the
                // right grid for the final scale.
                _activeGrid.resume();

                adjustGrids();
                invalidate();
            }


            @Override public void onAnimationCancel(Animator animation)
            {
                adjustGrids();
                invalidate();
            }


            @Override public void onAnimationRepeat(Animator animation)
            { }
        });

        an.start();
    }


    @Override public void invalidateDrawable(Drawable drawable)
    {
        super.invalidateDrawable(drawable);
        // The preview is drawn under _transform, so its own dirty rectangle would not match its
        // position on screen; the whole view is redrawn instead.
        invalidate();
    }


    @Override public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        _previewHolder.k();
    }


    @Override public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        _previewHolder.l();
        // Pausing every grid drops their queued tile loads while the view is off screen.
        dispatchPause();
    }


    @Override public void onStartTemporaryDetach()
    {
        super.onStartTemporaryDetach();
        _previewHolder.l();
    }


    @Override public void onFinishTemporaryDetach()
    {
        super.onFinishTemporaryDetach();
        _previewHolder.k();
    }


    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Recorded before the adapter check, so getRectMatrix uses the current size once an
        // adapter is set.
        _viewBounds.set(0, 0, right - left, bottom - top);

        if (_adapter == null) return;

        if (_fitMode != null)
        {
            fit(false);
        }

        // Only grids that were never reset since initGrids are reset here, so later layouts keep
        // their tile state.
        dispatchReset(true);

        if (_activeGrid != null) _activeGrid.resume();
    }


    @Override public void setTransform(@NonNull Matrix transform)
    {
        _transform.set(transform);

        if (!_animatingRectToRect)
        {
            adjustGrids();
        }
        else
        {
            // During an animation the grid is paused, so only its tile rectangle is refreshed; no
            // tiles are claimed or offered.
            _activeGrid.updateTileRect();
        }

        invalidate();
    }


    @Override public void setTransformToRect(@NonNull RectF visibleArea, ScaleToFit fitType)
    {
        getRectMatrix(_transform, visibleArea, fitType);

        adjustGrids();
        invalidate();
    }


    /**
     * Built in two steps: rect is mapped onto the image bounds, then the image bounds onto the
     * view. For example, with 2000x1000 image bounds in a 1000x500 view using CENTER, the left
     * half of the image is scaled by 2 and then by 0.5, giving 1.0 overall.
     */
    @Override public void getRectMatrix(@NonNull Matrix result, @NonNull RectF rect, ScaleToFit fitType)
    {
        _tmpMat.setRectToRect(_imageBounds, _viewBounds, fitType);

        result.setRectToRect(rect, _imageBounds, fitType);

        result.postConcat(_tmpMat);
    }


    public void pan(float x, float y)
    {
        // Negated like a scroll delta, so pan(10, 0) moves the content 10 view pixels to the left.
        // The scale does not change, so no grid switch is needed.
        _transform.postTranslate(-x, -y);
        updateTiles(true);
    }


    public void zoom(float px, float py, float scale)
    {
        // The pivot (px, py) is in view pixels.
        _transform.postScale(scale, scale, px, py);
        adjustGrids();
    }


    /**
     * Immediately sets the view back to its original zoom level, position and fit-to-view mode
     */
    protected void reset()
    {
        fit(false);

        _jobPool.clear();

        if (_executor != null)
        {
            // shutdownNow interrupts a running job; results that job has already posted may still
            // arrive on the UI thread.
            _executor.shutdownNow();
        }

        dispatchReset(false);
        dispatchPause();
    }


    /**
     * Lets invalidation requests from the preview holder's drawable through.
     */
    @Override protected boolean verifyDrawable(Drawable drawable)
    { return drawable == _previewHolder.i() || super.verifyDrawable(drawable); }


    /**
     * ahead is passed on as storeOldTileRect.
     */
    protected void updateTiles(boolean ahead)
    {
        if (_activeGrid != null)
        {
            _activeGrid.updateTiles(ahead);

            invalidate();
        }
    }


    /**
     * Sets the active {@code TiledImageAdapter}
     *
     * @param adapter New adapter to change to
     */
    public void setAdapter(@Nullable TiledImageAdapter adapter)
    {
        if (_adapter != null)
        {
            reset();
        }

        _adapter = adapter;
        // A new executor is made for each adapter: core size 0 and at most one thread, which ends
        // after 5 idle seconds, with jobs ordered by the shared priority queue.
        _executor = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, _jobPool);

        if (_adapter == null)
        {
            _grids.clear();
            return;
        }

        initGrids();

        Uri previewURI = _adapter.getPreviewURI();

        if (previewURI != null)
        {
            try
            {
                InputStream iStream = getContext().getContentResolver().openInputStream(previewURI);
                BitmapFactory.Options opts = new BitmapFactory.Options();

                // Only the dimensions are read and no bitmap is allocated; the preview itself is
                // loaded from the URI separately below.
                opts.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(iStream, null, opts);

                if (iStream != null)
                {
                    try
                    {
                        iStream.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }

                // A width or height of zero means the bounds could not be decoded, so the previous
                // preview scale is kept.
                if (opts.outWidth != 0 && opts.outHeight != 0)
                {
                    // Preview width divided by the image width in view units. For example, a 500
                    // px preview of a 2000 px grid drawn at 0.5 gives 500 / 1000 = 0.5.
                    _previewScale = opts.outWidth / _imageBounds.width();
                }

                if (_previewScale < 1.0f && _adapter.isVectorized())
                {
                    // Adds an extra grid keyed 0.75 alongside those built by initGrids.
                    _grids.put(0.75f, new Grid(_adapter.getTileAdapter(_tileSize, 0.75f), _screenScale));
                }

                // The callback is cleared while the controller is replaced and set back to this
                // view afterwards. The bounds set here match _imageBounds, so the preview lines up
                // with the grids when onDraw applies _transform.
                _previewHolder.i().setCallback(null);

                AbstractDraweeController con = s2.a_2.e()
                        .a(_adapter.getPreviewURI())
                        .v(new b_2<Object>()
                        {
                            @Override public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable anim)
                            {
                                // Once the final preview image is set, the view refits and the
                                // listener is told.
                                fit(false);

                                if (_previewListener != null)
                                {
                                    _previewListener.onPreviewLoaded();
                                }
                            }
                        })
                        .c(_previewHolder.g())
                        .build();

                _previewHolder.o(con);

                _previewHolder.i().setCallback(this);
                _previewHolder.i().setBounds((int) _imageBounds.left, (int) _imageBounds.top, (int) _imageBounds.right, (int) _imageBounds.bottom);
            }
            catch (FileNotFoundException e)
            {
                // A missing preview file is only logged; the grids built above stay in place.
                e.printStackTrace();
            }
        }
    }


    void initGrids()
    {
        // Old grids are paused before they are dropped, so their queued jobs are cancelled.
        dispatchPause();
        _grids.clear();

        // For example, a screen density of 2 gives 16, so the keys are 0.98, 1.96, 3.92, 7.84 and
        // 15.68.
        final float maxScale = 8.0f * _screenScale;

        if (_adapter.isVectorized())
        {
            TileAdapter adapter = _adapter.getTileAdapter(_tileSize, 1.0f);

            for (float i = 0.98f; i <= maxScale; i *= _gridDifference)
            {
                Grid next = new Grid(_adapter.getTileAdapter(_tileSize, i), _screenScale);
                _grids.put(i, next);
            }
        }
        else
        {
            //Use pre-defined image asset sizes
            _grids.put(0.25f, new Grid(_adapter.getTileAdapter(_tileSize, 0.25f), 1.0f));
            _grids.put(0.50f, new Grid(_adapter.getTileAdapter(_tileSize, 0.50f), 1.0f));
            _grids.put(1.00f, new Grid(_adapter.getTileAdapter(_tileSize, 1.0f), 1.0f));
        }

        // The last entry has the highest key. Its pixel size, mapped by its scale, gives the image
        // bounds in view units; for example, 4000 px at 0.5 gives 2000.
        Grid maxGrid = _grids.lastEntry().getValue();

        _imageBounds.set(0, 0, maxGrid._adapter.getTotalPixelWidth(), maxGrid._adapter.getTotalPixelHeight());
        maxGrid._scale.mapRect(_imageBounds);

        // Starts with the grid nearest the screen density, which matches a transform scale of 1.
        _activeGrid = getGridForScale(_screenScale);

        // Marks the view for layout, so the next pass runs onLayout, which fits the image and
        // resets the new grids.
        forceLayout();
    }


    /**
     * With mode true, only grids never reset before are reset, and they are marked so it happens
     * once. With mode false, every grid is reset and the flags are left as they are.
     */
    protected void dispatchReset(boolean mode)
    {
        for (Map.Entry<Float, Grid> e : _grids.entrySet())
        {
            Grid g = e.getValue();

            if (mode)
            {
                if (g._initialized) continue;

                g._initialized = true;
            }

            g.reset();
        }
    }


    protected void dispatchPause()
    {
        for (Map.Entry<Float, Grid> e : _grids.entrySet())
        {
            e.getValue().pause();
        }
    }


    /*
     * Just sets the fit mode, doesn't lay out the view yet
     */
    @Override public void setScaleToFit(@Nullable ScaleToFit fitType)
    { _fitMode = fitType; }


    @Override public void fit(boolean animate)
    {
        // Needs both a fit mode and an adapter; otherwise the transform is left unchanged.
        if (_fitMode == null || _adapter == null) return;

        if (animate)
        {
            Matrix target = new Matrix();
            getRectMatrix(target, _imageBounds, _fitMode);

            // The animated path goes through animateToTransform, so the grid for the fitted scale
            // is chosen and prefetched first.
            animateToTransform(target, new LinearInterpolator(), 250);
        }
        else
        {
            setTransformToRect(_imageBounds, _fitMode);
        }
    }


    @Nullable @Override public ScaleToFit getScaleToFit()
    { return _fitMode; }


    /**
     * Returns the live matrix: changing it directly skips the grid updates done in setTransform.
     */
    @NonNull @Override public Matrix getTransform()
    { return _transform; }


    @Nullable public TiledImageAdapter getAdapter()
    { return _adapter; }


    /**
     * Returns the grid whose key is nearest the scale, and the lower key on a tie. For example,
     * with keys 1.96 and 3.92, a scale of 2.5 is 0.54 from the lower key and 1.42 from the upper,
     * so the 1.96 grid is chosen. A scale below every key has no lower neighbour and gets the
     * smallest grid.
     */
    protected Grid getGridForScale(float scale)
    {
        if (_grids.isEmpty()) return null;

        Float prevKey = _grids.floorKey(scale);
        Float nextKey = _grids.ceilingKey(scale);

        float diff0 = (prevKey != null) ? scale - prevKey : Float.MAX_VALUE;
        float diff1 = (nextKey != null) ? nextKey - scale : Float.MAX_VALUE;

        return _grids.get(Math.min(diff0, diff1) == diff0 ? prevKey : nextKey);
    }


    public void setPreviewListener(OnPreviewLoadedListener previewListener)
    { _previewListener = previewListener; }


    @Override protected void onDraw(Canvas c)
    {
        super.onDraw(c);

        //Render Order: Preview, previousGrid, activeGrid

        boolean activeReady = _activeGrid != null && _activeGrid.ready();
        // The preview is shown unless the active grid is complete and any previous grid is
        // complete too.
        boolean showPreview = !(activeReady && (_previousGrid == null || _previousGrid.ready()));

        int state = c.save();

        c.concat(_transform);

        if (showPreview || _animatingRectToRect) _previewHolder.i().draw(c);

        if (_previousGrid != null)
        {
            // Once the active grid covers the view and no animation is running, the previous grid
            // is no longer needed and gives back its bitmaps.
            if (activeReady && !_animatingRectToRect)
            {
                _previousGrid.dispose();
                _previousGrid = null;
            }
            else
            {
                _previousGrid.draw(c);
            }
        }

        // Drawn last, so its tiles cover the preview and the previous grid wherever they are
        // loaded.
        if (_activeGrid != null) _activeGrid.draw(c);

        c.restoreToCount(state);
    }
}
