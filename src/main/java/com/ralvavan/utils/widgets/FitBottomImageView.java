/*
 * An image view that switches between FIT_END and FIT_CENTER depending on whether the bitmap is
 * proportionally wider than the padded content area. The bitmap ratio is captured in
 * setImageBitmap and the area in onSizeChanged, and each path reevaluates the choice.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class FitBottomImageView extends AsyncImageView {

	/**
	 * Stays -1 until a non-null bitmap arrives, which blocks switching.
	 */
	private float _imgRatio;
	private int _thisImgMaxWidth;
	private int _thisImgMaxHeight;

	private boolean _enableFitBottom;

	public FitBottomImageView(Context context) {
		super(context);

		_imgRatio = -1;
		_enableFitBottom = true;
	}

	/**
	 * Example: a 1600x900 bitmap (1.78) in a 1000x1000 area (1.0) gets FIT_END. When the feature
	 * is disabled, the current scale type is left unchanged.
	 */
	private void refreshScaleType() {
		if (_enableFitBottom && _imgRatio != -1 && _thisImgMaxWidth > 0 && _thisImgMaxHeight > 0) {
			float _viewRatio = (1f * _thisImgMaxWidth) / _thisImgMaxHeight;

			if (_imgRatio > _viewRatio) {
				if (!getScaleType().equals(ImageView.ScaleType.FIT_END)) {
					setScaleType(ImageView.ScaleType.FIT_END);
				}
			} else if (!getScaleType().equals(ImageView.ScaleType.FIT_CENTER)) {
				setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		}
	}

	@Override
	public boolean isEnableFitBottom() {
		return _enableFitBottom;
	}

	@Override
	protected void onSizeChanged(int pWidth, int pHeight, int pOLdWidth, int pOldHeight) {
		super.onSizeChanged(pWidth, pHeight, pOLdWidth, pOldHeight);

		_thisImgMaxWidth = pWidth - getPaddingLeft() - getPaddingRight();
		_thisImgMaxHeight = pHeight - getPaddingTop() - getPaddingBottom();

		refreshScaleType();
	}

	/**
	 * enable or disable this tricky feature : FitCrop + FitBottom.
	 * 
	 * @param pEnableFitBottom
	 *            default at true.
	 */
	@Override
	public void setEnableFitBottom(boolean pEnableFitBottom) {
		_enableFitBottom = pEnableFitBottom;
		refreshScaleType();
	}

	@Override
	public void setImageBitmap(Bitmap pBitmap) {
		if (pBitmap != null) {
			_imgRatio = pBitmap.getWidth() * (1f / pBitmap.getHeight());
		}
		// Evaluated before super so that the new bitmap is shown with the updated scale type; a
		// null bitmap keeps the previous ratio.
		refreshScaleType();
		super.setImageBitmap(pBitmap);
	}
}
