/*
 * Draws one page bitmap onto a canvas, placed at x,y and scaled first by the sprite zoom and then
 * by a separate free-mode zoom, all through one reused Matrix. The quality methods switch bitmap
 * filtering and dithering on the shared paint. Once the bitmap is recycled, drawing does nothing.
 */
package com.ralvavan.playerscreen.screenview.sprites;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;

public class AFPageSprite extends AFSpriteRenderable {

	
	// Paint to draw bitmap
	private Paint _pagePaint;
	// bitmap of the page
	private Bitmap _page;
	
	
	// Zoom for the page when in free mode
	private float _zoomInFreeMode;
	// Center of the zoom when in free mode
	private Point _zoomCenterInFreeMode;
	/**
	 * Reused by every draw call, which resets it first, so no transform carries over between
	 * frames.
	 */
	Matrix matrix = new Matrix();

	/**
	 * Constructor based on the page bitmap.
	 * 
	 * @param image
	 *            bitmap of the page.
	 */
	public AFPageSprite(Bitmap image) {
		_page = image;
		_pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		x = 0;
		y = 0;
		// The image must be non-null, since the sprite size is read from it.
		width = image.getWidth();
		height = image.getHeight();
		zoom = 1;
		_zoomInFreeMode = 1;
		_zoomCenterInFreeMode = new Point(0, 0);
		
		enableQuality();		
	}

	/**
	 * Distance between two points.
	 */
	public static float distance(float x1, float y1, float x2, float y2) {
		float x = x1 - x2;
		float y = y1 - y2;
		return (float) Math.sqrt(x * x + y * y);
	}

	public Point convertPointScreenToPage(Point point) {
		Point result = new Point();
		result.x = point.x;
		result.y = point.y;
		Log.e("PageSprite", "xy : " + x + "," + y);

		// Clamps the point to one pixel inside the sprite's on-screen bounds, ignoring free-mode
		// zoom: with x=10, width=100 and zoom=2, a point at x=300 becomes 209.
		if (result.x <= x)
			result.x = (int) x + 1;
		if (result.x >= x + width * zoom)
			result.x = (int) (x + width * zoom - 1);
		if (result.y <= y)
			result.y = (int) y + 1;
		if (result.y >= y + height * zoom)
			result.y = (int) (y + height * zoom) - 1;

		Log.e("PageSprite", "convertPointScreenToPage : " + result.x + "," + result.y);
		return result;
	}

	public void disableQuality() {
		_pagePaint.setFilterBitmap(false);
		_pagePaint.setDither(false);
	}

	public void draw(Canvas canvas) {

		matrix.reset();
		matrix.setScale(zoom, zoom);
		matrix.postTranslate(x, y);
		
		// Scaling after the translation scales the offset too, so x=10 with a free-mode zoom of 2
		// draws at 20.
		matrix.postScale(_zoomInFreeMode, _zoomInFreeMode);		
		if (_page != null)
			canvas.drawBitmap(_page, matrix, _pagePaint);
		
		
	}

	public void enableQuality() {
		_pagePaint.setFilterBitmap(true);
		_pagePaint.setDither(true);
	}

	public Bitmap getBitmap() {
		return _page;
	}

	public Point getZoomCenterInFreeMode() {
		return _zoomCenterInFreeMode;
	}

	public float getZoomInFreeMode() {
		return _zoomInFreeMode;
	}

	public void recycleBitmap() {
		if (_page != null) {
			_page.recycle();
			// Clearing the reference makes draw skip the page instead of using a recycled bitmap.
			_page = null;
		}
	}

	public void resetZoomInFreeMode() {
		_zoomInFreeMode = 1;
		_zoomCenterInFreeMode = new Point(0, 0);
	}

	/**
	 * Set the global alpha for all drawing.
	 * 
	 * @param alpha
	 *            0x00..0xFF
	 */
	public void setAlpha(int alpha) {
		_pagePaint.setAlpha(alpha);
	}

	public void setZoomInFreeMode(float inc, Point center) {
		// The zoom is incremental: 1 with inc 0.5 becomes 1.5, until resetZoomInFreeMode sets it
		// back to 1.
		_zoomInFreeMode += inc;
		_zoomCenterInFreeMode = center;
	}
}
