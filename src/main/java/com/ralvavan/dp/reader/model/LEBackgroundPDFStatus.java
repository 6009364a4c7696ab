package com.ralvavan.dp.reader.model;

import com.ralvavan.utils.SafeHandler;

/**
 * The background PDF status
 */
public class LEBackgroundPDFStatus extends LayoutElementStatus {
	/** Serial ID */
	private static final long serialVersionUID = 1L;
	
	private Status.LoadState _previewState = Status.LoadState.None;

	/**
	 * Constructs an status update for the specified layoutElementDescription
	 * 
	 * @param layoutElementDescription
	 *            the object description associated with the status
	 */
	public LEBackgroundPDFStatus(LayoutElementDescription layoutElementDescription) {
		super(layoutElementDescription);
	}

	/**
	 * Gets the LoadState of the preview image.
	 * 
	 * @return LoadState of the preview image
	 */
	public Status.LoadState getPreviewState() {
		return _previewState;
	}

	/**
	 * Sets the LoadState of the preview image.
	 * 
	 * @param state
	 *            LoadState of the preview image
	 */
	public void setPreviewState(Status.LoadState state) {
		// The field changes right away, but a change event is only scheduled when the value
		// actually differs.
		final Status.LoadState oldValue = _previewState;
		_previewState = state;

		if (oldValue != state) {
			// The notification goes through SafeHandler as a Runnable instead of firing inline.
			SafeHandler.getInstance().post(new Runnable() {

				@Override
				public void run() {
					// The new value is read from the field when the Runnable runs, so a newer
					// change made before then is what listeners receive.
					_changeSupport.firePropertyChange(Properties.PREVIEW_STATE.toString(), oldValue, _previewState);
				}
			});
		}
	}

	/**
	 * Enum of the Properties of the LEBackgroundPDFStatus bean
	 */
	public enum Properties {
		/**
		 * Listeners match events on these strings, for example "preview", rather than on the enum
		 * names.
		 */
		STATE("state"), MEMORY("memory"), PREVIEW_STATE("preview");

		private final String _text;

		private Properties(String text) {
			_text = text;
		}

		@Override
		public String toString() {
			return _text;
		}
	}
}
