package com.ralvavan.dp.reader.model.actions;

import android.util.SparseArray;

public class AveActionPhotoCapture extends AveActionDescription
{
	/** Width/height ratio of the picture per screen orientation. */
	private final SparseArray<Float> _orientationRatios = new SparseArray<Float>();

	public void addOrientationRatio(int orientation, float ratio)
	{
		_orientationRatios.put(orientation, ratio);
	}

	/** @return the ratio for the orientation, 0 when none was added */
	public float getOrientationRatio(int orientation)
	{
		return _orientationRatios.get(orientation, 0f);
	}

	public AveActionPhotoCapture()
	{
		super(ACTION_TYPE_CAPTURE);
	}

	private static final long serialVersionUID = 1L;
}
