package com.ralvavan.dp.reader.engine.navigation.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.model.Page;

/**
 * Base for views laid over a pager page and bound to one Page. Subclasses decide how a model is
 * attached and how the overlay is torn down.
 */
public abstract class AbsLayoutPagerPageOverlay extends FrameLayout
{
	protected Page _model;

	public AbsLayoutPagerPageOverlay(Context context)
	{
		super(context);
	}

	public AbsLayoutPagerPageOverlay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AbsLayoutPagerPageOverlay(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * The other constructors leave _model null until a subclass sets it.
	 */
	public AbsLayoutPagerPageOverlay(Context context, Page model)
	{
		super(context);
		_model = model;
	}

	/**
	 * Call this method to destroy the overlay.
	 */
	public abstract void destroy();

	/**
	 * Get model bind to this overlay
	 */
	public Page getModel()
	{
		return _model;
	}

	/**
	 * Set the model and associate this model to the overlay.
	 */
	public abstract void setModel(Page pieceOfReadModule);
}
