/*
 * Keeps a clear icon in the right compound-drawable slot only while the field holds text,
 * refreshing it on every text change, and treats a touch release over that icon as a request to
 * empty the field.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Text field showing, while it holds text, a clear button at its end that empties it.
 */
public class ClearableEditText extends EditText {

    private final Drawable _clearDrawable;

    public ClearableEditText(Context context) {
        this(context, null);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.editTextStyle);
        // Bounds are set once here, because setCompoundDrawables draws with the bounds a drawable
        // already has.
        _clearDrawable = context.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        _clearDrawable.setBounds(0, 0, _clearDrawable.getIntrinsicWidth(), _clearDrawable.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Covers text set during the super constructor, before the watcher was added.
        updateClearButton();
    }

    private void updateClearButton() {
        Drawable[] drawables = getCompoundDrawables();
        // Only the right slot changes; the left, top and bottom drawables are kept.
        setCompoundDrawables(drawables[0], drawables[1], length() > 0 ? _clearDrawable : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit zone is the icon's width measured in from the right padding: width 400, padding
        // 16, icon 48 gives x of 336 or more.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - _clearDrawable.getIntrinsicWidth()) {
            // Clearing fires the watcher, which removes the icon; returning true consumes the
            // release.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
