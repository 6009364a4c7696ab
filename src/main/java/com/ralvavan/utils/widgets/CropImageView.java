/*
 * An ImageView that places its drawable with a matrix so that the whole image fits, according to
 * _fitMode, inside a sub-rectangle of the view given as fractions of the view size. The image size
 * arrives through setImageBitmap or setImageDrawable, which call applySize, and the view size
 * through onSizeChanged; each path rebuilds the matrix in applyTransform. The fitted scale and
 * size are captured on the first transform that has an image and kept until reset. The scale type
 * is locked to MATRIX.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class CropImageView extends ImageView {

	/**
	 * Left, top, right and bottom as fractions of the view size; (0,0,1,1) is the whole view.
	 */
	protected RectF _relativeContentRect;
	protected int _imgWidth;
	protected int _imgHeight;
	protected int _viewWidth;
	protected int _viewHeight;
	/**
	 * Captured once by applyTransform; reset clears them.
	 */
	protected float _fitImgWidth;
	protected float _fitImgHeight;
	protected float _fitImgScaleX;
	protected float _fitImgScaleY;
	protected Matrix.ScaleToFit _fitMode;
	protected RectF _originRect;
	protected RectF _destRect;
	protected Matrix _currentCropMatrix;

	/**
	 * Reusable 9-value buffer for reading the matrix.
	 */
	protected float[] _matrixRecycle;

	public CropImageView(Context context) {
		super(context);

		_relativeContentRect = new RectF(0, 0, 1, 1);

		_viewWidth = 0;
		_viewHeight = 0;

		_fitMode = Matrix.ScaleToFit.CENTER;

		_originRect = new RectF();
		_destRect = new RectF();

		_matrixRecycle = new float[9];

		super.setScaleType(ScaleType.MATRIX);
		_currentCropMatrix = new Matrix();
	}

	protected void applySize(int pWidth, int pHeight) {
		_imgWidth = pWidth;
		_imgHeight = pHeight;

		// Drawables without an intrinsic size report -1, so they are skipped here.
		if (_imgWidth > 0 && _imgHeight > 0) {
			_originRect = new RectF(0, 0, _imgWidth, _imgHeight);
			if (_viewWidth > 0 && _viewHeight > 0) {
				applyTransform(_viewWidth, _viewHeight);
			}
		}
	}

	protected void applyTransform() {
		applyTransform(getWidth(), getHeight());
	}

	/**
	 * Example: relative (0.1, 0.2, 0.9, 0.8) in a 1000x500 view gives the destination (100, 100,
	 * 900, 400). With CENTER, a 1600x600 image scales by 0.5 into it. An empty relative rect
	 * leaves the matrix as it was, but the matrix is still set.
	 */
	protected void applyTransform(int pWidth, int pHeight) {
		if (!_relativeContentRect.isEmpty()) {

			_currentCropMatrix.reset();

			_destRect.left = _relativeContentRect.left * pWidth;
			_destRect.top = _relativeContentRect.top * pHeight;
			_destRect.right = _destRect.left + _relativeContentRect.width() * pWidth;
			_destRect.bottom = _destRect.top + _relativeContentRect.height() * pHeight;

			_currentCropMatrix.setRectToRect(_originRect, _destRect, _fitMode);

			if (_fitImgWidth <= 0 && _imgWidth > 0 && _imgHeight > 0) {
				_currentCropMatrix.getValues(_matrixRecycle);
				_fitImgScaleX = _matrixRecycle[Matrix.MSCALE_X];
				_fitImgScaleY = _matrixRecycle[Matrix.MSCALE_Y];
				_fitImgWidth = _fitImgScaleX * _imgWidth;
				_fitImgHeight = _fitImgScaleY * _imgHeight;
			}
		}
		setImageMatrix(_currentCropMatrix);
	}

	public Matrix.ScaleToFit getFitMode() {
		return _fitMode;
	}

	public RectF getRelativeContentRect() {
		return _relativeContentRect;
	}

	@Override
	protected void onDraw(Canvas pCanvas) {
		super.onDraw(pCanvas);
	}

	@Override
	protected void onSizeChanged(int pWidth, int pHeight, int pOLdWidth, int pOldHeight) {
		super.onSizeChanged(pWidth, pHeight, pOLdWidth, pOldHeight);

		_viewWidth = pWidth;
		_viewHeight = pHeight;

		applyTransform(pWidth, pHeight);
	}

	/**
	 * Does not set the image matrix or clear _originRect; the next applyTransform does.
	 */
	public void reset() {
		_currentCropMatrix.reset();
		_fitImgWidth = 0;
		_fitImgHeight = 0;
		_imgWidth = 0;
		_imgHeight = 0;
		_relativeContentRect.set(0, 0, 1, 1);
	}

	/**
	 * Divides image-pixel coordinates by the image size: with a 2000x1000 image, (500, 250, 1500,
	 * 750) becomes (0.25, 0.25, 0.75, 0.75). The transform is not reapplied, and the call throws
	 * before any image is set.
	 */
	public void setAbsoluteContentRect(RectF pAbsoluteRect) {
		if (_imgWidth != 0 && _imgHeight != 0) {
			_relativeContentRect.set(1.0f * pAbsoluteRect.left / _imgWidth, 1.0f * pAbsoluteRect.top / _imgHeight, 1.0f * pAbsoluteRect.right / _imgWidth, 1.0f * pAbsoluteRect.bottom / _imgHeight);
		} else {
			throw new IllegalStateException("setAbsoluteContentRect() need a bitmap to be set in order to compute relative coords !");
		}
	}

	@Override
	public void setImageBitmap(Bitmap pBitmap) {
		super.setImageBitmap(pBitmap);
		if (pBitmap != null) {
			applySize(getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		}
	}

	@Override
	public void setImageDrawable(Drawable pDrawable) {
		super.setImageDrawable(pDrawable);
		if (pDrawable != null) {
			applySize(getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		}
	}

	public void setMatrixFitMode(Matrix.ScaleToFit pFitMode) {
		_fitMode = pFitMode;
	}

	/**
	 * Set the rect in where the final bitmap will be cropped.
	 * 
	 * @param pRelativeContentRect
	 *            crop rectangle with relative coordinates.
	 */
	public void setRelativeContentRect(RectF pRelativeContentRect) {
		// Copies the values without reapplying the transform; call applyTransform or wait for a
		// size change.
		_relativeContentRect.set(pRelativeContentRect);
	}

	@Override
	public void setScaleType(ScaleType pScaleType) {
		// The argument is ignored so that the matrix stays in effect.
		super.setScaleType(ScaleType.MATRIX);
	}
}
