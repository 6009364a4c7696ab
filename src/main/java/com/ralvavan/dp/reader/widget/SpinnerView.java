package com.ralvavan.dp.reader.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Spinner view with event onItemSelected on each click.
 */
public class SpinnerView extends Spinner {

    /**
     * Spinner whose listener fires on every setSelection call, including re-selecting the current
     * position.
     */
    private OnEachItemSelectedListener _onEachItemSelectedListener;

    public interface OnEachItemSelectedListener {

        void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id);
    }

    public SpinnerView(final Context context) {
        super(context);
    }

    public void performItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Without a listener, selection proceeds silently.
        if (_onEachItemSelectedListener != null) {
            _onEachItemSelectedListener.onItemSelected(parent, view, position, id);
        }
    }

    /**
     * Sets the listener that receives a notification when an item is selected.
     * 
     * @param listener
     *            The listener to notify
     */
    public void setOnEachItemSelectedListener(final OnEachItemSelectedListener listener) {
        this._onEachItemSelectedListener = listener;
    }

    @Override
    public void setSelection(final int position) {
        super.setSelection(position);
        // An adapter must be set before setSelection, or getAdapter() throws. getSelectedView()
        // can be null before layout.
        performItemSelected(this, getSelectedView(), position, getAdapter().getItemId(position));
    }

}
