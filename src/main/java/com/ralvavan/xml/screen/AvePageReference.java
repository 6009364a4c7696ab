/*
 * Flat record of one page's file, thumbnail, name, size, position, background colour and two flags
 * kept as strings. AveComic stores these keyed by the value of getPageID at the time each is
 * added.
 */
package com.ralvavan.xml.screen;

public class AvePageReference {
	private String _pageID;
	private String _backgroundColor;
	/**
	 * Censored and double are stored as raw strings, not parsed, so callers compare the text
	 * themselves.
	 */
	private String _censored;
	private String _double;
	private String _fileName;
	private float _height;
	private String _name;
	private int _position;
	private String _thumbnail;
	private float _width;

	public AvePageReference() {
	}

	public String getBackgroundColor() {
		return _backgroundColor;
	}

	public String getCensored() {
		return _censored;
	}

	public String getDouble() {
		return _double;
	}

	public String getFileName() {
		return _fileName;
	}

	public float getHeight() {
		return _height;
	}

	public String getName() {
		return _name;
	}

	public String getPageID() {
		return _pageID;
	}

	public int getPosition() {
		return _position;
	}

	public String getThumbnail() {
		return _thumbnail;
	}

	public float getWidth() {
		return _width;
	}

	public void setBackgroundColor(String s) {
		_backgroundColor = s;
	}

	public void setCensored(String s) {
		_censored = s;
	}

	public void setDouble(String s) {
		_double = s;
	}

	public void setFileName(String s) {
		_fileName = s;
	}

	public void setHeight(float value) {
		_height = value;
	}

	public void setName(String s) {
		_name = s;
	}

	/**
	 * Changing the ID after the reference is in an AveComic does not move its map entry.
	 */
	public void setPageID(String aval) {
		_pageID = aval;
	}

	public void setPosition(int value) {
		_position = value;
	}

	public void setThumbnail(String s) {
		_thumbnail = s;
	}

	public void setWidth(float value) {
		_width = value;
	}
}
