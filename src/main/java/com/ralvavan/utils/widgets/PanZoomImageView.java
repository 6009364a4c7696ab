/*
 * Adds pinch zoom, one-finger panning and fling scrolling on top of the fit-centre matrix that
 * CropImageView supplies. onTouchEvent sends events with more than one pointer to the
 * ScaleGestureDetector and single-pointer events to the GestureDetector. Zoom and pan build up in
 * _moveMatrix, and setImageMatrix applies it after the parent's matrix to form _finalMatrix. The
 * applyLimit methods keep an image larger than the view from exposing a gap at its edges, and they
 * move two scroll bar drawables that onDraw paints over the image. A fling starts an
 * AnimationMultiple whose per-frame values are turned into deltas and passed to move.
 */
package com.ralvavan.utils.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ralvavan.easing.Easing;
import com.ralvavan.tasks.Debug;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.drawable.ScrollBarDrawable;

@SuppressLint("NewApi")
public class PanZoomImageView extends CropImageView implements ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener,
		AnimationMultiple.AnimationMultipleListener, GestureDetector.OnDoubleTapListener
{

	public static interface OnDoubleTapListener
	{
		public void onDoubleTap();
	}

	/**
	 * Zoom relative to the fitted image size. 1 means fitted, setScaleFactor caps it at maxScale,
	 * and resetPanZoom brings it back to 1.
	 */
	protected float _scale = 1;
	/**
	 * Running total of the deltas applied by move. resetPanZoom sets it back to zero.
	 */
	private float _translateX = 0;
	private float _translateY = 0;
	protected float maxScale = 5;
	OnDoubleTapListener doubleTapList = null;

	/**
	 * Last absolute value reported by the fling animation, so each frame moves only by the
	 * difference. It is zeroed when a fling starts and when it ends.
	 */
	float lastX = 0;
	float lastY = 0;

	/** The detector for pinch-zoom gestures. */
	protected ScaleGestureDetector _scaleDetector;

	/** The detector for tap events. */
	protected GestureDetector _gestureDetector;

	/** Indicates if scaling gesture was ended. */
	private boolean _isScaleEnded;

	/**
	 * Holds the user's pan and zoom in view pixels. setImageMatrix applies it after the matrix
	 * passed in by the parent.
	 */
	protected Matrix _moveMatrix;
	protected Matrix _finalMatrix;
	/**
	 * Scratch array for _finalMatrix.getValues, reused on every call.
	 */
	private float[] finalMatrixValues;
	private RectF imgRect;
	/**
	 * Reused rectangles, so mapping the image bounds does not allocate an object on every gesture
	 * event.
	 */
	private RectF tmpRect1;
	private RectF tmpRect2;

	protected RectF _visibleRectF;

	private Drawable.Callback _scrollbarCallback;

	private ScrollBarDrawable _horizontalScrollBar;

	private ScrollBarDrawable _verticalScrollBar;

	private AnimationMultiple _animationFlingSnap;

	/**
	 * The fling animates from (0,0) toward _animToXY, which startAnimationFling sets to a scaled
	 * velocity.
	 */
	private float[] _animFromXY;
	private float[] _animToXY;
	private float[] _animDefaultValues;

	public PanZoomImageView(Context context)
	{
		super(context);

		_scaleDetector = new ScaleGestureDetector(getContext(), this);
		_gestureDetector = new GestureDetector(getContext(), this);

		_gestureDetector.setOnDoubleTapListener(this);

		finalMatrixValues = new float[9];
		_isScaleEnded = false;
		_moveMatrix = new Matrix();
		_finalMatrix = new Matrix();
		imgRect = new RectF();
		tmpRect1 = new RectF();
		tmpRect2 = new RectF();
		_visibleRectF = new RectF(0, 0, 0, 0);

		// Forwards the scroll bars' invalidation requests so that their changes redraw this view.
		// Scheduling requests are ignored.
		_scrollbarCallback = new Drawable.Callback()
		{

			@Override
			public void invalidateDrawable(Drawable who)
			{
				invalidate();
			}

			@Override
			public void scheduleDrawable(Drawable who, Runnable what, long when)
			{

			}

			@Override
			public void unscheduleDrawable(Drawable who, Runnable what)
			{

			}
		};

		_horizontalScrollBar = new ScrollBarDrawable(getContext(), false);
		_horizontalScrollBar.shownAtStart(false);
		_horizontalScrollBar.setCallback(_scrollbarCallback);

		_verticalScrollBar = new ScrollBarDrawable(getContext(), true);
		_verticalScrollBar.shownAtStart(false);
		_verticalScrollBar.setCallback(_scrollbarCallback);

		_animationFlingSnap = new AnimationMultiple();

		_animationFlingSnap.addAnimationMultipleListener(this);
		_animationFlingSnap.setAnimationEasing(Easing.QUADRATIC_OUT);

		_animFromXY = new float[] { 0.0f, 0.0f };
		_animToXY = new float[] { 0.0f, 0.0f };
		_animDefaultValues = new float[] { 0.0f, 0.0f };

		// Calls the superclass directly to skip this class's setScaleType override and its
		// warning.
		super.setScaleType(ScaleType.FIT_CENTER);
	}

	/**
	 * Maps the image bounds through the crop matrix and then _moveMatrix, and pulls any edge that
	 * left the view back to it. For example, with a view 1000 wide and a mapped rect from 50 to
	 * 1550, the left edge is above 0, so the matrix shifts by -50. An axis on which the image is
	 * no larger than the view is not adjusted.
	 */
	private void applLimitYX()
	{
		imgRect.set(0, 0, _imgWidth, _imgHeight);

		tmpRect1.setEmpty();
		_currentCropMatrix.mapRect(tmpRect1, imgRect);

		tmpRect2.setEmpty();
		_moveMatrix.mapRect(tmpRect2, tmpRect1);

		if (tmpRect2.width() > getWidth())
		{
			if (tmpRect2.left > 0)
			{
				_moveMatrix.postTranslate(-tmpRect2.left, 0);
			}
			else if (tmpRect2.right < getWidth())
			{
				_moveMatrix.postTranslate(getWidth() - tmpRect2.right, 0);
			}
		}

		if (tmpRect2.height() > getHeight())
		{
			if (tmpRect2.top > 0)
			{
				_moveMatrix.postTranslate(0, -tmpRect2.top);
			}
			else if (tmpRect2.bottom < getHeight())
			{
				_moveMatrix.postTranslate(0, getHeight() - tmpRect2.bottom);
			}
		}

		// The scroll bars take their size and position from the rect as it was mapped before the
		// corrections above.
		computeScrollbarZoom(tmpRect2.left, tmpRect2.top, tmpRect2.width(), tmpRect2.height(), true);
	}

	/**
	 * Thumb length is the view size squared divided by the content size, rounded. For example, a
	 * view 1000 wide over content 2000 wide gives a 500 px thumb.
	 */
	private void computeScrollbarZoom(float left, float top, float width, float height, boolean animate)
	{
		float imageZoom = 1.0f * getWidth() / width;
		_horizontalScrollBar.setSize((int) (0.5f + imageZoom * getWidth()));

		imageZoom = 1.0f * getHeight() / height;
		_verticalScrollBar.setSize((int) (0.5f + imageZoom * getHeight()));

		setVerticalScrollBarPosition(top, height, animate);

		setHorizontalScrollBarPosition(left, width, animate);
	}

	/**
	 * Returns the part of the horizontal delta x that keeps the image edges outside the view. For
	 * example, with a view 1000 wide, a rect from -200 to 1800 and x = 300, left + x = 100 is
	 * above 0, so it returns 200 and the left edge lands on 0. If the image is not wider than the
	 * view it returns 0, so no horizontal pan happens.
	 */
	protected float applyLimitX(float x)
	{
		imgRect.set(0, 0, _imgWidth, _imgHeight);

		tmpRect1.setEmpty();
		_currentCropMatrix.mapRect(tmpRect1, imgRect);

		tmpRect2.setEmpty();
		_moveMatrix.mapRect(tmpRect2, tmpRect1);

		float translateX = 0;
		if (tmpRect2.width() > getWidth())
		{
			if (tmpRect2.left + x > 0)
			{
				translateX = -tmpRect2.left;
			}
			else if (tmpRect2.right + x < getWidth())
			{
				translateX = getWidth() - tmpRect2.right;
			}
			else
			{
				translateX = x;
			}
		}
		setHorizontalScrollBarPosition(tmpRect2.left + translateX, tmpRect2.width(), true);
		return translateX;
	}

	protected float applyLimitY(float y)
	{
		imgRect.set(0, 0, _imgWidth, _imgHeight);

		tmpRect1.setEmpty();
		_currentCropMatrix.mapRect(tmpRect1, imgRect);

		tmpRect2.setEmpty();
		_moveMatrix.mapRect(tmpRect2, tmpRect1);

		float translateY = 0;
		if (tmpRect2.height() > getHeight())
		{
			if (tmpRect2.top + y > 0)
			{
				translateY = -tmpRect2.top;
			}
			else if (tmpRect2.bottom + y < getHeight())
			{
				translateY = getHeight() - tmpRect2.bottom;
			}
			else
			{
				translateY = y;
			}
		}

		setVerticalScrollBarPosition(tmpRect2.top + translateY, tmpRect2.height(), true);

		return translateY;
	}

	@Override
	protected void applyTransform()
	{
		super.applyTransform();
	}

	protected void drawScrollBars(Canvas canvas)
	{
		_verticalScrollBar.draw(canvas);
		_horizontalScrollBar.draw(canvas);
	}

	public float getMaxScale()
	{
		return maxScale;
	}

	/**
	 * Converts the view bounds into image coordinates using the scale (indices 0 and 4) and the
	 * translation (indices 2 and 5) of _finalMatrix. For example, at scale 2 with a view 1000
	 * wide, an image 800 wide and a translation of -300, the width is min(800, 500) = 500 and the
	 * left edge is 150, giving 150 to 650.
	 */
	protected RectF getVisibleRect()
	{
		_finalMatrix.getValues(finalMatrixValues);

		float l = 0;
		float t = 0;

		float r = Math.min(_imgWidth, getWidth() * 1.0f / finalMatrixValues[0]);
		float b = Math.min(_imgHeight, getHeight() * 1.0f / finalMatrixValues[4]);

		if (r != _imgWidth)
			l -= (1.0f * finalMatrixValues[2]) / finalMatrixValues[0];
		if (b != _imgHeight)
			t -= (1.0f * finalMatrixValues[5]) / finalMatrixValues[4];

		_visibleRectF.set(l, t, l + r, t + b);

		return _visibleRectF;
	}

	/**
	 * Each axis is clamped before translating, so panning can never drag an edge of the oversized
	 * image into the view.
	 */
	protected void move(float x, float y)
	{
		x = applyLimitX(x);
		y = applyLimitY(y);
		_translateX += x;
		_translateY += y;
		_moveMatrix.postTranslate(x, y);
	}

	@Override
	public void onAnimationMultipleChanged(Object dispatcher, float[] values)
	{
		// Animation values are absolute offsets from the start. For example, values of 30 and then
		// 45 move the image by 15 on the second frame.
		move(values[0] - lastX, values[1] - lastY);
		applyTransform();
		lastX = values[0];
		lastY = values[1];
	}

	@Override
	public void onAnimationMultipleEnded(Object dispatcher)
	{
		lastX = 0;
		lastY = 0;
	}

	@Override
	public void onAnimationMultipleStarted(Object dispatcher)
	{
	}

	@Override
	public void onAnimationMultipleStopped(Object dispatcher)
	{
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		// The pan and zoom reset comes before the superclass handles the new configuration.
		resetPanZoom();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		if (doubleTapList != null)
			doubleTapList.onDoubleTap();
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// As soon as you touch it, it should stop Snap Fling annimation.
		stopAnimationFling();

		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The scroll bars are drawn after restore, so they appear on top of the image with the
		// canvas in its original state.
		canvas.save();
		super.onDraw(canvas);
		canvas.restore();

		drawScrollBars(canvas);
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
	{
		// Show snap animation
		startAnimationFling(velocityX, velocityY);

		invalidate();

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		setScaleFactor(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		setScaleFactor(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		setScaleFactor(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
		_isScaleEnded = true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		boolean consumed = false;
		// Panning is skipped for the first single-pointer event after a pinch ends and whenever
		// either event has more than one pointer.
		if (!_isScaleEnded && e1.getPointerCount() == 1 && e2.getPointerCount() == 1)
		{
			// distanceX and distanceY are the old position minus the new one, so they are negated
			// to make the image follow the finger.
			move(-distanceX, -distanceY);
			applyTransform();
			consumed = true;
		}

		return consumed;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (_horizontalScrollBar != null)
		{
			_horizontalScrollBar.setMaxRight(getWidth());
			_horizontalScrollBar.setMaxBottom(getHeight());
		}

		if (_verticalScrollBar != null)
		{
			_verticalScrollBar.setMaxRight(getWidth());
			_verticalScrollBar.setMaxBottom(getHeight());
		}

		resetPanZoom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean consumed = false;
		// Dispatch event to pinch detector when more than one finger is down
		if (event.getPointerCount() > 1)
		{
			consumed = _scaleDetector.onTouchEvent(event);
		}
		else if (event.getPointerCount() == 1)
		{
			// Handle ACTION_UP event
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				consumed |= onUp();
			}

			// Dispatch event to gesture detector to handle fling, pan or double-tap
			consumed |= _gestureDetector.onTouchEvent(event);

			// Cleared only after the GestureDetector has seen this event, so the single-pointer
			// event that ends a pinch cannot start a pan.
			if (_isScaleEnded)
			{
				_isScaleEnded = false;
			}
		}

		// If event wasn't consumed by one of our gesture detectors, let it through.
		return (super.onTouchEvent(event) || consumed);
	}

	/**
	 * Callback when ACTION_UP is caught.
	 * 
	 * @return true if action was consumed
	 */
	protected boolean onUp()
	{
		return false;
	}

	public void resetPanZoom()
	{
		_scale = 1;
		_translateX = 0;
		_translateY = 0;
		_moveMatrix.reset();
		applyTransform();
		// Scroll bars are sized for the fitted image at offset (0,0), without animation.
		computeScrollbarZoom(0, 0, _fitImgWidth, _fitImgHeight, false);
	}

	/**
	 * Thumb position is the fraction -boundX / (width - view width). For example, with boundX
	 * -250, content 1500 and a view 1000, the position is 0.5. It does nothing when boundX is 0 or
	 * greater.
	 */
	public void setHorizontalScrollBarPosition(float boundX, float width, boolean animate)
	{
		if (boundX < 0)
		{
			int scrollRange = (int) (width - getWidth());
			_horizontalScrollBar.setCurrentValue(-boundX * 1.0f / scrollRange, animate);
		}
	}

	@Override
	public void setImageMatrix(Matrix matrix)
	{
		// Order matters: the incoming fit or crop matrix is applied first and _moveMatrix second,
		// so pan and zoom act in view pixels.
		_finalMatrix.reset();
		_finalMatrix.postConcat(matrix);
		_finalMatrix.postConcat(_moveMatrix);
		super.setImageMatrix(_finalMatrix);
	}

	public void setMaxScale(float maxScale)
	{
		this.maxScale = maxScale;
	}

	public void setOnDoubleTapListener(OnDoubleTapListener l)
	{
		this.doubleTapList = l;
	}

	public void setScale(float s)
	{
		// Converts the absolute scale into a factor relative to _scale, with the focus at the view
		// origin.
		setScaleFactor(s / _scale, 0f, 0f);
	}

	/**
	 * The clamps compare against the display size, not the view size. When shrinking brings the
	 * fitted dimension down to the screen size or below, the factor returns _scale to 1. When
	 * growing reaches maxScale, it is capped. For example, with _scale 4, maxScale 5 and factor
	 * 1.5, the factor becomes 1.25 and _scale becomes 5.
	 */
	public boolean setScaleFactor(float scaleFactor, float focusX, float focusY)
	{
		WindowManager mgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = mgr.getDefaultDisplay().getWidth();
		int screenHeight = mgr.getDefaultDisplay().getHeight();

		float currentScreenRatio = 1.0f * screenWidth / screenHeight;
		float currentImageRatio = 1.0f * _imgWidth / _imgHeight;

		float newScaleFactor = scaleFactor;

		float maxScale = getMaxScale();

		if (newScaleFactor <= 1 && ((currentImageRatio >= currentScreenRatio && _fitImgWidth * _scale * newScaleFactor <= screenWidth) || (currentImageRatio <= currentScreenRatio && _fitImgHeight * _scale * newScaleFactor <= screenHeight)))
		{
			newScaleFactor = 1 / _scale;
		}
		else if (newScaleFactor >= 1 && currentImageRatio >= currentScreenRatio && _fitImgWidth * _scale * newScaleFactor >= _fitImgWidth * maxScale)
		{
			newScaleFactor = maxScale / _scale;
		}
		else if (newScaleFactor >= 1 && currentImageRatio <= currentScreenRatio && _fitImgHeight * _scale * newScaleFactor >= _fitImgHeight * maxScale)
		{
			newScaleFactor = maxScale / _scale;
		}

		_scale *= newScaleFactor;
		if (_scale == 1)
		{
			resetPanZoom();
		}
		else
		{
			// On an axis where the zoomed image is still smaller than the view, the focus moves to
			// the view centre, so the image stays centred on that axis.
			if (_fitImgWidth * _scale < getWidth())
			{
				focusX = getWidth() / 2.0f;
			}

			if (_fitImgHeight * _scale < getHeight())
			{
				focusY = getHeight() / 2.0f;
			}

			// Translating the focus to the origin, scaling and translating back keeps the point
			// under the fingers fixed on screen.
			_moveMatrix.postTranslate(-focusX, -focusY);
			_moveMatrix.postScale(newScaleFactor, newScaleFactor);
			_moveMatrix.postTranslate(focusX, focusY);
		}
		// Zooming out about an off-centre focus can expose an edge, so the bounds are clamped
		// again before the transform is applied.
		applLimitYX();
		applyTransform();
		return true;
	}

	@Override
	public void setScaleType(ScaleType scaleType)
	{
		if (Debug.LOGENABLED)
			Log.w("PanZoomIV", " ImageView setScaleType warning :  scale type does'nt apply to PanZoomImageView");

		super.setScaleType(ScaleType.FIT_CENTER);
	}

	/**
	 * Set the scroll bar display style
	 * @param style take a ScrollBarDisplayStyle value
	 */
	public void setScrollBarDrawStyle(int style)
	{
		_horizontalScrollBar.setStyle(style);
		_verticalScrollBar.setStyle(style);
	}

	public void setVerticalScrollBarPosition(float boundY, float height, boolean animate)
	{
		if (boundY < 0)
		{
			int scrollRange = (int) (height - getHeight());
			_verticalScrollBar.setCurrentValue(-boundY * 1.0f / scrollRange, animate);
		}
	}

	/**
	 * Any running fling is stopped first. The target is 0.3 times the velocity, reached over 750
	 * ms with quadratic ease-out. For example, a velocityX of 2000 pans at most 600 px, less if
	 * applyLimitX stops it at an edge.
	 */
	public void startAnimationFling(float velocityX, float velocityY){
		stopAnimationFling();
		lastX = 0;
		lastY = 0;

		_animToXY[0] = velocityX * 0.3f;
		_animToXY[1] = velocityY * 0.3f;
		_animationFlingSnap.startAnimation(_animFromXY, _animToXY, _animDefaultValues, 750);
	}

	public void stopAnimationFling()
	{
		// The null check matters because this can run before the constructor has created the
		// animation.
		if (_animationFlingSnap != null && _animationFlingSnap.isAnimationRunning())
		{
			_animationFlingSnap.stopAnimation();
		}
	}

}
