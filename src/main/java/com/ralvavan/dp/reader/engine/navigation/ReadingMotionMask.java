/*
 * A see-through layout view that darkens everything outside one path and strokes a border along
 * that path. setRelativePathClip stores the unscaled path and a style description, then builds a
 * working copy scaled by the parent container's scale and shifted by the description's shadow
 * offsets. onSizeChanged records the view size and rebuilds that copy. onDraw excludes the path
 * interior from the clip, fills the whole view with the mask colour, then strokes the path.
 * removeClip drops both paths, so nothing is drawn from the next redraw on.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotionDescription;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

/**
MaskView 

Add the feature to cut the readingMotion in a view

Update the view
On the view do a clip path
*/
public class ReadingMotionMask extends RemoveableLinearLayout
{
	/*
	 * PROPERTIES
	 */
	//VIEW CREATION PROPERTIES
	private LayoutContainer _parent;
	/**
	 * _originalPathClip keeps the path exactly as given, in unscaled units; _pathClip is the
	 * scaled, shifted copy that onDraw uses, and null there means draw nothing.
	 */
	private Path 			_originalPathClip, _pathClip;
	/**
	 * Last width and height from onSizeChanged; they bound the mask rectangle in onDraw.
	 */
	private Constants.Size   		_size;
	private ReadingMotionDescription _readingMotionDesc;
	private Paint			transparentPaint, _maskPaint, _gradientShadowPaint, _borderPaint;

	public ReadingMotionMask(Context context, LayoutContainer layoutContainer)
	{
		super(context);
		// Must exist before buildUI, which sets its colour.
		transparentPaint = new Paint();
		_parent = layoutContainer;
		buildUI();
	}

	/*
	 * METHODES
	 */

	/**
	 * Called by the constructor, initialize some variable used to clip the view
	 */
	protected void buildUI ()
	{
		setBackgroundColor(Color.TRANSPARENT);
		_pathClip 				= null;
		_size					= new Constants.Size(0,0);
		transparentPaint		.setColor(Color.TRANSPARENT);
		_maskPaint				= new Paint();
		// Default mask is half-transparent white; setRelativePathClip replaces it with the
		// description's background colour.
		_maskPaint				.setColor(Color.argb(128, 255, 255, 255));
		_gradientShadowPaint	= new Paint();
		_gradientShadowPaint	.setColor(Color.BLACK);
		_gradientShadowPaint	.setStyle(Paint.Style.STROKE);
		_gradientShadowPaint	.setStrokeWidth(5);
		_gradientShadowPaint	.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.OUTER));
		_borderPaint		= new Paint();
		_borderPaint		.setColor(Color.BLACK);
		_borderPaint        .setStyle(Paint.Style.STROKE);
		_borderPaint        .setStrokeWidth(5);
	}

	/**
	 * Turns off antialiasing, bitmap filtering and dithering on both stroke paints;
	 * setRelativePathClip calls this, so each new path starts with them off until enableQuality.
	 */
	public void disableQuality()
	{
		_gradientShadowPaint.setAntiAlias	(false);
		_gradientShadowPaint.setFilterBitmap(false);
		_gradientShadowPaint.setDither		(false);

		_borderPaint.setAntiAlias	(false);
		_borderPaint.setFilterBitmap(false);
		_borderPaint.setDither		(false);
	}

	public void enableQuality()
	{
		_gradientShadowPaint.setAntiAlias	(true);
		_gradientShadowPaint.setFilterBitmap(true);
		_gradientShadowPaint.setDither		(true);

		_borderPaint.setAntiAlias	(true);
		_borderPaint.setFilterBitmap(true);
		_borderPaint.setDither		(true);
	}

	/**
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(_pathClip != null)
		{
			// DIFFERENCE removes the path interior from the drawable area, so the rectangle below
			// covers only the outside. The centred border stroke is clipped too, so only its outer
			// half shows.
			canvas.clipPath(_pathClip, Region.Op.DIFFERENCE);
			canvas.drawRect(0, 0, (float)_size.width, (float)_size.height, _maskPaint);
			canvas.drawPath(_pathClip, _borderPaint);
		}
	}

	/**
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		_size.width  = w;
		_size.height = h;
		// The size is stored before rebuilding the clip; updateClip itself reads only the parent
		// scale and the description.
		updateClip();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void removeClip()
	{
		_pathClip = null;
		_originalPathClip = null;
	}

	public void setRelativePathClip(Path p, ReadingMotionDescription readingMotionDesc)
	{
		_originalPathClip	= p;

		// With no description, the one from createReadingMotionDescription supplies the colours,
		// widths, blur and offsets.
		if(readingMotionDesc == null)
		{
			_readingMotionDesc = ReadingMotionDescription.createReadingMotionDescription();
		}
		else
		{
			_readingMotionDesc = readingMotionDesc;
		}

		_maskPaint.setColor(_readingMotionDesc.getBackgroundColor());

		_gradientShadowPaint.setStrokeWidth(_readingMotionDesc.getBorderWidth());
		_gradientShadowPaint.setColor(_readingMotionDesc.getShadowColor());
		_gradientShadowPaint.setMaskFilter(new BlurMaskFilter(_readingMotionDesc.getShadowBlur(), BlurMaskFilter.Blur.OUTER));
		_gradientShadowPaint.setStrokeJoin(Paint.Join.ROUND);

		_borderPaint.setStrokeWidth(_readingMotionDesc.getBorderWidth());
		_borderPaint.setColor(_readingMotionDesc.getBorderColor());
		_borderPaint.setStrokeCap(Paint.Cap.ROUND);

		disableQuality();

		// Rebuilds the scaled copy at once, then invalidate asks for a redraw with the new path
		// and paints.
		updateClip();
		invalidate();
	}

	/**
	 * Does nothing until setRelativePathClip has set the original path and the description. The clip is
	 * rebuilt from the original each time, so repeated calls never stack the scale.
	 */
	protected void updateClip()
	{
		if(_originalPathClip == null || _readingMotionDesc == null)
		{
			return;
		}
		// Scale is applied before translate, so the offsets are in view pixels, not scaled: with
		// scale 2 and offset (10, 0), point (5, 5) goes to (10, 10) and then to (20, 10).
		Matrix matrix = new Matrix();
		matrix.postScale((float)_parent.getScale(), (float)_parent.getScale());
		matrix.postTranslate(_readingMotionDesc.getShadowOffsetX(), _readingMotionDesc.getShadowOffsetY());

		// Works on a copy so the stored original keeps its unscaled coordinates for the next
		// rebuild.
		_pathClip = new Path(_originalPathClip);
		_pathClip.transform(matrix);
	}
}
