/*
 * Draws the bitmap clipped to the part left of a split point that follows the drawable level, then
 * draws a line along that split.
 */
package com.ralvavan.dp.reader.layoutelements.imagecomparator;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BeforeDrawable extends ClipDrawableAbs {
	
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int _right;

	BeforeDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	@Override
	protected void doClip(Canvas canvas) {
		// Kept in a field because draw uses it after the clip has been restored, so the line stays
		// visible at the split.
		_right = (int) (_dstRect.right * (getLevel() / 10000f));
		canvas.clipRect(_dstRect.left, _dstRect.top, 
			_right, _dstRect.bottom);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		canvas.drawLine(_right, _dstRect.top, _right, _dstRect.bottom, _paint);
	}
}
