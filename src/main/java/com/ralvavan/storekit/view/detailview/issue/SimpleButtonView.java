/*
 * Button-like frame that wraps a child text view, shows a check mark as its left compound drawable
 * when checked, and tints its background. The text view and background are looked up in
 * onFinishInflate, so checkButton, isChecked, getTextView and setEnabled rely on inflation having
 * finished. A color filter set before that is kept and applied once the background is known.
 */
package com.ralvavan.storekit.view.detailview.issue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;

public class SimpleButtonView extends FrameLayout {

	private TextView _textView;
	private Drawable _backgroundDrawable;
	private OnClickListener _onClickListener;
	private ColorFilter _colorFilter;

	public SimpleButtonView(Context context) {
		super(context);
	}

	public SimpleButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SimpleButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Checked adds the done icon at its intrinsic size, with 10 dp of gap to the text and 10
	 * pixels of right padding; unchecked removes all compound drawables and padding.
	 */
	public void checkButton(boolean checked) {

        if (checked) {
            _textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_done_white_24dp), null, null, null);
            _textView.setCompoundDrawablePadding(Pixels.convertDipsToPixels(10));
            _textView.setPadding(0, 0, 10, 0);
        } else {
            _textView.setCompoundDrawables(null, null, null, null);
            _textView.setPadding(0, 0, 0, 0);
        }
	}

	public OnClickListener getOnClickListener() {
		return _onClickListener;
	}

	public TextView getTextView() {
		return _textView;
	}

	/**
	 * Checked state is read from the view itself: true only while a left compound drawable is
	 * present.
	 */
	public boolean isChecked(){
		return _textView.getCompoundDrawables()[0] != null;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		_textView = (TextView) findViewById(R.id.sk_issue_textview);

		_backgroundDrawable = getBackground();
		if (_colorFilter != null && _backgroundDrawable != null) {
			_backgroundDrawable.setColorFilter(_colorFilter);
		}
	}

	public void setColorFilter(int color) {
		// SRC_ATOP tints only the drawable's opaque pixels with the given color.
		_colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		if (_backgroundDrawable != null) {
			_backgroundDrawable.setColorFilter(_colorFilter);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		_textView.setEnabled(enabled);

		if(_backgroundDrawable != null){
			// Re-enabling restores the stored tint or clears the gray one; disabling overrides it
			// with light gray but keeps the stored filter for later.
			if (enabled) {
				if (_colorFilter != null) {
					_backgroundDrawable.setColorFilter(_colorFilter);
				} else {
					_backgroundDrawable.clearColorFilter();
				}
			} else {
				_backgroundDrawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
			}
			
		}
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		super.setOnClickListener(listener);
		_onClickListener = listener;
	}
}
