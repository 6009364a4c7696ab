package com.ralvavan.utils.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.ralvavan.utils.DisplayStateType;

/**
 * Fades a view in and out over 375 ms. The states cycle REMOVED → ADDING → ADDED → REMOVING →
 * REMOVED.
 */
public class RemoveableAnim<T extends View> implements Animation.AnimationListener
{
	private Animation _animIn;
	private Animation _animOut;

	private DisplayStateType _displayState = DisplayStateType.REMOVED;

	private OnAnimationEndListener _onAnimationEndListener;

	T _view;

	/**
	 * Constructor
	 * @param view - the view to animate.
	 */
	public RemoveableAnim(T view)
	{
		_view = view;
		buildAnimations();
	}

	protected void buildAnimations()
	{
		_animOut = new AlphaAnimation(1.0f, 0.0f);
		_animOut.setDuration(375);
		// Keeps the final alpha after the fade ends, so a faded-out view stays invisible until it
		// is removed.
		_animOut.setFillAfter(true);
		_animOut.setAnimationListener(this);

		_animIn = new AlphaAnimation(0.0f, 1.0f);
		_animIn.setDuration(375);
		_animIn.setFillAfter(true);
		_animIn.setAnimationListener(this);
	}

	/**
	 * Use to display the viewContainer if she doesn't have parent.
	 * This function must be called in a UI thread.
	 */
	public void display(ViewGroup parent)
	{
		if (_displayState == DisplayStateType.REMOVED)
		{
			// Only adds a view that has no parent. The state is unchanged here; attaching to the
			// window starts the fade-in.
			if (parent != null && _view.getParent() == null)
			{
				parent.addView(_view);
			}
		}
	}

	/**
	 * Use to display the viewContainer with the appear animation when it already has a parent.
	 * This function must be called in a UI thread.
	 */
	public void displayWithAnimation()
	{
		if (_displayState == DisplayStateType.REMOVED && _view.getParent() != null)
		{
			// Animates without adding to a parent, so the view must already be attached.
			_displayState = DisplayStateType.ADDING;
			_view.startAnimation(_animIn);
		}
	}

	/**
	 * Used to start the removing animation whatever the current display state, if the view has a parent.
	 */
	public void forceHide()
	{
		if (_view.getParent() != null)
		{
			// Forcing ADDED lets the guard in removeFromParentView pass whatever the current state.
			_displayState = DisplayStateType.ADDED;
			removeFromParentView();
		}
	}

	public DisplayStateType getDisplayStateType()
	{
		return _displayState;
	}

	/**
	 * Use to remove the viewContainer of his parent.
	 * This function must be called in a UI thread.
	 */
	public void hide()
	{
		removeFromParentView();
	}

	public boolean isAnimationRunning()
	{
		return isInAnimationRunning() || isOutAnimationRunning();
	}

	public boolean isInAnimationRunning()
	{
		return _animIn.hasStarted() && !_animIn.hasEnded();
	}

	public boolean isOutAnimationRunning()
	{
		return _animOut.hasStarted() && !_animOut.hasEnded();
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		if (animation.equals(_animOut))
		{
			if (_view.getParent() != null)
			{
				((View) _view.getParent()).post(new Runnable()
				{

					@Override
					public void run()
					{
						// The parent is read again because it may have changed before the posted
						// task runs.
						if (((ViewGroup) _view.getParent()) != null)
						{
							((ViewGroup) _view.getParent()).removeView(_view);
						}
						_displayState = DisplayStateType.REMOVED;
						performFinishedDisappear();
					}
				});
			}
			else
			{
				_displayState = DisplayStateType.REMOVED;
				performFinishedDisappear();
			}
		}
		else if (animation.equals(_animIn))
		{
			_displayState = DisplayStateType.ADDED;
			performFinishedAppear();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	/*
	 * (non javadoc)
	 * @see android.view.View#onAttachedToWindow()
	 */
	protected void onAttachedToWindow()
	{
		// Every attach restarts the fade-in, whatever the current state.
		_displayState = DisplayStateType.ADDING;

		_view.startAnimation(_animIn);
	}

	/*
	 * (non javadoc)
	 * @see android.view.View#onDetachedFromWindow()
	 */
	protected void onDetachedFromWindow()
	{
		// Detaching marks REMOVED without notifying the listener.
		_displayState = DisplayStateType.REMOVED;
	}

	public void performFinishedAppear()
	{
		if (_onAnimationEndListener != null)
		{
			_onAnimationEndListener.onFinishedAppear(_view);
		}
	}

	public void performFinishedDisappear()
	{
		if (_onAnimationEndListener != null)
		{
			_onAnimationEndListener.onFinishedDisappear(_view);
		}
	}

	/**
	 * Use to remove the viewContainer of his parent with the removing animation.
	 * This function must be called in a UI thread.
	 */
	public void removeFromParentView()
	{
		if (_displayState == DisplayStateType.ADDED)
		{
			_displayState = DisplayStateType.REMOVING;
			_view.startAnimation(_animOut);
		}
	}

	public void setDisplayStateType(DisplayStateType display)
	{
		_displayState = display;
	}

	public void setOnAnimationEnd(OnAnimationEndListener listener)
	{
		_onAnimationEndListener = listener;
	}

	/**
	 * Use to display the viewContainer if she doesn't have parent or remove it from its parent with the remove animation,
	 * depending of his current display state.
	 * This function must be called in a UI thread.
	 */
	public void toggleVisibility(ViewGroup viewGroup)
	{
		// Does nothing while a fade is in progress (ADDING or REMOVING).
		if (_displayState == DisplayStateType.ADDED)
		{
			removeFromParentView();
		}
		else if (_displayState == DisplayStateType.REMOVED)
		{
			display(viewGroup);
		}
	}

}
