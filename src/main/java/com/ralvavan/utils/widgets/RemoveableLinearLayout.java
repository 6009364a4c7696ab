package com.ralvavan.utils.widgets;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavan.utils.DisplayStateType;

/**
 * RemoveableLinearLayout wrap a LinearLayout with two animation, appear and disappear
 *
 */
public class RemoveableLinearLayout extends LinearLayout
{
	/**
	 * All display state and fades are delegated to this helper, which is built with this view.
	 */
	private RemoveableAnim<LinearLayout> _anim;

	/**
	 * Constructor
	 * @param context
	 */
	public RemoveableLinearLayout(Context context)
	{
		super(context);
		_anim = new RemoveableAnim<>(this);
	}

	/**
	 * Use to display the viewContainer if she doesn't have parent.
	 * This function must be called in a UI thread.
	 */
	public void display(ViewGroup parent)
	{
		_anim.display(parent);
	}

	/**
	 * Use to display the viewContainer with the appear animation when it already has a parent.
	 * This function must be called in a UI thread.
	 */
	public void displayWithAnimation()
	{
		_anim.displayWithAnimation();
	}

	/**
	 * Used to start the removing animation whatever the current display state, if the view has a parent.
	 */
	public void forceHide()
	{
		_anim.forceHide();
	}

	/**
	 * Get the display state of the viewContainer.
	 * @return his DisplayStateType.
	 */
	public DisplayStateType getDisplayStateType()
	{
		return _anim.getDisplayStateType();
	}

	/**
	 * Use to remove the viewContainer of his parent.
	 * This function must be called in a UI thread.
	 */
	public void hide()
	{
		_anim.hide();
	}

	public boolean isBeingAnimated()
	{
		return _anim.isAnimationRunning();
	}

	/*
	 * (non javadoc)
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow()
	{
		// Super runs first, then the helper starts the fade-in.
		super.onAttachedToWindow();

		_anim.onAttachedToWindow();
	}

	/*
	 * (non javadoc)
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		_anim.onDetachedFromWindow();
	}

	/**
	 * Use to remove the viewContainer of his parent with the removing animation.
	 * This function must be called in a UI thread.
	 */
	public void removeFromParentView()
	{
		_anim.removeFromParentView();
	}

	/**
	 * Sets the state directly, bypassing the transition guards.
	 */
	public void setDisplayStateType(DisplayStateType display)
	{
		_anim.setDisplayStateType(display);
	}

	public void setOnAnimationEnd(OnAnimationEndListener listener)
	{
		_anim.setOnAnimationEnd(listener);
	}

	/**
	 * Attaches through LinearLayout alone, without starting the fade-in or changing the state.
	 */
	public void superclassOnAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	/**
	 * Use to display the viewContainer if she doesn't have parent or remove it from its parent with the remove animation,
	 * depending of his current display state.
	 * This function must be called in a UI thread.
	 */
	public void toggleVisibility(ViewGroup viewGroup)
	{
		_anim.toggleVisibility(viewGroup);
	}
}
