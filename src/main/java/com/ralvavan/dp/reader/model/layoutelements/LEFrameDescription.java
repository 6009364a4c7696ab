/*
 * Describes a colored frame that can be a single color, a two-color gradient or a complex frame
 * driven by a colors string. getFrameType derives which of these applies from the stored values.
 * Its result matches the FRAME_TYPE constants numerically.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

public class LEFrameDescription extends LayoutElementDescription {

	private static final long serialVersionUID = -138172207639164275L;

	private int _color = 0;

	private int _color1 = 0;

	private int _color2 = 0;

	/**
	 * Defaults to GRADIENT_DIR_LEFT; setGradientDirection accepts any string.
	 */
	private String _gradientDirection = GRADIENT_DIR_LEFT;

	public static final String GRADIENT_DIR_LEFT = "left";
	public static final String GRADIENT_DIR_TOP = "top";

	public static final int FRAME_TYPE_SIMPLE = 0;
	public static final int FRAME_TYPE_GRADIANT = 1;
	public static final int FRAME_TYPE_COMPLEX = 2;

	/**
	 * Package-private; getFrameType only tests it for null and never reads its content.
	 */
	String colors = null;

	public LEFrameDescription() {
	}

	/**
	 * The clone is given the original's _uniqueId explicitly, so both copies report the same id.
	 */
	@Override
	public Object clone() {
		LEFrameDescription lefdCloned = (LEFrameDescription) super.clone();
		lefdCloned._uniqueId = this._uniqueId;
		return lefdCloned;
	}

	public int getColor() {
		return _color;
	}

	public int getColor1() {
		return _color1;
	}

	public int getColor2() {
		return _color2;
	}

	/**
	 * Reading the type can also write _color, copying _color1 into it when only the matching pair
	 * is set. For example, _color=0 with _color1=_color2=0xFF0000FF gives type 0 and sets _color
	 * to 0xFF0000FF. With all three at 0, the result is 2 if a colors string was set, else 0.
	 * _color1 at 0xFFFF0000 and _color2 at 0xFF0000FF give 1, and so does a zero _color1 paired
	 * with a non-zero _color2.
	 */
	public int getFrameType() {
		// a single color, or two equal non-zero gradient colors, make a simple frame
		if (_color != 0 || (_color1 != 0 && _color1 == _color2)) {
			if (_color == 0) {
				_color = _color1;
			}
			return 0;
		} else if (_color1 == 0 && _color2 == 0 || _color1 == _color2) {
			return colors != null ? 2 : 0;
		} else {
			return 1;
		}
	}

	public String getGradientDirection() {
		return _gradientDirection;
	}

	public void setColor(int color) {
		_color = color;
	}

	public void setColor1(int color1) {
		_color1 = color1;
	}

	public void setColor2(int color2) {
		_color2 = color2;
	}

	public void setColors(String colors) {
		this.colors = colors;
	}

	public void setGradientDirection(String direction) {
		_gradientDirection = direction;
	}
}
