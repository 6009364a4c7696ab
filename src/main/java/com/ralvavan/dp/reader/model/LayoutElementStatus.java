/*
 * Tracks an element's load state and memory size and announces each change to property listeners,
 * with the owning LayoutElementDescription as the event source. Setters store the value at once
 * but fire the event later, through a runnable posted to SafeHandler.
 */
package com.ralvavan.dp.reader.model;

import com.ralvavan.utils.SafeHandler;

import java.beans.PropertyChangeSupport;

public class LayoutElementStatus extends Status implements Cloneable {
	private static final long serialVersionUID = 1l;

	public static enum Properties {
		/**
		 * toString gives the property names "state" and "memory" that listeners filter on.
		 */
		STATE("state"), MEMORY("memory");

		private final String _text;

		private Properties(String text) {
			_text = text;
		}

		@Override
		public String toString() {
			return _text;
		}
	}

	private LayoutElementDescription _layoutElementDesc;
	private LoadState _state;
	private long _memorySize;

	public LayoutElementStatus(LayoutElementDescription layoutElementDesc) {
		super();

		this._changeSupport = new PropertyChangeSupport(layoutElementDesc);

		this._layoutElementDesc = layoutElementDesc;
		this._state = LoadState.None;
		this._memorySize = 0;

	}

	@Override
	protected Object clone() {
		LayoutElementStatus result = null;
		try {
			result = (LayoutElementStatus) super.clone();
			// A clone must get an owner through setLayoutElementDescription before any setter
			// posts an event.
			result._changeSupport = null;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return result;
	}

	public long getMemorySize() {
		return _memorySize;
	}

	public LoadState getState() {
		return _state;
	}

	public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription) {
		_layoutElementDesc = layoutElementDescription;
		this._changeSupport = new PropertyChangeSupport(_layoutElementDesc);
	}

	public void setMemorySize(long memorySize) {
		final long oldValue = _memorySize;

		this._memorySize = memorySize;

		if (oldValue != memorySize) {
			SafeHandler.getInstance().post(new Runnable() {

				@Override
				public void run() {
					_changeSupport.firePropertyChange(Properties.MEMORY.toString(), oldValue, _memorySize);
				}
			});
		}
	}

	public void setState(LoadState state) {
		final LoadState oldState = this._state;

		_state = state;

		if (oldState != state) {
			SafeHandler.getInstance().post(new Runnable() {
				@Override
				public void run() {
					// The new value is read from the field when the runnable runs, so after quick
					// changes from None to A to B, both events report B.
					_changeSupport.firePropertyChange(Properties.STATE.toString(), oldState, _state);
				}
			});
		}
	}
}
