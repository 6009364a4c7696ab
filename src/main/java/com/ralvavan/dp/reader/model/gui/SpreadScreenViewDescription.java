/*
 * Holds the look of a spread screen as mutable settings: a background drawable, three item colors,
 * an item shadow flag and a menu bar description. Background and menu bar start null, the colors
 * start as white, white and light gray, and shadow starts on.
 */
package com.ralvavan.dp.reader.model.gui;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class SpreadScreenViewDescription {

	/**
	 * Three setters write this one field, so whichever ran last decides the background.
	 */
	private Drawable _background;

	private int _itemStrokeColor = Color.WHITE;

	private int _itemTextColor = Color.WHITE;

	private int _itemTextStrokeColor = Color.LTGRAY;

	private MenuBarDescription _menuBar;

	private boolean _itemShadow = true;

	public Drawable getBackground() {
		return _background;
	}

	public int getItemStrokeColor() {
		return _itemStrokeColor;
	}

	public int getItemTextColor() {
		return _itemTextColor;
	}

	public int getItemTextStrokeColor() {
		return _itemTextStrokeColor;
	}

	public MenuBarDescription getMenuBar() {
		return _menuBar;
	}

	public boolean isItemShadow() {
		return _itemShadow;
	}

	public void setBackground(Drawable background) {
		_background = background;
	}

	public void setBackgroundColor(int color) {
		// Replaces any earlier background, including an image, with a plain color fill.
		_background = new ColorDrawable(color);
	}

	public void setBackgroundImage(Resources resources, String uri) {
		// Uses uri as a file path, which BitmapDrawable decodes right away in this call.
		_background = new BitmapDrawable(resources, uri);
	}

	public void setItemShadow(boolean itemShadow) {
		_itemShadow = itemShadow;
	}

	public void setItemStrokeColor(int itemStrokeColor) {
		_itemStrokeColor = itemStrokeColor;
	}

	public void setItemTextColor(int itemTextColor) {
		_itemTextColor = itemTextColor;
	}

	public void setItemTextStrokeColor(int itemTextStrokeColor) {
		_itemTextStrokeColor = itemTextStrokeColor;
	}

	public void setMenuBar(MenuBarDescription menuBar) {
		_menuBar = menuBar;
	}

}
