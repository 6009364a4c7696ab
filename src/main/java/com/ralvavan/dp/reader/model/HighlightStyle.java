package com.ralvavan.dp.reader.model;

import android.graphics.Color;

/**
 * Class representing a text highlight
 */
public class HighlightStyle {

	/** Color Highlighter Style */
	private Integer _color = Color.parseColor("#C3C3C3");

	/** The border color */
	private Integer _borderColor = Color.parseColor("#FF0000");

	/** The border thickness */
	private int _thickness = 1;

	/** The alpha value of the highlight */
	private float _alpha = 0.4f;

	/** The padding. */
	private float _padding = 0.0f;

	/**
	 * Gets the border color.
	 * 
	 * @return the borderColor
	 */
	public Integer getBorderColor() {
		return _borderColor;
	}

	/**
	 * Gets the border thickness.
	 * 
	 * @return the thickness
	 */
	public int getThickness() {
		return _thickness;
	}

	/**
	 * Gets the alpha value of the color of the highlight.
	 * 
	 * @return the alpha value of the highlight
	 */
	public float getAlpha() {
		return _alpha;
	}

	/**
	 * Sets the alpha value of the highlight.
	 * 
	 * @param the alpha value of the highlight
	 */
	public void setAlpha(float alpha) {
		// No range check is made; the value is stored as given. The default is 0.4.
		_alpha = alpha;
	}

	/**
	 * Sets the border color
	 * 
	 * @param color
	 */
	public void setBorderColor(Integer color) {
		// Colors are boxed Integers, so null can be stored and is returned unchanged by the
		// getter. The defaults are six-digit strings, which parse to fully opaque colors.
		_borderColor = color;
	}

	/**
	 * Sets the border thickness
	 * 
	 * @param thickness
	 */
	public void setThickness(int thickness) {
		_thickness = thickness;
	}

	/**
	 * Gets the padding
	 * 
	 * @return the padding
	 */
	public float getPadding() {
		return _padding;
	}

	/**
	 * Sets the padding
	 * 
	 * @param padding
	 */
	public void setPadding(float padding) {
		_padding = padding;
	}

	/**
	 * Gets the color
	 * 
	 * @return the color
	 */
	public Integer getColor() {
		return _color;
	}

	/**
	 * Sets the color
	 * 
	 * @param color
	 */
	public void setColor(Integer color) {
		this._color = color;
	}

}
