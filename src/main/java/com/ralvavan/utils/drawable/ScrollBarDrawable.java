/*
 * Draws one scroll bar handle, vertical or horizontal, from a drawable resource, placed along the
 * right or bottom edge of an area bounded by _maxRight and _maxBottom. Callers set the bar's
 * length through setSize or setPosition, and its place on the track through setCurrentValue or
 * setPosition. draw turns these into bounds through computePosition, then applies alpha and the
 * style's color filter. Each show restarts a handler timer; when the timer fires, an
 * AnimationMultiple fades _currentAlpha from 1 to 0 over 350 ms, and its listener callbacks store
 * each value and invalidate. init must run first, since it creates the drawable, the handler and
 * the animation.
 */
package com.ralvavan.utils.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.ralvavan.easing.Easing;
import com.ralvavan.framework.R;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.tasks.Debug;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.SafeHandler;

public class ScrollBarDrawable extends Drawable implements AnimationMultiple.AnimationMultipleListener
{
	// visual values
	public static final int	DRAW_STYLE_NONE						= 0;
	public static final int	DRAW_STYLE_DEFAULT					= 1;
	public static final int DRAW_STYLE_WHITE					= 2;
	public static final int DRAW_STYLE_BLACK					= 3;

	// default ressources
	private int _horizontalRessourceID = R.drawable.scrollbar_handle_holo_dark;
	private int _verticalRessourceID = _horizontalRessourceID;
	private int _currentRessourceId = _verticalRessourceID;
	private Drawable _currentDrawable = null;

	// state values
	private int _maxBottom = 0;
	private int _maxRight = 0;
	private boolean _leaveRoomForVerticalBar = false;
	private int _drawStyle = DRAW_STYLE_DEFAULT;
	private boolean _isVertical = false;

	// animation
	private AnimationMultiple _animationAlpha;
	/**
	 * Opacity from 0 to 1, scaled by 255 in draw; at exactly 0, draw skips drawing.
	 */
	private float _currentAlpha = 1;
	/**
	 * Forwards to the inner drawable, but each draw overwrites that alpha from _currentAlpha.
	 */
	public void setAlpha(int alpha) {
		if(null != _currentDrawable)
			_currentDrawable.setAlpha(alpha);
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
		if(null != _currentDrawable)
			_currentDrawable.setColorFilter(cf);
	}
	@Override
	public int getIntrinsicHeight()
	{
		return _currentDrawable.getIntrinsicHeight();
	}
	@Override
	public int getIntrinsicWidth()
	{
		return _currentDrawable.getIntrinsicWidth();
	}
	@Override
	public int getOpacity()
	{
		// Reports UNKNOWN while no drawable is loaded.
		return _currentDrawable != null ? _currentDrawable.getOpacity() : PixelFormat.UNKNOWN;
	}

	// Activity reference
	private Context _context;

	// Holder values
	private int _width;
	private int _height;
	private int _minWidth;
	private int _minHeight;
	/**
	 * Stays 0 until setSize receives a non-zero size, which is what isSizeReady tests.
	 */
	private int _requestedSize = 0;
	public int getRequestedSize()
	{
		return _requestedSize;
	}
	/**
	 * False both when the drawable is missing (logged only if debug logging is on) and when no
	 * non-zero size was requested.
	 */
	public boolean isSizeReady()
	{
		if(_currentDrawable == null)
		{
			if(Debug.LOGENABLED) Log.e("ScrollBars", "check the drawable before checking size !!   "
					+ "its null...");
			return false;
		}
		return _requestedSize != 0;
	}

	// init
	private Handler _handler;
	private Runnable _timerRunnable;
	private boolean _isAlwaysVisible;

	// drawing values
	private float _currentValue;
	private Rect _currentBounds;

	public ScrollBarDrawable(Context context, boolean isVertical) 
	{
		init(context, isVertical);	
	}

	/**
	 * The timer runnable is built before _animationAlpha exists, but it only reads it when it
	 * fires 2000 ms later, after init has assigned it; so the bar fades two seconds after creation
	 * unless shown again.
	 */
	public synchronized void init(Context context, boolean isVertical)
	{
		// init handler for timer
		_handler = SafeHandler.getInstance().createHandler();

		// init values
		_isAlwaysVisible = false;

		// memorize context
		_context = context;

		// set vertical value
		if(isVertical == true)
		{
			_currentRessourceId = _verticalRessourceID;
		}

		// init State
		_isVertical = isVertical;

		// set drawable
		_currentDrawable = _context.getResources().getDrawable(_currentRessourceId);

		// define minWidth & minHeight values
		// at least 70dp, or the drawable's own size if bigger
		_minWidth = Math.max( Pixels.convertDipsToPixels(70), _currentDrawable.getIntrinsicWidth());
		_minHeight = Math.max( Pixels.convertDipsToPixels(70), _currentDrawable.getIntrinsicHeight());

		// init position and size
		if(_currentDrawable != null)
		{	
			_width = _minWidth;
			_height = _minHeight;
			_currentBounds = new Rect(0, 0, _width, _height);
		}

		// create timer & runnable
		_timerRunnable = new Runnable()
		{
			// Starts the fade only from a fully opaque bar and never while a fade is running, so
			// an extra timer fire cannot restart one.
			@Override
			public void run()
			{
				// if hiding animation is not currently running
				if(_animationAlpha.isAnimationRunning() == false && _currentAlpha == 1)
				{
					_animationAlpha.startAnimation();
				}
			}
		};

		// init drawing values
		_animationAlpha = new AnimationMultiple(1, 0, 350);
		_animationAlpha.setAnimationEasing(Easing.LINEAR);
		_animationAlpha.addAnimationMultipleListener(this);
		// start handler
		_handler.postDelayed( _timerRunnable, 2000);
	}

	/**
	 * Only sets the starting opacity; with false, the bar stays invisible until show runs via
	 * setSize, setPosition, setCurrentValue or setAlwaysVisible.
	 */
	public void shownAtStart(boolean isShown) {
		_currentAlpha = isShown ? 1 : 0;
	}

	@Override
	public void draw(Canvas canvas)
	{
		if (_currentDrawable != null)
		{
			// Bounds are recomputed on every draw from the current size, value and limits, so
			// setters only need to invalidate.
			computePosition(_currentBounds);
			_currentDrawable.setBounds(_currentBounds);
			_currentDrawable.setAlpha( (int)( _currentAlpha * 255) );

			if( _currentAlpha != 0)
			{
				if ( switchColorFiler() )
				{
					_currentDrawable.draw(canvas);
				}
			}
		}
	}

	/**
	 * Returns false only for DRAW_STYLE_NONE; the filter is set on the drawable as a side effect
	 * before it is drawn.
	 */
	private boolean switchColorFiler() 
	{
		boolean drawAllowed = true;
		switch (_drawStyle)
		{
			case DRAW_STYLE_NONE:
				drawAllowed = false;
				break;
			case DRAW_STYLE_WHITE:
				drawAllowed = true;
				_currentDrawable.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
				break;
			case DRAW_STYLE_BLACK:
				drawAllowed = true;
				_currentDrawable.setColorFilter( 0xff000000, PorterDuff.Mode.SRC_ATOP);
				break;
			case DRAW_STYLE_DEFAULT:
			default:
				drawAllowed = true;
				_currentDrawable.setColorFilter(null);
				break;
		}

		return drawAllowed;
	}
	
	private void computePosition(Rect toPut) 
	{
		if(_isVertical == false)
			computeHorizontalPosition(toPut);
		else
			computeVerticalPosition(toPut);
	}

	/**
	 * Example: _width 100, _maxRight 1000, no offset, value 0.5 gives start 50, stop 950, centre
	 * 50 + 450 = 500, so leftRect 450 and right 550.
	 */
	private void computeHorizontalPosition(Rect toPut)
	{
		// When a vertical bar shares the corner, the track ends _height pixels short of _maxRight.
		int offset = _leaveRoomForVerticalBar ? _height : 0;

		// take the value
		float xPos = _currentValue;
		// start on top
		int top = _maxBottom - _height;

		// take care of width, to keep the bar's center in 0;1
		int start = (int) ( ( (float)_width  / 2) + 0.5f);
		int stop = (int) ( (_maxRight - offset - ( (float)_width  / 2) + 0.5f) );
		// compute his real abscissa
		float left = start + (int) ( ( (stop - start) * xPos) + 0.5f);

		// start on left
		int leftRect = (int) ( (left - ( (float)_width  / 2) ) + 0.5f);
		// go to bottom
		int bottom = _maxBottom;
		// continue to rights
		int right = (int) ( (left + ( (float)_width  / 2) ) + 0.5f);

		// check minWidth
		int width = right - leftRect;
		// Both sides grow by half the shortfall; with an odd shortfall, integer division leaves
		// the bar 1 px under _minWidth.
		if (width < _minWidth)
		{
			right += (_minWidth - width) / 2;
			leftRect -= (_minWidth - width) / 2;
		}

		// check maxWidth
		if (right > _maxRight)
		{
			// Shifting both edges by the overflow moves the bar left and keeps its width.
			int overflow = right - _maxRight;
			right -= overflow;
			leftRect -= overflow;
		}

		// keep the bar's left edge from going below 0
		if (leftRect < 0)
		{
			// The left edge is set to 0 while the width is kept.
			right -= leftRect;
			// For example, leftRect -30 raises right by 30 and sets leftRect to 0.
			leftRect -= leftRect;
		}

		// apply values to the rect
		toPut.set(leftRect, top, right, bottom);
	}

	/**
	 * Example: _height 200, _width 10, _maxBottom 1000, value 1 gives start 100, stop 890, centre
	 * 890, so top 790 and bottom 990.
	 */
	private void computeVerticalPosition(Rect toPut)
	{
		// take the value
		float yPos = _currentValue;

		// take care of height, to keep the bar's center in 0;1
		int start = (int) ( ( (float)_height / 2 + 0.5f));
		// The travel range stops _width pixels above _maxBottom.
		int stop = (int) ( (_maxBottom - _width - ( (float)_height  / 2) + 0.5f) );
		// compute his real ordinate
		float yCenter = start + (int) ( ( (stop - start) * yPos) + 0.5f);

		// stick to the right side
		int rightRect = _maxRight;
		int leftRect = _maxRight - _width;
		// start on top
		int top = (int) ( (yCenter - ( (float)_height  / 2) ) + 0.5f);
		// go to bottom
		int bottom = (int) ( (yCenter + ( (float)_height  / 2) + 0.5f));

		// check minHeight
		int height = bottom - top;
		if (height < _minHeight)
		{
			bottom += (_minHeight - height) / 2;
			top -= (_minHeight - height) / 2;
		}

		// check maxHeight
		if (bottom > _maxBottom)
		{
			int overflow = bottom - _maxBottom;
			bottom -= overflow;
			top -= overflow;
		}

		// keep the bar's top edge from going below 0
		if (top < 0)
		{
			// The top edge is set to 0 while the height is kept.
			bottom -= top;
			top -= top;
		}

		// apply values to the rect
		toPut.set(leftRect, top, rightRect, bottom);
	}


	public int getDrawStyle() {
		return _drawStyle;
	}
	
	public void setDrawStyle(int style) {
		_drawStyle = style;
	}
	
	public int getMaxBottom() {
		return _maxBottom;
	}

	public void setMaxBottom(int maxBottom) {
		this._maxBottom = maxBottom;
	}

	public int getMaxRight() {
		return _maxRight;
	}

	public void setMaxRight(int maxRight) {
		this._maxRight = maxRight;
	}

	public int getMinWidth() {
		return _minWidth;
	}

	/**
	 * Replaces the 70 dp floor set in init; it takes effect on the next setSize and the next
	 * compute pass.
	 */
	public void setMinWidth(int minWidth) {
		this._minWidth = minWidth;
	}

	public int getMinHeight() {
		return _minHeight;
	}

	public void setMinHeight(int minHeight) {
		this._minHeight = minHeight;
	}


	// =========================================================================
	// STATE METHODS

	private void show() 
	{
		// show the bar
		_handler.removeCallbacks(_timerRunnable);
		// The pending fade is cancelled first, then re-armed at 500 ms unless always visible, so
		// each update keeps the bar up another half second before the fade.
		if (_isAlwaysVisible == false)
		{
			_handler.postDelayed( _timerRunnable, 500);
		}

		_currentAlpha = 1;
		invalidateSelf();
	}

	public void hide() 
	{
		// hide the bar
		_handler.removeCallbacks(_timerRunnable);
		// Hides at once with no fade, and cancels any pending fade timer.
		_currentAlpha = 0;
		invalidateSelf();
	}


	public boolean isAlwaysVisible() {
		return _isAlwaysVisible;
	}

	public void setAlwaysVisible(boolean isAlwaysVisible) {
		this._isAlwaysVisible = isAlwaysVisible;

		_handler.removeCallbacks(_timerRunnable);
		// Stopping a running fade and calling show restores full opacity; show re-arms the timer
		// only when the flag is false.
		_animationAlpha.stopAnimation();
		show();
	}

	public boolean leaveRoomForVerticalBar()
	{
		return _leaveRoomForVerticalBar;
	}

	public void setLeaveRoomForVerticalBar(boolean leaveRoom)
	{
		_leaveRoomForVerticalBar = leaveRoom;
	}

	/**
	 * Example: vertical, size 30 and _minHeight 210 give _height 210. The bar is shown only when
	 * it is shorter than the track.
	 */
	public void setSize(int size)
	{
		_requestedSize = size;
		if(_isVertical == true)
		{
			_height = Math.max(size, _minHeight);
			// Thickness always comes from the drawable's intrinsic size.
			_width = _currentDrawable.getIntrinsicWidth();
			if(_height < _maxBottom)
			{
				show();
			}
		}
		else
		{
			_width = Math.max(size, _minWidth);
			_height = _currentDrawable.getIntrinsicHeight();
			if(_width < _maxRight)
			{
				show();
			}
		} 
	}

	public int getSize()
	{
		int size;
		if(_isVertical == true)
			size = _height;
		else 
			size = _width;

		return size;
	}

	/**
	 * start and end are fractions of the track: 0.2 to 0.4 with _maxBottom 1000 gives a 200 px bar
	 * centred at 0.3.
	 */
	public void setPosition(float start, float end)
	{
		int size;
		if(_isVertical == true)
		{
			size = (int) (((end - start) * _maxBottom) + 0.5f);
			_width = _currentDrawable.getIntrinsicWidth();
			_height = size;
		}
		else
		{
			size = (int) (((end - start) * _maxRight) + 0.5f);
			_height = _currentDrawable.getIntrinsicHeight();
			_width = size;
		}
		
		final float CURRENT_VALUE = (start + end) / 2;
		_currentValue = CURRENT_VALUE;
		
		// Shows the bar only when the range is not the whole track from 0 to 1.
		if(end < 1 || start > 0)
		show();
	}

	public void setCurrentValue(float value)
	{
		this.setCurrentValue(value, true);
	}

	/**
	 * With false, the bar moves without becoming visible or resetting the timer.
	 */
	public void setCurrentValue(float value, boolean show)
	{
		_currentValue = value;
		if(show) show();
	}
	
	public void setVertical(boolean isVertical)
	{
		if(isVertical == true)
		{
			_currentRessourceId = _verticalRessourceID;
		}
		// A fresh drawable is loaded, so alpha and the color filter are lost until the next draw
		// reapplies them.
		_currentDrawable = _context.getResources().getDrawable(_currentRessourceId);
		_isVertical = isVertical;
	}

	public boolean isVertical()
	{
		return _isVertical;
	}

	public void setStyle(int style)
	{
		this._drawStyle = style;
	}

	/*
	 * AnimationMultiple Listener
	 */
	@Override
	public void onAnimationMultipleStarted(Object source)
	{
		// A fade always begins from full opacity.
		_currentAlpha = 1;
	}

	@Override
	public void onAnimationMultipleEnded(Object source)
	{
		// Forces exactly 0 so that draw skips the bar.
		_currentAlpha = 0;
		invalidateSelf();
	}

	@Override
	public void onAnimationMultipleChanged(Object source, float[] newValues)
	{
		// Takes the first animated value, which runs from 1 down to 0.
		_currentAlpha = newValues[0];
		invalidateSelf();
	}

	/**
	 * A stopped fade keeps the last alpha set; setAlwaysVisible calls show to restore it.
	 */
	@Override
	public void onAnimationMultipleStopped(Object source)
	{

	}

}
