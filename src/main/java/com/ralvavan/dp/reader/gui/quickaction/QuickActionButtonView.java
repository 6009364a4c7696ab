/*
 * A toggle button for quick actions that tells its registered listeners on each click and fades
 * itself in and out on request. The checked state sets how opaque it becomes when shown: fully
 * opaque when checked, half opaque when unchecked. show() fades it in and then schedules a
 * fade-out, and hide() fades it out at once.
 */
package com.ralvavan.dp.reader.gui.quickaction;

import android.animation.Animator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

import java.util.concurrent.CopyOnWriteArrayList;

public class QuickActionButtonView extends ToggleButton implements IActionButtonView {

	/**
	 * Target alpha for show(). It is 1.0 when checked and 0.5 when unchecked, and it is recomputed
	 * on each click and each call to checked().
	 */
	public float _maxAlpha;

	/**
	 * A copy-on-write list, so a listener can be added while performToggle is iterating without a
	 * ConcurrentModificationException.
	 */
	public CopyOnWriteArrayList<InteractionListener> _interactionListeners;

	public QuickActionButtonView(Context context) {
		super(context);
		
		_maxAlpha = 1.0f;

		_interactionListeners = new CopyOnWriteArrayList<IActionButtonView.InteractionListener>();

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// CompoundButton toggles its checked state before it calls the click listener, so
				// this reads the new state. Example: an unchecked button that is clicked becomes
				// checked and gets an alpha of 1.0.
				computeMaxAlpha();
				performToggle(); 

			}
		});


	}

	private void computeMaxAlpha() {
		_maxAlpha = 1.0f;
		if (!isChecked()) {
			_maxAlpha = 0.5f;
		}
	}

	@Override
	public void addInteractionListener(InteractionListener interactionListener) {

		if (interactionListener != null) {
			_interactionListeners.add(interactionListener);
		}

	}

	@Override
	public void checked(boolean checked) {
		setChecked(checked);
		computeMaxAlpha();
	}

	@Override
	public void disable() {
		// GONE removes the button from layout as well as hiding it; enable() restores it with
		// VISIBLE.
		setVisibility(GONE);
	}

	@Override
	public void enable() {
		setVisibility(VISIBLE);
	}

	@Override
	public void hide() {
		// This reuses the view's shared animator, so any start delay left on it still applies.
		animate().alpha(0f).setDuration(400);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	protected void performToggle() {

		for (InteractionListener interactionListener : _interactionListeners) {
			interactionListener.onToggle();
		}

	}

	@Override
	public void show() {
		// Cancelling first stops a pending fade-out from an earlier show(). The start delay is
		// reset to 0 because the fade-out below leaves 1500 ms on the same animator.
		animate().cancel();
		animate().alpha(_maxAlpha).setStartDelay(0).setDuration(800)
				.setListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// After the fade-in, the button stays visible for 1.5 s and then fades out
						// over 1 s. The listener is cleared so this fade-out does not trigger
						// itself when it ends.
						animate().alpha(0f).setStartDelay(1500)
								.setDuration(1000);
						animate().setListener(null);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}
				});
	}

}
