package com.ralvavan.xml.zave;

/**
 * Width and height of a page or a device screen.
 */
public class Size {

	public float width;
	public float height;

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
