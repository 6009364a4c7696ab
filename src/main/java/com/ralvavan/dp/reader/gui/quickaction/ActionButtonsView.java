/*
 * A LinearLayout holding create-note, show-notes and bookmark-toggle buttons that fades itself in
 * and out and forwards clicks to registered InteractionListeners. Child views are looked up in
 * onFinishInflate, so methods that touch the buttons depend on inflation having finished.
 * Visibility works on two layers: enable and disable switch between VISIBLE and GONE, while show
 * and hide animate alpha. show fades in to _maxAlpha, which setNumberOfNotes and isBookmarked
 * recompute, and then fades back to 0.
 */
package com.ralvavan.dp.reader.gui.quickaction;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.utils.ButtonUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class ActionButtonsView extends LinearLayout implements
		IActionButtonsView {

	protected ImageView _createNoteButton;
	protected ImageView _notesButton;
	protected CheckBox _bookmarkToggleButton;
	protected TextView _notesCounter;
	protected View _notesCounterContainer;

	protected UserInterfaceService.Theme _readerTheme;
	/**
	 * Copy-on-write lets a listener add or remove listeners while a perform loop iterates, without
	 * a ConcurrentModificationException.
	 */
	protected CopyOnWriteArrayList<InteractionListener> _listeners;
	/**
	 * Target alpha for show(); the click handlers raise it to 1 for a single call and then put it
	 * back.
	 */
	public float _maxAlpha = 1.0f;
	protected int _numberOfNotes;

	/**
	 * Create a new instance of ActionButtonsView.
	 *
	 * @param context
	 *            current {@link Context}.
	 * @param attrs
	 *            the attributes of the ActionButtonsView
	 */
	public ActionButtonsView(Context context, AttributeSet attrs) {

		super(context, attrs);
		_listeners = new CopyOnWriteArrayList<InteractionListener>();
	}

	public ActionButtonsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        _listeners = new CopyOnWriteArrayList<InteractionListener>();
	}

	public ActionButtonsView(Context context) {
		super(context);
        _listeners = new CopyOnWriteArrayList<InteractionListener>();
	}

	@Override
	public void addInteractionListener(InteractionListener listener) {

		// Null and duplicate listeners are ignored, so each registered listener receives each
		// event once.
		if (listener != null && !_listeners.contains(listener)) {
			_listeners.add(listener);
		}
	}

	@Override
	public void applyReaderTheme(UserInterfaceService.Theme readerTheme) {

		Drawable toggledBookmarkDrawabled = AQViewUtils.getDrawable(getContext(), R.drawable.afdpreader_toggle_button_bookmark);

		_readerTheme = readerTheme;
		// SRC_ATOP paints the color only where the drawable already has pixels, keeping its shape
		// and transparency.
		PorterDuffColorFilter filterButtonBack = new PorterDuffColorFilter(
				_readerTheme.getUIBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
		PorterDuffColorFilter filterButtonIcon = new PorterDuffColorFilter(
				_readerTheme.getTextPrimaryColor(), PorterDuff.Mode.SRC_ATOP);

		// Tinting happens only after the child views have been found.
		if (_createNoteButton != null) {
			_createNoteButton.getBackground().setColorFilter(filterButtonBack);
			_notesButton.getBackground().setColorFilter(filterButtonBack);
			_bookmarkToggleButton.getBackground().setColorFilter(filterButtonBack);

			_notesCounter.setTextColor(_readerTheme.getTextPrimaryColor());

			_createNoteButton.setColorFilter(filterButtonIcon);
			_notesButton.setColorFilter(filterButtonIcon);

			toggledBookmarkDrawabled.setColorFilter(filterButtonIcon);

			_bookmarkToggleButton.setButtonDrawable(toggledBookmarkDrawabled);
		}

		// The darker primary color is passed to the touch listener together with the normal
		// background filter.
		PorterDuffColorFilter filterButtonBackFocused = new PorterDuffColorFilter(
				_readerTheme.getDarkPrimaryColor(), PorterDuff.Mode.SRC_ATOP);

		_notesButton.setOnTouchListener(ButtonUtils.getFilterTouchListener(filterButtonBack,filterButtonBackFocused));
		_createNoteButton.setOnTouchListener(ButtonUtils.getFilterTouchListener(filterButtonBack,filterButtonBackFocused));
		_bookmarkToggleButton.setOnTouchListener(ButtonUtils.getFilterTouchListener(filterButtonBack,filterButtonBackFocused));
	}

	@Override
	public void disable() {

		// GONE also removes the buttons from layout, whereas hide() only fades the alpha.
		setVisibility(GONE);
	}

	@Override
	public void enable() {

		setVisibility(VISIBLE);
	}

	@Override
	public void hide() {

		// Fades out over 400 ms without cancelling a running show() animation first.
		animate().alpha(0).setDuration(400);
	}

	@Override
	public void isBookmarked(boolean isBookmarked) {

		_bookmarkToggleButton.setChecked(isBookmarked);
		computeMaxAlpha();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		performOnConfigurationChanged();
	}

	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();

		// Get the notes button...
		_createNoteButton = (ImageView) findViewById(R.id.button_create_note);
		_notesButton = (ImageView) findViewById(R.id.button_show_notes);
		_notesCounterContainer = findViewById(R.id.button_show_notes_container);
		_bookmarkToggleButton = (CheckBox) findViewById(R.id.button_bookmark);
		_bookmarkToggleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // show() reads _maxAlpha as soon as it is called, so setting it to 1 and restoring
                // it right away makes a click show full opacity while later shows use the computed
                // value.
                float oldAlpha = _maxAlpha;
                _maxAlpha = 1.f;
				show();
				_maxAlpha = oldAlpha;
				performToggleBookmark();
			}
		});
		_notesCounter = (TextView) findViewById(R.id.notes_counter);

		_notesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                float oldAlpha = _maxAlpha;
                _maxAlpha = 1.f;
				show();
				_maxAlpha = oldAlpha;
				performShowNotes();
			}
		});
		_createNoteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                float oldAlpha = _maxAlpha;
                _maxAlpha = 1.f;
				show();
				_maxAlpha = oldAlpha;
				performCreateNote();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch on the layout brings it back; the touch is still handled normally by the
		// superclass.
		show();
		return super.onTouchEvent(event);
	}

	/**
	 * Call the interaction listeners when the user click on create note button.
	 */
	void performCreateNote() {

		for (InteractionListener listener : _listeners) {
			listener.onCreateNote();
		}
	}

	/**
	 * Call the interaction listeners when {@link Configuration} changes.
	 */
	void performOnConfigurationChanged() {
		for (InteractionListener listener : _listeners) {
			listener.onConfigurationChanged();
		}
	}

	/**
	 * Call the interaction listeners when user click on the open notes button.
	 */
	void performShowNotes() {

		for (InteractionListener listener : _listeners) {
			listener.onShowNotes();
		}
	}

	/**
	 * Call the interaction listener when user click on the toggle bookmark
	 * button.
	 */
	void performToggleBookmark() {
		for (InteractionListener listener : _listeners) {
			listener.onToggleBookmark();
		}
	}

	@Override
	public void removeInteractionListener(InteractionListener listener) {

		if (listener != null) {
			_listeners.remove(listener);
		}
	}

	@Override
	public void setNumberOfNotes(int numberOfNotes) {

		_numberOfNotes = numberOfNotes;

		// Zero hides the counter container; for example, 3 shows the text "3".
		if (numberOfNotes == 0) {
			_notesCounterContainer.setVisibility(GONE);
		} else {
			_notesCounterContainer.setVisibility(VISIBLE);
			_notesCounter.setText(Integer.toString(numberOfNotes));
		}
		computeMaxAlpha();
	}

	@Override
	public void show() {

		// Cancelling first stops a running fade, including a pending fade-out, so each touch
		// restarts the full cycle.
		animate().cancel();
		animate().alpha(_maxAlpha).setStartDelay(0)
				.setDuration(800)
				.setListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
						// Nothing to do here
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
						// Nothing to do here
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// After the fade-in ends, waits 1500 ms and then fades to 0 over 1000 ms.
						// Clearing the listener stops the end of this fade-out from starting
						// another one.
						animate().alpha(0).setStartDelay(1500)
								.setDuration(1000);
						animate().setListener(null);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						// Nothing to do here
					}
				});

	}

	/**
	 * For example, 0 notes with the toggle unchecked gives 0.5, while 2 notes or a checked toggle
	 * gives 1.
	 */
	private void computeMaxAlpha() {

		_maxAlpha = 1.f;
		if (_numberOfNotes == 0 && !_bookmarkToggleButton.isChecked()) {
			_maxAlpha = 0.5f;
		}
	}
}
