/*
 * Base for drawables that show only part of their bitmap: draw places the bitmap at the left of
 * the bounds, lets the subclass clip the canvas, draws the bitmap, then removes the clip.
 */
package com.ralvavan.dp.reader.layoutelements.imagecomparator;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;

public abstract class ClipDrawableAbs extends BitmapDrawable {

	protected Rect _dstRect = new Rect();

	protected boolean _applyGravity = true;

	public ClipDrawableAbs(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	protected abstract void doClip(Canvas canvas);

	@Override
	public void draw(Canvas canvas) {
		// The left-aligned destination rectangle is computed once and reused until onBoundsChange
		// marks it stale.
		if (_applyGravity) {
			Gravity.apply(Gravity.LEFT, getIntrinsicWidth(),
					getIntrinsicHeight(), getBounds(), _dstRect);
			_applyGravity = false;
		}

		canvas.save(Canvas.CLIP_SAVE_FLAG);
		doClip(canvas);
		super.draw(canvas);
		canvas.restore();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		_applyGravity = true;
	}

	@Override
	protected boolean onLevelChange(int level) {
		// Returning true and asking for a redraw makes each level change move the split at once.
		invalidateSelf();
		return true;
	}
}
