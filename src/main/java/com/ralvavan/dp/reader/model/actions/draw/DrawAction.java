package com.ralvavan.dp.reader.model.actions.draw;

import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;

/**
 * Describe a draw action.
 */
public class DrawAction {

	/**
	 * Type of action.
	 */
	public enum Type {
		// actions
		CHANGE_COLOR, CHANGE_BRUSH, ERASER, FILL, NEXT, PREVIOUS, SNAPSHOT, RESET, RESET_ALL, CHOOSE_OVERLAY,
	};

	/**
	 * Type of action.
	 */
	private Type _type = null;

	/**
	 * Color of the action.
	 */
	private int _color;

	/**
	 * Brush use to execute the action.
	 */
	private LEDrawDescription.Brush _brush;

	/**
	 * Overlay's index.
	 */
	private int _overlayIndex;

	/**
	 * Title of the action.
	 */
	private String _title = null;

	/**
	 * Message of the action.
	 */
	private String _message = null;

	/**
	 * Get the type of the action.
	 * 
	 * @return Return the type.
	 */
	public Type getType() {
		// Null until setType is called. Nothing ties the other fields to the type, so each keeps
		// whatever was last set whatever the type is.
		return _type;
	}

	/**
	 * Get the color of the action.
	 * 
	 * @return Return the color.
	 */
	public int getColor() {
		// Color and overlay index are 0 when never set, so a zero cannot be told apart from an
		// unset value.
		return _color;
	}

	/**
	 * Get the brush use to execute the action.
	 * 
	 * @return Return the brush.
	 */
	public LEDrawDescription.Brush getBrush() {
		return _brush;
	}

	/**
	 * Get the overlay's index.
	 * 
	 * @return Return the index.
	 */
	public int getOverlayIndex() {
		// Stored as given, with no check that the index names an existing overlay.
		return _overlayIndex;
	}

	/**
	 * Get the title of the action.
	 * 
	 * @return Return the title.
	 */
	public String getTitle() {
		// Title and message start null and stay null unless set.
		return _title;
	}

	/**
	 * Get the message of the action.
	 * 
	 * @return Return the message.
	 */
	public String getMessage() {
		return _message;
	}

	/**
	 * Set the type of the action.
	 * 
	 * @param type The type to set.
	 */
	public void setType(Type type) {
		_type = type;
	}

	/**
	 * Set the color of the action.
	 * 
	 * @param color The color to set.
	 */
	public void setColor(int color) {
		_color = color;
	}

	/**
	 * Set the brush use to execute the action.
	 * 
	 * @param brush The brush to set.
	 */
	public void setBrush(LEDrawDescription.Brush brush) {
		_brush = brush;
	}

	/**
	 * Set the overlay's index.
	 * 
	 * @param index The index to set.
	 */
	public void setOverlayIndex(int index) {
		_overlayIndex = index;
	}

	/**
	 * Set the title of the action.
	 * 
	 * @param title The title to set.
	 */
	public void setTitle(String title) {
		_title = title;
	}

	/**
	 * Set the message of the action.
	 * 
	 * @param message The message to set.
	 */
	public void setMessage(String message) {
		_message = message;
	}

}
