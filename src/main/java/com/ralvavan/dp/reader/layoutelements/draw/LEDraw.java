/*
 * Implements a drawing layout element. The user paints onto an ARGB canvas bitmap that is shown
 * beneath an optional overlay image. The tools are a brush that stamps a tinted bitmap along the
 * touch path, an eraser, and a flood fill bounded by the overlay's transparent pixels. Background
 * loader threads wait on SimpleLock gates, which start closed and are opened by BitmapWrapper
 * callbacks, by animation ends and by the save thread; resyncEverything interrupts the current
 * thread and closes every gate again. _mutexBusy is held across a whole load or save cycle, so a
 * load or save started from onLoad or onUnload waits for the previous cycle to finish. For
 * persistent elements, drawings are saved per overlay index through ReaderPersistance, and generic
 * actions are parsed on the handler and dispatched to the tool, colour, overlay, reset and
 * snapshot operations.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.OnColorChannelModified;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LEPersistance;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.cameracapture.CameraCaptureActivity;
import com.ralvavan.dp.reader.layoutelements.cameracapture.OnPhotoCaptureExecutor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.AveActionPhotoCapture;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.draw.DrawAction;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;
import com.ralvavan.dp.reader.persistance.Persistor;
import com.ralvavan.dp.reader.persistance.ReaderPersistance;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.media.BitmapWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.apache.commons.io.IOUtils;

import com.squareup.seismic.ShakeDetector;

public class LEDraw extends LayoutElement<LEDrawDescription> implements BitmapWrapper.BitmapWrapperListener, OnColorChannelModified, IGenActionExecutor<DrawAction>, ShakeDetector.Listener, OnPhotoCaptureExecutor 
{
	private static final String LOG_TAG = "LEDraw";
	/**
	 * Prefix of saved snapshot names; its length, 8, is the offset getNextFile uses to cut the
	 * number out of a name such as Drawing.007.png.
	 */
	private static final String DRAW_PREFIX = "Drawing.";

	/**
	 * Identity matrix shared by every draw that copies a bitmap pixel for pixel; it is static and
	 * shared, so nothing may modify it.
	 */
	private static final Matrix _defaultMatrix = new Matrix();

	/**
	 * Non-reentrant lock on an AtomicBoolean with no owner: any thread may unlock it, so LEDraw
	 * uses instances as gates that one thread closes and another opens. Waiters block on the
	 * AtomicBoolean's monitor, and unlock wakes all of them.
	 */
	public static class SimpleLock implements Lock 
	{
		AtomicBoolean _lock;
		
		public SimpleLock(boolean initiallyLocked) 
		{
			_lock = new AtomicBoolean(initiallyLocked);
		}
		
		@Override
		public void lock() 
		{
			// Loops until the flag is clear; an interrupt is logged and the wait resumes, so
			// lock() cannot be cancelled. The flag is checked again inside the monitor, so an
			// unlock that lands before the wait is not missed.
			while(_lock.get())
			{
				try 
				{
					synchronized (_lock) 
					{
						if(_lock.get())
							_lock.wait();
					}
				} 
				catch (InterruptedException e)
				{
					Log.d(LOG_TAG, "Trying to interrupt a lock(), use lockInteruptibly() instead, continuing to wait..");
				}
			}
			
			_lock.set(true);
		}
		
		@Override
		public void lockInterruptibly() throws InterruptedException 
		{
			synchronized (_lock)
			{
				// Unlike lock(), an interrupt while waiting propagates as InterruptedException;
				// this is how the interrupt in resyncEverything cancels a loader thread blocked on
				// a gate.
				while(_lock.get())
				{
					_lock.wait();
				}
			}
			
			_lock.set(true);
		}
		
		@Override
		public Condition newCondition() 
		{
			// Conditions are not supported; every call throws.
			throw new UnsupportedOperationException();
		}
		
		@Override
		public boolean tryLock()
		{
			// Does not wait: returns false when the lock is held, otherwise takes it. LEDraw calls
			// it only to make sure a gate is closed and ignores the result, since the gate ends up
			// held either way.
			if(_lock.get())
				return false;
			
			_lock.set(true);
			
			return true;
		}

		@Override
		public boolean tryLock(long time, TimeUnit unit) throws InterruptedException
		{
			// Waits at most once, for up to the given time, then checks again; an unlock within
			// that time lets it take the lock, otherwise it returns false.
			if(_lock.get())
			{
				synchronized (_lock) 
				{
					_lock.wait(unit.toMillis(time));
				}

				if(_lock.get())
				{
					return false;
				}
			}

			_lock.set(true);

			return true;
		}
		
		@Override
		public void unlock()
		{
			// Clears the flag before notifying, so woken waiters see the lock free; any thread may
			// call this, even one that never locked.
			_lock.set(false);

			synchronized (_lock) 
			{
				_lock.notifyAll();
			}
		}
	};
	
	/**
	 * Wrappers for the overlay line art, the brush stamp, the stored drawing of the current
	 * overlay and that overlay's default image; their load callbacks open the matching gates.
	 */
	private BitmapWrapper _overlayWrapper = null;
	private BitmapWrapper _brushWrapper = null;
	private BitmapWrapper _persistanceWrapper = null;
	private BitmapWrapper _defaultImageWrapper = null;
	
	/**
	 * Set by the snapshot saver so that the next onActivityResume is skipped instead of reloading.
	 */
	private boolean _ignoreNextResume = false;
	/**
	 * Set on any canvas change; onUnload and changeOverlay save only when it is true, and the save
	 * thread clears it.
	 */
	private boolean _modified = false;

	/**
	 * Scratch pair for mapping one point through a matrix, reused by brushing and by coordinate
	 * mapping.
	 */
	private float[] _tmpBuffer = new float[2];
	/**
	 * Output of enrichmentPointToBitmapPixel, overwritten on each call and read straight
	 * afterwards.
	 */
	private Constants.Point _bitmapPixel = new Constants.Point();
	/**
	 * Bounds touched by the last doBrush, in bitmap pixels; canvasModified maps it in place to
	 * view coordinates.
	 */
	private RectF _dirtyZone = new RectF();
	/**
	 * Pixel buffer shared by getPixels and setPixels. It is sized by the first bitmap read and
	 * kept until freeCanvas drops it, so every bitmap read while it lives must have that size.
	 */
	private int[] _tmpPixels = null;
	
	private Bitmap _canvasBitmap = null;
	private Canvas _canvas = null;
	/**
	 * Inverse of the canvas view's image matrix, used to turn touch points into bitmap pixels.
	 */
	private Matrix _canvasMatrixInverse = new Matrix();
	
	private Paint _brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Brush placement in canvas pixels: a scale to the brush size and layout scale, then the pen's
	 * current position as translation; doBrush reads that position back by mapping the origin.
	 */
	private Matrix _brushMatrix = new Matrix();
	/**
	 * Per-stamp copy of the brush matrix with random rotation and size applied.
	 */
	private Matrix _scatteredBrushMatrix = new Matrix();

	private int _color;
	private LEDrawDescription.Tool _tool;
	private LEDrawDescription.Brush _brush;
	
	/**
	 * Mask of the region under the touch, flood-filled opaque white through the overlay's fillable
	 * pixels; assisted brushes are clipped to it.
	 */
	private Bitmap _stencilBitmap = null;
	private Paint _stencilPaint = new Paint();
	/**
	 * Paint for the offscreen layer of assisted brushes; for an assisted eraser it carries
	 * DST_OUT, so the whole masked layer erases the canvas on restore.
	 */
	private Paint _backupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
 
	public LEDraw(Context context)
	{
		super(context);
		
		buildUI();
		
		_eventWell = new LEDrawEventWellListener(this);
	}

	private void buildUI() 
	{
		// The fade out keeps its end state, so the view stays at zero alpha until onAnimationEnd
		// hides it; both animations report to this element so the load sequence can react to their
		// ends.
		_fadeOut.setInterpolator(new LinearInterpolator());
		_fadeOut.setAnimationListener(this);
		_fadeOut.setDuration(250);
		_fadeOut.setFillAfter(true);
		_fadeOut.setFillEnabled(true);
		_fadeIn.setInterpolator(new LinearInterpolator());
		_fadeIn.setAnimationListener(this);
		_fadeIn.setDuration(250);

		_drawView = new FrameLayout(getContext());
		_drawView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		_canvasView = new ImageView(getContext());
		_canvasView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_canvasView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The canvas starts hidden; onStart shows it after a short delay.
		_canvasView.setVisibility(INVISIBLE);
		
		_overlayView = new ImageView(getContext());
		_overlayView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_overlayView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		// Added in this order so the overlay line art draws on top of the canvas.
		_drawView.addView(_canvasView);
		_drawView.addView(_overlayView);
		addView(_drawView);
	}

	private void canvasModified(RectF toRepaint)
	{
		_modified = true;

		// With no rectangle the whole view is repainted. Otherwise the rectangle, given in bitmap
		// pixels, is mapped in place through the view's FIT_CENTER matrix to screen coordinates,
		// so the caller's rect is changed; a bitmap shown at half size turns a 0..200 span into
		// 0..100 plus the centring offset.
		if(toRepaint == null)
			_canvasView.postInvalidate();
		else
		{
			_canvasView.getImageMatrix().mapRect(toRepaint);
			_canvasView.postInvalidate((int)toRepaint.left ,  (int)toRepaint.top,  (int)toRepaint.right,  (int)toRepaint.bottom);
		}
	}

	private void changeBrush(LEDrawDescription.Brush brush)
	{
		// A brush without an image falls back to the bundled default stamp. Otherwise the old
		// wrapper is destroyed before the new one loads, and onValidBitmap reloads the brush
		// parameters once the load succeeds.
		if(brush.getImage() == null)
		{
			Log.d(LOG_TAG, "changeBrush action: image's brush was null, falling back to default one");
			forceBrushRes(R.drawable.afdpreaderengine_simpledraw_brush);
		}
		else
		{
			if(_brushWrapper != null)
				_brushWrapper.destroy();
			
			_brushWrapper = new BitmapWrapper(getContext(), brush.getImage().getAbsoluteFilePath(), this);
			_brushWrapper.load();
		}

		// Both paints are reset first, so switching from eraser back to brush stops erasing. The
		// current _tool decides the mode, so callers must set the tool before this call.
		_backupPaint.setXfermode(null);
		_brushPaint.setXfermode(null);

		if(_tool == LEDrawDescription.Tool.ERASER)
		{
			// An assisted eraser puts DST_OUT on the layer paint, so the stencil-masked layer
			// erases on restore; a plain eraser puts it on each stamp.
			if(brush.isAssisted())
				_backupPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			else
				_brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		}
		
		_brush = brush;
	}

	private void changeOverlay(int offset)
	{
		// Makes sure the fade-out and save gates are closed before the loader thread waits on
		// them; tryLock's result is ignored because the gate is held either way.
		_syncFadeOut.tryLock();
		_syncPersistSave.tryLock();
		
		// Captured before the save clears _modified, so the loader knows whether it must wait for
		// that save.
		final boolean prevModified = _modified;

		// Switches only when there are at least two overlays and no fade out is under way, so
		// requests during a transition are ignored.
		if(_layoutElementDescription.getOverlays().size() > 1 && !_fadeOut.hasStarted())
		{
			setLoadContentState(com.ralvavan.dp.reader.model.Status.LoadState.Loading);

			// Saved before the index changes, and savePersistance captures the old index, so the
			// drawing is stored under the overlay it was made on.
			if(_modified)
				savePersistance(false);

			// Wraps in both directions: from index 0 with offset -1 and 3 overlays, modulo gives
			// 2.
			_overlayIndex = modulo(_overlayIndex + offset, _layoutElementDescription.getOverlays().size());
			
			_overlayAlphaTolerance = _layoutElementDescription.getOverlay(_overlayIndex).getAlphaTolerance();
			
			_curSyncThread = new Thread(new Runnable() 				// Loader thread
			{
				@Override
				public void run()
				{
					try
					{
						// onAnimationEnd opens this gate when the fade out ends, so the overlay is
						// swapped while the view is hidden.
						_syncFadeOut.lockInterruptibly();	// Wait until the fade out ends

						loadOverlay();
						
						if(hasPersistence())
						{
							if(prevModified)
								_syncPersistSave.lockInterruptibly();	// If the save thread is running, wait for it to end before refreshing the persistence

							loadPersistance();
						}
						else if(hasDefaultImage()) {
							loadDefaultImage();
						}
						
					}
					catch (InterruptedException e) 
					{
						return;
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					finally
					{
						// Clears the shared reference only if no newer thread has replaced it;
						// loadOverlay starts its own thread and takes over _curSyncThread.
						if(_curSyncThread == Thread.currentThread())
							_curSyncThread = null;
					}
				}
			});
			_curSyncThread.start();
			
			// The fade out must start on the UI thread.
			_handler.post(new Runnable() 			// Main UI thread
			{
				@Override
				public void run() 
				{
					_drawView.clearAnimation();
					_drawView.startAnimation(_fadeOut);
				}
			});
		}
	}

	/**
	 * Creates an empty file when none exists; a failure is ignored and the File is returned
	 * anyway.
	 */
	private File createImageFile(String path) {
		File f = new File(path);
		if(!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
			}
		}

		return f;
	}

	private Intent createTakePictureIntent(float V, float H) {
		Persistor p = Persistor.getInstance();
		// Each path is the persistence folder, an LEDraw folder, the element ID and the ratio
		// value; for ID d1 and V 0.75 the name is d10.75.jpg, so equal V and H share one file.
		String cameraPathV = p.getPersistanceFolderPath() + File.separator + "LEDraw" + File.separator + getLayoutElementDescription().getID() + V +".jpg";
		String cameraPathH = p.getPersistanceFolderPath() + File.separator + "LEDraw" + File.separator + getLayoutElementDescription().getID() + H +".jpg";

		createImageFile(cameraPathV);
		createImageFile(cameraPathH);

		// The paths are recorded so that initCanvas can later draw the capture that matches the
		// screen orientation.
		LEPersistance.getInstance().addLEEntry(_layoutElementDescription.getID(), "vertical_screenshot_path", cameraPathV);
		LEPersistance.getInstance().addLEEntry(_layoutElementDescription.getID(), "horizontal_screenshot_path", cameraPathH);

		Intent intent = new Intent(getContext(), CameraCaptureActivity.class);

		intent.putExtra("LayoutElementVRatio", V);
		intent.putExtra("LayoutElementHRatio", H);
		intent.putExtra("VerticalLayoutElementImagePath", cameraPathV);
		intent.putExtra("horizontalLayoutElementImagePath", cameraPathH);

		return intent;
	}

	private void doBrush(Canvas renderTarget, int x, int y, boolean trace) 
	{
		// No stamp is drawn until the brush bitmap is loaded.
		if(!_brushWrapper.loaded())
			return;
		
		// Assisted brushes draw into an offscreen layer that is later masked by the stencil, so
		// strokes stay inside the touched region of the overlay.
		if(_brush.isAssisted() && _overlayWrapper != null)
			renderTarget.saveLayer(null, _backupPaint, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG);
		
		float direction = 0f;
		
		if(trace)
		{
			// Mapping the origin through the brush matrix yields its translation, which is the
			// pen's last position in bitmap pixels.
			_tmpBuffer[0] = 0;
			_tmpBuffer[1] = 0;
			_brushMatrix.mapPoints(_tmpBuffer);
			
			float dx = x - _tmpBuffer[0];
			float dy = y - _tmpBuffer[1];
			
			// Stamps are spaced one step apart, and any remainder shorter than a step carries over
			// to the next update. From (0,0) to (30,40) with step 10, the distance is 50, the
			// fraction 0.2, and 5 stamps each move by (6,8). A zero distance gives no stamps.
			float distance = (float) Math.sqrt(dx * dx + dy * dy);
			float fraction = _brush.getStep() / distance;
			int numSteps = (int) (distance / _brush.getStep());

			// Direction is in degrees with y pointing down: atan of |dy/dx| gives 0..90, then the
			// quadrant flips or mirrors it. dx=-1, dy=1 gives 45 and then 180-45=135; straight up
			// (dx=0, dy<0) gives -90.
			if(_brush.isAngleTracked())
			{
				if(dx == 0)
					direction = dy > 0 ? 90 : -90;
				else
				{
					direction = (float) (Math.atan(Math.abs(dy/dx)) * 180/Math.PI);
					
					if(dx < 0 && dy >= 0)
						direction = 180 - direction;
					else if(dx < 0 && dy < 0)
						direction = 180 + direction;
					else if(dx > 0 && dy < 0)
						direction = -direction;
				}
			}
			
			// The repaint box spans the whole segment, padded by twice the brush size on each
			// side.
			_dirtyZone.left = Math.min(_tmpBuffer[0], x) - 2 * _brush.getSize();
			_dirtyZone.top = Math.min(_tmpBuffer[1], y) - 2 * _brush.getSize();
			_dirtyZone.right = Math.max(_tmpBuffer[0], x) + 2 * _brush.getSize();
			_dirtyZone.bottom = Math.max(_tmpBuffer[1], y) + 2 * _brush.getSize();

			for(int i = 0; i < numSteps; ++i)
			{
				_brushMatrix.postTranslate(dx * fraction, dy * fraction);
				scatterBrushParams(direction);
				renderTarget.drawBitmap(_brushWrapper.get(), _scatteredBrushMatrix, _brushPaint);
			}
		}
		else
		{
			// A single stamp only marks the brush size around the point.
			_dirtyZone.left = x - _brush.getSize();
			_dirtyZone.top = y - _brush.getSize();
			_dirtyZone.right = x + _brush.getSize();
			_dirtyZone.bottom = y + _brush.getSize();

			scatterBrushParams(direction);
			renderTarget.drawBitmap(_brushWrapper.get(), _scatteredBrushMatrix, _brushPaint);
		}

		if(_brush.isAssisted() && _overlayWrapper != null)
		{
			// DST_IN with the stencil keeps only the layer pixels inside the filled region, then
			// restore composites the layer onto the canvas.
			renderTarget.drawBitmap(_stencilBitmap, _defaultMatrix, _stencilPaint);
			renderTarget.restore();
		}
	}
	
	/**
	 * Scanline flood fill on a pixel copy of the bitmap, bounded by _overlayTransparentPixels. The
	 * seed and the mask are in overlay pixels, so the bitmap must have the overlay's size. Each
	 * run also paints its boundary pixels and the opaque pixels directly above and below it. It
	 * queues a seed for each fillable stretch not yet filled in the neighbouring rows, then writes
	 * the result back with setPixels.
	 */
	private void doFill(Bitmap renderTarget, int newColor, int x, int y)
	{
		int target_width = renderTarget.getWidth();
	    int target_height = renderTarget.getHeight();
	    
	    getPixels(renderTarget);
	    
	    _pointsToTreat.clear();
	    _pointsToTreat.implace(x, y);

	    while (!_pointsToTreat.isEmpty())
	    {
	    	Point pt = _pointsToTreat.recycle();
	    	int x2 = pt.x, y1 = pt.y;
	        int below_y1 = y1 + 1;
	        int above_y1 = y1 - 1;

	        // Seeds that land on an opaque overlay pixel are dropped.
	        if (!_overlayTransparentPixels[x2][y1])
	            continue; // Nothing to process

	        int target_y_width = y1 * target_width;
	        // A pixel that already holds the new colour ends the seed, so a fill with the same
	        // colour stops at once.
	        if (_tmpPixels[target_y_width + x2] == newColor)
	            continue; // Already filled

	        // Walks left and right to the overlay boundary; both loops stop on a boundary pixel or
	        // the bitmap edge. For a row #..S..# with opaque pixels at 0 and 6, x1 ends at 0 and
	        // x2 at 6, then 7, so the half-open run [0,7) covers both boundaries.
	        int x1 = x2;
	        while (x1 > 0 && _overlayTransparentPixels[x1][y1])
	            x1--;

	        while (x2 < target_width && _overlayTransparentPixels[x2][y1])
	            x2++;

	        if (x2 < target_width)
	            x2++;

	        boolean below_last_set = true;
	        boolean above_last_set = true;

	        // Opaque neighbours above and below are painted directly; each transparent stretch
	        // gets one seed, and the *_last_set flags re-arm after an opaque pixel.
	        for (int px = x1; px != x2; px++) {
	        	_tmpPixels[target_y_width + px] = newColor;
	            if (below_y1 < target_height) {
	                if (!_overlayTransparentPixels[px][below_y1]) {
	                	_tmpPixels[below_y1 * target_width + px] = newColor;
	                    below_last_set = true;
	                } else if (below_last_set) {
	                    if (_tmpPixels[below_y1 * target_width + px] != newColor) {
	                    	_pointsToTreat.implace(px, below_y1);
	                        below_last_set = false;
	                    }
	                }
	            }    
	            if (above_y1 >= 0) {
	                if (!_overlayTransparentPixels[px][above_y1]) {
	                	_tmpPixels[above_y1 * target_width + px] = newColor;
	                    above_last_set =true;
	                } else if (above_last_set) {
	                    if (_tmpPixels[above_y1 * target_width + px] != newColor) {
	                    	_pointsToTreat.implace(px, above_y1);
	                        above_last_set = false;
	                    }
	                }
	            }
	        }
	    }

	    setPixels(renderTarget);
	}

	private void enrichmentPointToBitmapPixel(Constants.Point p)
	{
		// Inverts the view's current image matrix on each call, so the mapping follows FIT_CENTER
		// scale and offset after layout changes; a 1000 px bitmap in a 500 px view with no offset
		// maps touch x 100 to pixel 200.
		_canvasView.getImageMatrix().invert(_canvasMatrixInverse);

		_tmpBuffer[0] = (float) p.x;
		_tmpBuffer[1] = (float) p.y;

		_canvasMatrixInverse.mapPoints(_tmpBuffer);

		_bitmapPixel.x = _tmpBuffer[0];
		_bitmapPixel.y = _tmpBuffer[1];
		
	}

	private void execActionChangeBrush(LEDrawDescription.Brush brush)
	{
		// The tool is set before changeBrush because changeBrush picks the blend mode from it.
		_tool = LEDrawDescription.Tool.BRUSH;
		changeBrush(brush);
	}

	private void execActionChangeColor(int color)
	{
		setColor(color);
	}

	private void execActionEraser(LEDrawDescription.Brush brush)
	{
		_tool = LEDrawDescription.Tool.ERASER;
		changeBrush(brush);
	}

	private void execActionFill()
	{
		_tool = LEDrawDescription.Tool.FILL;
	}

	private void execActionNext()
	{
		changeOverlay(+1);
	}

	private void execActionPrev()
	{
		changeOverlay(-1);
	}

	private void execActionSnapshot(DrawAction action)
	{
		// Only one snapshot runs at a time; SnapshotSaver clears _snapSaver when it finishes.
		if(_snapSaver != null)
			return;
		
		_snapSaver = new SnapshotSaver(action);
		_snapSaver.execute();
	}

	private void execChooseOverlay(int o)
	{
		// Converts the absolute index to an offset; the modulo in changeOverlay brings it back to
		// o.
		if(o != _overlayIndex)
			changeOverlay(o - _overlayIndex);
	}

	private void execReset()
	{
		if(_canvasBitmap != null)
		{
			// Erasing to 0 makes every pixel transparent; the canvas is marked modified so the
			// empty drawing is saved too.
			_canvasBitmap.eraseColor(0);
			canvasModified(null);
		}
	}

	private void execResetAll()
	{
		execReset();
		
		// Also wipes the stored drawings for this element and the in-memory map of their paths, so
		// no overlay reloads an old drawing.
		ReaderPersistance.getInstance().resetDraw(_layoutElementDescription.getID());

		if(hasPersistence())
		{
			_persistedDraws.clear();
		}
	}

	private void freeCanvas()
	{
		// Detaches the bitmap from the view on the UI thread and waits for that step, so the view
		// no longer holds the bitmap when it is recycled below.
		SafeHandler.getInstance().postAndWait(new Runnable() 
		{			
			@Override
			public void run() 
			{
				_canvasView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
		});
		
		if(_canvasBitmap != null)
		{
			_canvasBitmap.recycle();			
			_canvasBitmap = null;
			_canvas = null;
		}
		
		// Dropping the pixel buffer lets the next getPixels size it for the next bitmap.
		if(_tmpPixels != null)
		{
			_tmpPixels = null;
		}

		if(_stencilBitmap != null)
		{
			_stencilBitmap.recycle();
			_stencilBitmap = null;
		}
	}
	
	private void freeStencil()
	{
		if(_stencilBitmap != null)
		{
			_stencilBitmap.recycle();
			_stencilBitmap = null;
		}
	}

	/**
	 * Returns Drawing.NNN.png with NNN one above the highest existing number, creating the folder
	 * if needed. With Drawing.007.png present the result is Drawing.008.png, and an empty folder
	 * gives Drawing.001.png. A matching name whose middle is not an integer makes parseInt throw.
	 */
	public static File getNextFile(File storageDir)
	{
		if(!storageDir.exists())
			storageDir.mkdirs(); 

		int max = 0;
		if(storageDir.list(_drawFilter) != null)
		{
			String[] fileNames = storageDir.list(_drawFilter);
			
			for (int i = 0; i < fileNames.length; ++i)
			{       
				// substring(8, length - 4) strips the prefix and the .png suffix.
				max = Math.max(max, Integer.parseInt(fileNames[i].substring(8, fileNames[i].length() - 4)));
			}
		}
		
		// %03d pads to three digits; past 999 the number simply grows wider.
		return new File(storageDir, DRAW_PREFIX +  String.format("%03d", max + 1) + ".png");
	}

	private void getPixels(Bitmap b)
	{
		if(_tmpPixels == null)
			_tmpPixels = new int[b.getWidth() * b.getHeight()];
		
		b.getPixels(_tmpPixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
	}

	private boolean hasDefaultImage()
	{
		FileSource defaultImage = _layoutElementDescription.getOverlay(_overlayIndex).getDefaultImage();
		return defaultImage != null && !TextUtils.isEmpty(defaultImage.getAbsoluteFilePath());
	}

	private boolean hasOverlay()
	{
		// True when there is at least one overlay and the current one has an image.
		return _layoutElementDescription.getOverlays().size() > 0 && _layoutElementDescription.getOverlay(_overlayIndex).getImage() != null;
	}

	private boolean hasPersistence()
	{
		// _persistedDraws is only set for persistent elements, so the flag is checked first.
		return _layoutElementDescription.isPersistent() && _persistedDraws.get(_overlayIndex) != null;
	}

	/**
	 * Replaces the brush image with a resource, destroying the old wrapper first; onValidBitmap
	 * reloads the parameters once the new one loads.
	 */
	public void forceBrushRes(int id)
	{
		if(_brushWrapper != null)
		_brushWrapper.destroy();

		_brushWrapper = new BitmapWrapper(getContext(), id, this);
		_brushWrapper.load();
	}

	/**
	 * Index into the description's overlays; changeOverlay keeps it in range with modulo.
	 */
	private int _overlayIndex = 0;
	private SensorManager _sensorManager;
	private ShakeDetector _shakeDetector;
	private LEDrawEventWellListener _eventWell;

	/**
	 * Recreates the canvas bitmap at the loaded overlay's size, or at the element bounds when
	 * there is no overlay, so canvas pixels line up with overlay pixels for filling. With
	 * persistence, the camera capture saved for the current orientation is stretched over it. An
	 * OutOfMemoryError clears the bitmap cache and can leave the canvas null. The canvas gate
	 * opens only once the UI thread has shown the new bitmap.
	 */
	private void initCanvas() {
		freeCanvas();

		int width, height;

		if(_overlayWrapper == null || !_overlayWrapper.loaded())
		{
			width = (int) getBounds().size.width;
			height = (int) getBounds().size.height;
		}
		else
		{
			width = _overlayWrapper.get().getWidth();
			height = _overlayWrapper.get().getHeight();
		}

		try
		{
			_canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			if(_canvasBitmap != null && !_canvasBitmap.isRecycled())
			{
				_canvas = new Canvas(_canvasBitmap);
			}

			if(hasPersistence())
			{
				Bitmap persistedImage = loadBitmapFromPersistanceFile();
				if(persistedImage != null && !persistedImage.isRecycled())
					_canvas.drawBitmap(persistedImage, null, new Rect(0, 0, width, height), new Paint());
			}
		}
		catch (OutOfMemoryError e)
		{
			BitmapCache.getInstance(getContext()).clear();
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}


		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				_canvasView.setImageBitmap(_canvasBitmap);
				_syncCanvasReady.unlock();
			}
		});

	}

	/**
	 * Loading path without an overlay. It closes the canvas and persistence gates and starts a
	 * loader that waits for initCanvas to open the canvas gate. The loader then draws the stored
	 * drawing or default image once its gate opens, and fades the view in. initCanvas runs on the
	 * calling thread after the loader has started.
	 */
	private void initCanvasWithoutOverlay()
	{
		_syncCanvasReady.tryLock();
		_syncPersistLoad.tryLock();
		
		setLoadContentState(com.ralvavan.dp.reader.model.Status.LoadState.Loading);
		
		_curSyncThread = new Thread(new Runnable() 				// Loader thread
		{
			@Override
			public void run()
			{
				try
				{
					_syncCanvasReady.lockInterruptibly();

					if(hasPersistence())
					{
						_syncPersistLoad.lockInterruptibly();
						usePersistance();
					}
					else if(hasDefaultImage())
					{
						_syncDefaultImageLoad.lockInterruptibly();
						useDefaultImage();
					}
					
					setLoadContentState(com.ralvavan.dp.reader.model.Status.LoadState.Loaded);
					_handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							_drawView.clearAnimation();
							_drawView.startAnimation(_fadeIn);
						}
					});
				}
				catch (InterruptedException e)
				{
					// No fade in follows, so the interrupted cycle ends here.
					_mutexBusy.unlock();
					return;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
						_curSyncThread = null;
				}
			}
		});
		_curSyncThread.start();
		
		initCanvas();
	}

	/**
	 * Builds the assist mask: a stencil of the canvas's size is cleared, then flood-filled opaque
	 * white from the touch point.
	 */
	private void initStencil(int x, int y) 
	{
		if(_stencilBitmap == null)
			_stencilBitmap = Bitmap.createBitmap(_canvasBitmap.getWidth(), _canvasBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		else
			_stencilBitmap.eraseColor(0);
		
		doFill(_stencilBitmap, 0xffffffff, x, y);
	}
	
	private void loadDefaultImage()
	{
		_defaultImageWrapper = new BitmapWrapper(getContext(), _layoutElementDescription.getOverlay(_overlayIndex).getDefaultImage().getAbsoluteFilePath(), this);
		_defaultImageWrapper.load();
	}

	/**
	 * Closes the four load gates and starts a loader that hides the view and waits for the overlay
	 * bitmap to build the canvas. It then waits for the canvas, applies the stored drawing or
	 * default image, and fades back in. The calling thread replaces the overlay wrapper meanwhile;
	 * its load callback opens _syncOverlayLoad, so the loader reads _overlayWrapper only after the
	 * new one exists.
	 */
	private void loadOverlay()
	{
		_syncOverlayLoad.tryLock();
		_syncDefaultImageLoad.tryLock();
		_syncCanvasReady.tryLock();
		_syncPersistLoad.tryLock();

		setLoadContentState(com.ralvavan.dp.reader.model.Status.LoadState.Loading);
		
		_curSyncThread = new Thread(new Runnable() 				// Loader thread
		{
			@Override
			public void run()
			{
				try
				{
					_handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							_drawView.setVisibility(INVISIBLE);
						}
					});

					// Without an overlay image the loader goes straight to waiting for the canvas.
					if(hasOverlay())
					{
						_syncOverlayLoad.lockInterruptibly();
						useOverlay();
					}

					_syncCanvasReady.lockInterruptibly();
					if(hasPersistence())
					{
						_syncPersistLoad.lockInterruptibly();
						usePersistance();
					}
					else if(hasDefaultImage())
					{
						_syncDefaultImageLoad.lockInterruptibly();
						useDefaultImage();
					}

					setLoadContentState(com.ralvavan.dp.reader.model.Status.LoadState.Loaded);

					_handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							_drawView.setVisibility(VISIBLE);
							_drawView.clearAnimation();
							_drawView.startAnimation(_fadeIn);
						}
					});
				}
				catch (InterruptedException e)
				{
					// No fade in follows, so the interrupted cycle ends here.
					_mutexBusy.unlock();
					return;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					_curSyncThread = null;
				}
			}
		});
		
		_curSyncThread.start();

		if(_overlayWrapper != null)
		{
			_overlayWrapper.destroy();
			_overlayWrapper = null;
		}

		if(hasOverlay())
		{
			_overlayWrapper = new BitmapWrapper(getContext(), _layoutElementDescription.getOverlay(_overlayIndex).getImage().getAbsoluteFilePath(), this);
			// Caps the decoded size at the larger side of the element bounds.
			_overlayWrapper.setMaxSize((int)Math.max(getBounds().size.width, getBounds().size.height));
			_overlayWrapper.load();
		}
		else 
			_overlayView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	private void loadPersistance() {
		if( _layoutElementDescription.isPersistent() ) {
			String persistenceFilePath = _persistedDraws.get( _overlayIndex );
			
			if( persistenceFilePath != null ) {
				_persistanceWrapper = new BitmapWrapper(getContext(), persistenceFilePath, this);
				_persistanceWrapper.load();
			}
		}
	}

	/**
	 * Non-negative remainder: Java's % keeps the sign of i, so modulo(-1, 3) is (-1 + 3) % 3 = 2.
	 * m must not be zero.
	 */
	private int modulo(int i, int m)
	{
		return ((i % m) + m) % m;
	}

	/**
	 * Scales the brush bitmap to the brush size and then by the layout scale, and sets the base
	 * alpha. A 64 px stamp with size 32 and layout scale 2 gives 0.5, then 1.0. setScale drops any
	 * translation, so callers move the brush to the pen afterwards. Returns false when the brush
	 * is not loaded, reloading it if its bitmap was recycled.
	 */
	private boolean reloadBrushParams() 
	{
		if(_brushMatrix != null && _brush != null && _brushWrapper.loaded())
		{
			int bw = _brushWrapper.get().getWidth();
			int bh = _brushWrapper.get().getHeight();
			
			_brushMatrix.setScale((float)_brush.getSize() / bw, (float)_brush.getSize() / bh);
			_brushMatrix.postScale((float)_layoutScale, (float)_layoutScale);
			
			_brushPaint.setAlpha((int) (255 * _brush.getOpacity()));
			
			return true;
		}
		else
		{
			if(_brushWrapper.get().isRecycled()) 
			{
				_brushWrapper.load();
			}
		}

		return false;
	}

	/**
	 * Cancels the running background thread and returns each of the six gates to closed: each is
	 * opened to wake anything still waiting, then taken again. _mutexBusy is left as it is.
	 */
	private void resyncEverything() 
	{
		if(_curSyncThread != null)
		{
			_curSyncThread.interrupt();
			_curSyncThread = null;
		}

		_syncFadeOut.unlock();
		_syncPersistSave.unlock();
		_syncPersistLoad.unlock();
		_syncOverlayLoad.unlock();
		_syncDefaultImageLoad.unlock();
		_syncCanvasReady.unlock();
		
		_syncFadeOut.lock();
		_syncPersistSave.lock();
		_syncPersistLoad.lock();
		_syncOverlayLoad.lock();
		_syncDefaultImageLoad.lock();
		_syncCanvasReady.lock();
	}

	private void savePersistance(final boolean flushCanvas)
	{
		// Captured now because changeOverlay moves _overlayIndex right after this call, while the
		// thread runs later.
		final int onIndex = _overlayIndex;
		_curSyncThread = new Thread(new Runnable() 					// Thread creating and saving canvas
		{
			@Override
			public void run()
			{
				if(_layoutElementDescription.isPersistent() && _canvasBitmap != null)
				{
					ReaderPersistance persist = ReaderPersistance.getInstance();
					if(persist != null)
					{
						// The path setDraw returns is kept per overlay index for hasPersistence
						// and loadPersistance.
						String newPersistance = persist.setDraw(_layoutElementDescription.getID(), onIndex, _canvasBitmap);
						_persistedDraws.put(onIndex, newPersistance);
					}
				}

				if(flushCanvas)
					freeCanvas();

				// Opens the save gate for a loader waiting in changeOverlay, and releases
				// _mutexBusy, which onUnload takes before saving.
				_syncPersistSave.unlock();
				_mutexBusy.unlock();
				_modified = false;
				if(_curSyncThread == Thread.currentThread())
					_curSyncThread = null;
			}
		});
		_curSyncThread.start();
	}

	/**
	 * One random value in [-1, 1) drives the angle, size and opacity jitter together, so a stamp
	 * drawn larger is also drawn more opaque.
	 */
	private void scatterBrushParams(float direction)
	{
		float rnd = (float) (Math.random() * 2 - 1);

		_scatteredBrushMatrix.set(_brushMatrix);
		// Rotates about the brush bitmap's centre by the base angle, the stroke direction, and up
		// to angleScatter full turns either way.
		_scatteredBrushMatrix.preRotate(_brush.getAngle()+ direction + _brush.getAngleScatter() * rnd * 360, _brushWrapper.get().getWidth() / 2,
				_brushWrapper.get().getHeight() / 2);
		
		if(_brush.getSizeScatter() != 0)
		{
			// Size 20, sizeScatter 0.5 and rnd 0.4 give scale 1.2 and offset 20 - 24 = -4, so the
			// stamp shifts by -2 to stay centred.
			float scale = 1 + rnd * _brush.getSizeScatter();
			float offset = _brush.getSize() - _brush.getSize() * scale;

			_scatteredBrushMatrix.preScale(scale, scale);
			_scatteredBrushMatrix.postTranslate(offset / 2, offset / 2);
		}
		
		// Shifts by half the brush size, so the stamp is centred on the pen position.
		_scatteredBrushMatrix.postTranslate(-_brush.getSize() / 2, -_brush.getSize() / 2);

		// Opacity 0.5, opacityScatter 0.4 and rnd 1 give 0.7 and alpha 178; the result is capped
		// at 1.
		float opacity = Math.min(1, _brush.getOpacity() + rnd * _brush.getOpacityScatter() * _brush.getOpacity());
		_brushPaint.setAlpha((int) (255 * opacity));
	}

	private void setPixels(Bitmap b)
	{
		b.setPixels(_tmpPixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
	}

	/**
	 * Starts the overlay or no-overlay canvas path, then loads the stored drawing or default
	 * image, whose callbacks open the gates those paths wait on, and finally loads the brush.
	 */
	private void startLoading()
	{
		if(hasOverlay())
			loadOverlay();
		else
			initCanvasWithoutOverlay();
		
		if(hasPersistence())
			loadPersistance();
		else if(hasDefaultImage())
			loadDefaultImage();
		
		if(_brushWrapper != null)
			_brushWrapper.load();
	}

	private void useDefaultImage()
	{
		// Does nothing unless the canvas exists and the default image has loaded; the image is
		// stretched over the whole canvas, then its wrapper is freed.
		if(_canvas != null && _defaultImageWrapper != null && _defaultImageWrapper.loaded()) {

			Rect src = new Rect(0, 0, _canvas.getWidth(), _canvas.getHeight());

			_canvas.drawBitmap(_defaultImageWrapper.get(), null, src, null);

			_canvasView.postInvalidateDelayed(100);

			_defaultImageWrapper.destroy();
			_defaultImageWrapper = null;
		}
	}
	
	/**
	 * One entry per overlay pixel, indexed [x][y]; true where the overlay's alpha is below
	 * _overlayAlphaTolerance, marking pixels the fill may cover.
	 */
	private boolean[][] _overlayTransparentPixels;
	/**
	 * Set to -1 when there are no overlays, and no alpha is below that.
	 */
	private float _overlayAlphaTolerance;
	private void useOverlay()
	{
		final Bitmap overlay = _overlayWrapper.get();
		
		if(overlay != null)
		{
			// The canvas is rebuilt at the overlay's size before the mask is computed; freeCanvas
			// nulls _tmpPixels, so getPixels below allocates for the overlay's size and doFill can
			// reuse the buffer for the canvas.
			freeCanvas();
			initCanvas();
			
			// Opened here as well as in the runnable initCanvas posts, so the waiting loader
			// continues as soon as the canvas exists.
			_syncCanvasReady.unlock();
			
			_handler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					_overlayView.setImageBitmap(overlay);
				}
			});
			
			int overlay_width = overlay.getWidth();
		    int overlay_height = overlay.getHeight();
		    
		    _overlayTransparentPixels = new boolean[overlay_width][overlay_height];
		    
		    getPixels(overlay);
		    
		    int width = overlay.getWidth();
		    int height = overlay.getHeight();

		    int range_x, range_y;

		    for (int x = 0; x < width; ++x) {
		        range_x = x;
		        for (int y = 0; y < height; ++y) {
		            range_y = range_x + (y * width);
		            // Alpha is the top byte: with tolerance 128, a pixel 0x64000000 (alpha 100) is
		            // fillable and a fully opaque pixel is not.
		            _overlayTransparentPixels[x][y] = (_tmpPixels[range_y] >>> 24) < _overlayAlphaTolerance;
		        }
		    }
		}
	}

	private void usePersistance()
	{
		// Draws the stored drawing over the whole canvas when the canvas exists and the drawing
		// has loaded, then frees its wrapper; otherwise the canvas stays as initCanvas left it.
		if(_canvas != null && _persistanceWrapper != null && _persistanceWrapper.loaded()) {

			Rect src = new Rect(0, 0, _canvas.getWidth(), _canvas.getHeight());

			_canvas.drawBitmap(_persistanceWrapper.get(), null, src, null);

			_canvasView.postInvalidateDelayed(50);

			_persistanceWrapper.destroy();
			_persistanceWrapper = null;
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// ANI Listener
	// ////////////////////////////////////////////////////////////////////////

	private Animation _fadeOut = new AlphaAnimation(1f, 0f);
	private Animation _fadeIn = new AlphaAnimation(0f, 1f);
	
	/**
	 * The gates start closed, and a background thread waits on one until a callback or another
	 * thread opens it; _mutexBusy starts open and is held for a whole load or save cycle.
	 */
	private Lock _syncFadeOut = new SimpleLock(true);
	private Lock _syncPersistSave = new SimpleLock(true);
	private Lock _syncPersistLoad = new SimpleLock(true);
	private Lock _syncOverlayLoad = new SimpleLock(true);
	private Lock _syncDefaultImageLoad = new SimpleLock(true);
	private Lock _syncCanvasReady = new SimpleLock(true);
	private Lock _mutexBusy = new SimpleLock(false);
	
	/**
	 * Background thread of the current load or save step; resyncEverything interrupts it.
	 */
	private Thread _curSyncThread = null;
	
    /**
     * Maps each overlay index to its stored drawing path; null for elements that are not
     * persistent.
     */
    @SuppressLint("UseSparseArrays")
	private Map<Integer, String> _persistedDraws;

	ImageView _canvasView;
	private FrameLayout _drawView;
	ImageView _overlayView;
	/**
	 * Work queue of fill seeds; the recycler refills a pooled Point or creates a new one, counting
	 * each for debugStats.
	 */
	private PooledQueue<Point, Integer> _pointsToTreat = new PooledQueue<Point, Integer>(new PooledQueue.Recycler<Point, Integer>() {

		public int recycled = 0;
		public int created = 0;

		@Override
		public void debugStats()
		{
			Log.d("PooledQueue", "Operations since last debug created " + created + "  and recycled " + recycled + " objects");
			recycled = 0;
			created = 0;
		}

		@Override
		public Point recycle(Point p, Integer... params)
		{
			if(p != null)
			{
				++recycled;
				p.set(params[0], params[1]);
			}
			else
			{
				++created;
				p = new Point(params[0], params[1]);
			}

			return p;
		}

	});

	private SnapshotSaver _snapSaver = null;
	/**
	 * Matches snapshot files that carry the Drawing. prefix and the .png suffix.
	 */
	private static final FilenameFilter _drawFilter = new FilenameFilter()
	{
		@Override
		public boolean accept(File dir, String filename)
		{
			return  filename.startsWith(DRAW_PREFIX) && filename.endsWith(".png");
		}
	};

	protected Bitmap bitmapWithPath(String path)
	{
		return bitmapWithPath(path, true, 2048);
	}

	/**
	 * The bitmap cache is keyed by the MD5 of the path. On OutOfMemoryError the cache is cleared
	 * and a single retry decodes at width 512; allowRetry set to false stops any further retry. An
	 * IOException leaves the result null.
	 */
	protected Bitmap bitmapWithPath(String path, boolean allowRetry, int desiredWidth)
	{
		Bitmap bitmap = null;
		BitmapCache cache = BitmapCache.getInstance(getContext());

		String key = MD5.getHashString(path);
		bitmap = cache.get(key, null);
		if (bitmap == null || bitmap.isRecycled())
		{
			try
			{
				try
				{
					// When the crypted flag is set, the bitmap is decoded from an explicit file
					// stream, which is closed afterwards.
					if (InputStreamFactory.getInstance().isZaveCrypted())
					{
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(path);
							bitmap = BitmapUtils.getOptimizedBitmap(path, fis, desiredWidth);
						} finally {
							IOUtils.closeQuietly(fis);
						}
					}
					else
					{
						bitmap = BitmapUtils.getOptimizedBitmap(path, desiredWidth);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				if (bitmap != null)
				{
					cache.put(key, bitmap, null);
				}
			}
			catch (OutOfMemoryError e1)
			{
				e1.printStackTrace();
				cache.clear();
				if(allowRetry)
				{
					bitmap = bitmapWithPath(path, false, 512);
				}
			}
		}

		return bitmap;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Canvas-related elements
	// ////////////////////////////////////////////////////////////////////////

	public boolean brushInit(Constants.Point p)
	{
		boolean shouldRedraw = false;

		if(_canvas != null)
		{
			enrichmentPointToBitmapPixel(p);

			// The brush is placed only when there is no overlay or the point lies inside a loaded
			// overlay; otherwise it keeps its old position.
			if(!hasOverlay() || (_overlayWrapper.loaded() && _bitmapPixel.x >= 0 && _bitmapPixel.x < _overlayWrapper.get().getWidth() && _bitmapPixel.y >= 0 && _bitmapPixel.y < _overlayWrapper.get().getHeight()))
			{
				shouldRedraw = reloadBrushParams();
				// reloadBrushParams reset the translation, so this moves the pen to the touch
				// point, which the next trace starts from.
				_brushMatrix.postTranslate((float)_bitmapPixel.x, (float)_bitmapPixel.y);
			}

			if(_brush.isAssisted() && _overlayWrapper != null)
			{
				// For a touch on the canvas, rebuild the stencil when there is none, or when the
				// touch falls outside the current region.
				if(_bitmapPixel.x >= 0 && _bitmapPixel.y >= 0 && _bitmapPixel.x < _canvasBitmap.getWidth() && _bitmapPixel.y < _canvasBitmap.getHeight() && (_stencilBitmap == null || Color.alpha(_stencilBitmap.getPixel((int)_bitmapPixel.x, (int)_bitmapPixel.y)) == 0))
				{
					initStencil((int)_bitmapPixel.x, (int)_bitmapPixel.y);
				}
			}
		}

		return shouldRedraw;
	}

	public void brushStampAt(Constants.Point p) 
	{
		if(_canvas != null)
		{
			enrichmentPointToBitmapPixel(p);

			reloadBrushParams();
			_brushMatrix.postTranslate((float)_bitmapPixel.x, (float)_bitmapPixel.y);
			// Draws a single stamp at the point, without tracing.
			doBrush(_canvas, (int) _bitmapPixel.x, (int) _bitmapPixel.y, false);
			
			canvasModified(_dirtyZone);
		}
	}

	public void brushStop() 
	{
		canvasModified(null);
	}

	public void brushUpdate(Constants.Point p)
	{
		if(_canvas != null) 
		{
			enrichmentPointToBitmapPixel(p);

			// Traces from the pen's last position to this point; the brush matrix carries that
			// position between calls.
			doBrush(_canvas, (int) _bitmapPixel.x, (int) _bitmapPixel.y, true);
			canvasModified(_dirtyZone);
		}
	}

	@Override
	public void executeCameraCapture(AveActionPhotoCapture action) {
		// Only actions of this type open the camera; ratios 1 and 2 become the vertical and
		// horizontal values the intent carries.
		if(action.getType() == 832){
			Intent intent  = createTakePictureIntent(action.getOrientationRatio(1),action.getOrientationRatio(2));
			getContext().startActivity(intent);
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// GenActions & Parser
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public void executeGenAction(View view, AveGenAction genericAction)
	{
		executeGenAction(genericAction);
	}

	@Override
	public void executeGenAction(final AveGenAction genericAction)
	{
		// Parsing and the resulting action run on _handler's thread; the parser reports back
		// through executeGenericParserResult.
		Runnable runActionOnUIThread = new Runnable()
		{
			@Override
			public void run() {
				LEDrawGenActionParser parser = new LEDrawGenActionParser(LEDraw.this, genericAction);
				parser.setIGenActionExecutor(LEDraw.this);
				parser.execute();
			}
		};

		_handler.post(runActionOnUIThread);
	}

	@Override
	public void executeGenericParserResult(AveGenAction genericAction, List<DrawAction> result)
	{
		if(result.size() == 0)
		{
			Log.d(LOG_TAG, "Received invalid action, ignoring.");
			return;
		}

		// Only the first parsed action is executed.
		DrawAction action = result.iterator().next();

		switch(action.getType())
		{
			case CHANGE_BRUSH:
				execActionChangeBrush(action.getBrush());
				break;

			case CHANGE_COLOR:
				execActionChangeColor(action.getColor());
				break;

			case NEXT:
				execActionNext();
				break;

			case PREVIOUS:
				execActionPrev();
				break;

			case CHOOSE_OVERLAY:
				execChooseOverlay(action.getOverlayIndex());
				break;

			case FILL:
				execActionFill();
				break;

			case ERASER:
				execActionEraser(action.getBrush());
				break;

			case SNAPSHOT:
				execActionSnapshot(action);
				break;
			
			case RESET:
				execReset();
				break;

			case RESET_ALL:
				execResetAll();
				break;
		}
	}

	public void fill(Constants.Point p)
	{
		enrichmentPointToBitmapPixel(p);
		final int fillX = (int)_bitmapPixel.x;
		final int fillY = (int)_bitmapPixel.y;
		// A touch outside a loaded overlay is ignored.
		if(hasOverlay() && _overlayWrapper.loaded() && (_bitmapPixel.x < 0 || _bitmapPixel.x >= _overlayWrapper.get().getWidth() || _bitmapPixel.y < 0 ||_bitmapPixel.y >= _overlayWrapper.get().getHeight()))
			return;

		// With an overlay, the flood fill runs in the background and the view repaints when it
		// completes; nothing happens until the overlay and canvas are ready. Without an overlay,
		// the whole canvas takes the colour.
		if(hasOverlay())
		{			if(_overlayWrapper.loaded() && _canvasBitmap != null)
			{
				new AsyncTask<Void, Void, Void>() 
				{
					@Override
					protected Void doInBackground(Void... params) 
					{
						doFill(_canvasBitmap, _color, fillX, fillY);
						
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) 
					{
						canvasModified(null);
					}
				}.execute();
			}
		}
		else
		{
			_canvasBitmap.eraseColor(_color);
			canvasModified(null);
		}
	}
	
	public LEDrawDescription.Tool getTool()
	{
		return _tool;
	}

	// ////////////////////////////////////////////////////////////////////////
	// LEShake Listener
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public void hearShake()
	{
		execReset();
	}

	// ////////////////////////////////////////////////////////////////////////
	// Camera Listener From Layout Elements
	// ////////////////////////////////////////////////////////////////////////
	public Bitmap loadBitmapFromPersistanceFile(){
		// Picks the camera capture stored for the current orientation; any other case yields null.
		String cameraPathVertical = LEPersistance.getInstance().getLEEntry(_layoutElementDescription.getID(), "vertical_screenshot_path", "");
		String cameraPathHorizontal = LEPersistance.getInstance().getLEEntry(_layoutElementDescription.getID(), "horizontal_screenshot_path", "");
		
		if(!TextUtils.isEmpty(cameraPathVertical) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			// Removed from the cache first, so a file captured again at the same path is read
			// fresh instead of an older cached bitmap.
			removePathFromCache(cameraPathVertical);
			return loadBitmapFromPersistance(cameraPathVertical, "vertical_screenshot_path");
		}else if(!TextUtils.isEmpty(cameraPathHorizontal) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			removePathFromCache(cameraPathHorizontal);
			return loadBitmapFromPersistance(cameraPathHorizontal, "horizontal_screenshot_path");
		}
		
		return null;
	}

	protected Bitmap loadBitmapFromPersistance(String path, String lePath) {
		Bitmap img = null;
		if(new File(path).exists()) {
			img = bitmapWithPath(path);
		} else {
			// When the file is gone, its stored entry is cleared so later loads skip it.
			LEPersistance.getInstance().addLEEntry(_layoutElementDescription.getID(), lePath, "");
		}
		return img;
	}

	protected void removePathFromCache(String path) {
		String hashString = MD5.getHashString(path);
		BitmapCache cache = BitmapCache.getInstance(getContext());
		cache.remove(hashString);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Activity interface
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public void onActivityPause() 
	{
		onUnload();
	}

	@Override
	public void onActivityResume()
	{
		// Skips one resume after the snapshot saver has set the flag, then clears it.
		if(_ignoreNextResume)
			_ignoreNextResume = false;
		else
			onLoad();
	}

	// ////////////////////////////////////////////////////////////////////////
	// Animation Listener
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public void onAnimationEnd(Animation animation)
	{
		super.onAnimationEnd(animation);
	
		// At the end of the fade out, the view is hidden.
		if(animation == _fadeOut)
		{
			_drawView.setVisibility(INVISIBLE);

			_syncFadeOut.unlock(); // Free the background loader thread from its chains, only the background thread will wait for the fade out
		}
		else if(animation == _fadeIn)
		{
			_drawView.clearAnimation();
			
			// Both animations are reset so they can run again and _fadeOut.hasStarted(), which
			// changeOverlay checks, is false again; releasing _mutexBusy ends the load cycle.
			_fadeIn.reset();
			_fadeIn.setStartTime(-1);
			_fadeOut.reset();
			_fadeOut.setStartTime(-1);
			
			_mutexBusy.unlock();
		}  
	}
	
	@Override
	public void onAnimationStart(Animation animation)
	{
		super.onAnimationStart(animation);

		if(animation == _fadeIn)
		{
			_drawView.setVisibility(VISIBLE);
		}
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// ColorChannelListener
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public void onColorChannelModified(int id, int newColor)
	{
		// Only colour changes on this element's own channel apply.
		if(_layoutElementDescription.getColorChannel() == id)
		{
			setColor(newColor);
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// LayoutElement Listener
	// ////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onDestroy()
	{
		if(_overlayWrapper != null)
			_overlayWrapper.destroy();

		if(_brushWrapper != null)
			_brushWrapper.destroy();
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// BitmapWrapper Listener
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public void onInvalidBitmap(BitmapWrapper bw, Throwable e)
	{
		if(bw == _overlayWrapper)
		{
			// A BitmapUnloadedException comes from a deliberate unload, so the gate stays closed;
			// any other failure opens it so the loader can continue without the image.
			if(!(e instanceof BitmapWrapper.BitmapUnloadedException))
			{
				Log.d(LOG_TAG, "Unable to load overlay!");
				_syncOverlayLoad.unlock();
			}
			
			_overlayView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			freeCanvas();

			// No canvas is built without the overlay; open its gate once the old one is freed.
			if(!(e instanceof BitmapWrapper.BitmapUnloadedException))
				_syncCanvasReady.unlock();
		}
		else if(bw == _persistanceWrapper)
		{
			if(!(e instanceof BitmapWrapper.BitmapUnloadedException))
			{
				Log.d(LOG_TAG, "Unable to load persistence!");
				_syncPersistLoad.unlock();
			}
		}
		else if(bw == _defaultImageWrapper) {
			if(!(e instanceof BitmapWrapper.BitmapUnloadedException))
			{
				Log.d(LOG_TAG, "Unable to load persistence!");
				_syncDefaultImageLoad.unlock();
			}
		}
		else if(bw == _brushWrapper)
		{
			if(!(e instanceof BitmapWrapper.BitmapUnloadedException))
			{
				Log.d(LOG_TAG, "Unable to load brush!");
			}
		}
	}

	@Override
	public void onLoad()
	{
		// Every gate is reset to closed and any previous loader is cancelled before a new cycle
		// starts.
		resyncEverything();

		// The brush loads right away, independent of the load cycle.
		_brushWrapper.load();
 		
		// _mutexBusy stays held until the fade in ends, the loader is interrupted or the save completes.
		if(_mutexBusy.tryLock())		// If the load thread is free, directly use it
			startLoading();
		else
		{
			// While a cycle is still running, this thread waits for _mutexBusy, so the new load
			// starts only after that cycle ends.
			_curSyncThread = new Thread(new Runnable() 				// Else, loader thread
			{
				@Override
				public void run()
				{
					try
					{
						_mutexBusy.lockInterruptibly();
						
						startLoading();
						
						if(_curSyncThread == Thread.currentThread())
							_curSyncThread = null;
					}
					catch (InterruptedException e)
					{
						return;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			_curSyncThread.start();
		}
	}
	
	@Override
	public void onPause()
	{
	}
	
	@Override
	public void onPreload()
	{
		// A tolerance of -1 when there are no overlays means no pixel counts as fillable.
		_overlayAlphaTolerance = _layoutElementDescription.getOverlays().size() > 0 ? _layoutElementDescription.getOverlay(_overlayIndex).getAlphaTolerance() : -1.f;

		_color = _layoutElementDescription.getDefaultColor();
		_tool = _layoutElementDescription.getTool();
		_brush = _layoutElementDescription.getBrush();
		// SRC_IN tints the brush bitmap: its alpha shape is kept and its colour is replaced by
		// _color.
		_brushPaint.setColorFilter(new PorterDuffColorFilter(_color, PorterDuff.Mode.SRC_IN));
		// DST_IN keeps layer pixels only where the stencil is opaque.
		_stencilPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
		setLoadContentState(com.ralvavan.dp.reader.model.Status.LoadState.Loading);

		// The brush image comes from the description or, failing that, the bundled default;
		// changeBrush below then replaces this wrapper with one for the description's brush.
		_brushWrapper = _layoutElementDescription.getBrush().getImage() != null ? new BitmapWrapper(getContext(), _layoutElementDescription.getBrush().getImage().getAbsoluteFilePath(), this) : new BitmapWrapper(getContext(), R.drawable.afdpreaderengine_simpledraw_brush, this);
		_brushWrapper.preload();

		if(_layoutElementDescription.getBrush() != null)
			changeBrush(_layoutElementDescription.getBrush());

		if(_layoutElementDescription.isPersistent())
			_persistedDraws = ReaderPersistance.getInstance().getDraws(_layoutElementDescription.getID());
	}

	@Override
	public void onStart()
	{
		DispatchListenersManager.getInstance().addListener(OnColorChannelModified.class,this);

		// Shaking erases the canvas only when the description enables it.
		if(_layoutElementDescription.eraseWhenShaked())
		{
			_sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			_shakeDetector = new ShakeDetector(this);
			_shakeDetector.start(_sensorManager);
		}

		// The canvas view, hidden in buildUI, appears 100 ms after start.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				_canvasView.setVisibility(VISIBLE);
			}
		}, 100);
	}

	@Override
	public void onUnload()
	{
		// Cancels the running load first, so no loader continues while the wrappers are unloaded.
		resyncEverything();
		
		if(_layoutElementDescription.eraseWhenShaked() && _shakeDetector != null)
			_shakeDetector.stop();
		
		if(hasOverlay() && _overlayWrapper != null)
			_overlayWrapper.unload();

		if(_brushWrapper != null)
			_brushWrapper.unload();

		freeStencil();
		
		if(_modified)		// If the canvas is modified, start the save thread
		{
			if(_mutexBusy.tryLock())		// If the load thread is free, directly use it
				savePersistance(true);
			else		// Else use a slower way 
			{
				_curSyncThread = new Thread(new Runnable() 					// Thread creating and saving canvas
				{
					@Override
					public void run()
					{
						try
						{
							_mutexBusy.lockInterruptibly();
							
							savePersistance(true);
							
							_curSyncThread = null;
						}
						catch (InterruptedException e)
						{
							return;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				_curSyncThread.start();
			}
		}

		// The fill mask is dropped; useOverlay rebuilds it on the next load.
		_overlayTransparentPixels = null;
		
		DispatchListenersManager.getInstance().removeListener(OnColorChannelModified.class,this);
	}

	@Override
	public void onValidBitmap(BitmapWrapper bw, Bitmap bmp)
	{
		// Each successful load opens the gate its loader waits on; the brush instead refreshes its
		// scale and alpha.
		if(bw == _overlayWrapper)
		{
			_syncOverlayLoad.unlock();
		}
		else if(bw == _persistanceWrapper) {
			_syncPersistLoad.unlock();
		}
		else if(bw == _defaultImageWrapper) {
			_syncDefaultImageLoad.unlock();
		}
		else if(bw == _brushWrapper)
			reloadBrushParams();
	}

	// ////////////////////////////////////////////////////////////////////////
	// Inner classes
	// ////////////////////////////////////////////////////////////////////////

	private class SnapshotSaver extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Holds any exception from the background save, reported in onPostExecute.
		 */
		protected Exception _catchedException = null;
		protected DrawAction _action;
		protected ProgressDialog _progressDialog;

		public SnapshotSaver(DrawAction action)
		{
			_action = action;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try 
			{
				// Next free Drawing.NNN.png in the public Pictures folder.
				File outFile = getNextFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));

				Bitmap outBmp = Bitmap.createBitmap(_canvasBitmap.getWidth(), _canvasBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				// White background, so transparent canvas pixels export as white; the overlay is
				// then drawn over the drawing pixel for pixel.
				outBmp.eraseColor(0xffffffff);
				Canvas outBmpCanvas = new Canvas(outBmp);
				outBmpCanvas.drawBitmap(_canvasBitmap, _defaultMatrix, null);

				if(hasOverlay() && _overlayWrapper.loaded())
				{
					outBmpCanvas.drawBitmap(_overlayWrapper.get(), _defaultMatrix, null);
				}

				FileOutputStream fos = new FileOutputStream(outFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				outBmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
				IOUtils.closeQuietly(bos);

				// The media scan broadcast lets galleries list the new file.
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(Uri.fromFile(outFile));
				getContext().sendBroadcast(mediaScanIntent);
			}
			catch (Exception e)
			{
				_catchedException = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{	
			_ignoreNextResume = true;
			_progressDialog.dismiss();
			
			if(_catchedException == null)
			{
				DialogUtils.showSimpleDialog(getContext(), android.R.drawable.ic_dialog_alert,_action.getTitle(), _action.getMessage(), null);
				_ignoreNextResume = true;
			}
			else
			{
				DialogUtils.showSimpleDialog(getContext(), android.R.drawable.ic_dialog_alert, getContext().getString(R.string.afdpreaderengine_dialog_title_error),  getContext().getString(R.string.afdpreaderengine_ledraw_error), null);
				_ignoreNextResume = true;
				Log.d(LOG_TAG, "Error while saving snapshot: " + _catchedException.getMessage());
				_catchedException.printStackTrace();
			}
			
			// Allows the next snapshot to start.
			_snapSaver = null;
		}

		@Override
		protected void onPreExecute()
		{
			// Non-cancellable, indeterminate dialog shown until onPostExecute dismisses it.
			_progressDialog = new ProgressDialog(getContext());
			_progressDialog.setTitle(getContext().getString(R.string.afdpreaderengine_ledraw_wait));
			_progressDialog.setMessage(getContext().getString(R.string.afdpreaderengine_ledraw_saving));
			_progressDialog.setCancelable(false);
			_progressDialog.setIndeterminate(true);
			_progressDialog.show();
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// LEDraw getters and setters
	// ////////////////////////////////////////////////////////////////////////

	public void setColor(int color) 
	{
		_color = color;
		// The tint filter is rebuilt, so later stamps use the new colour while existing pixels
		// keep theirs.
		_brushPaint.setColorFilter(new PorterDuffColorFilter(_color, PorterDuff.Mode.SRC_IN));
	}

	@Override
	public LayoutElementEventWellListener<?> getEventWellListener() {
		return _eventWell;
	}
}
