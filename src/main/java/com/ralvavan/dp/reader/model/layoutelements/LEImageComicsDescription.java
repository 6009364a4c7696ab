/*
 * Holds the settings of a comics image layout element: a left and a right FileSource, a
 * Constants.Size, separate integer width and height, a spread index, a font scale, and URLs for a
 * font folder, a translation and paneling. Each setter stores its value unchanged, and the
 * matching getter returns it; there is no validation and no link between fields.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

public class LEImageComicsDescription extends LayoutElementDescription
{

	/**
	 * Serialized instances are matched against this id, so changing the fields without changing it
	 * can break reading data saved earlier.
	 */
	private static final long serialVersionUID = -1L;
	/**
	 * Kept apart from _width and _height, so setting one does not update the others.
	 */
	private Constants.Size _size;
	private FileSource _leftFileSource;
	private FileSource _rightFileSource;
	/**
	 * Numeric fields start at 0 and object fields at null until their setters are called.
	 */
	private float _fontScale;
	private String _fontFolderUrl;
	private String _translationUrl;
	private String _panelingUrl;
	private int _height;
	private int _width;
	private int _spreadIndex;

	public String getFontFolderUrl()
	{
		return _fontFolderUrl;
	}

	public float getFontScale()
	{
		return _fontScale;
	}

	public int getHeight()
	{
		return _height;
	}

	public FileSource getLeftFileSource()
	{
		return _leftFileSource;
	}

	public String getPanelingUrl()
	{
		return _panelingUrl;
	}

	public FileSource getRightFileSource()
	{
		return _rightFileSource;
	}

	public Constants.Size getSize()
	{
		return _size;
	}

	public int getSpreadIndex()
	{
		return _spreadIndex;
	}

	public String getTranslationUrl()
	{
		return _translationUrl;
	}

	public int getWidth()
	{
		return _width;
	}

	public void setFontFolderUrl(String fontFolderUrl)
	{
		this._fontFolderUrl = fontFolderUrl;
	}

	public void setFontScale(float fontScale)
	{
		this._fontScale = fontScale;
	}

	public void setHeight(int height)
	{
		this._height = height;
	}

	public void setLeftFileSource(FileSource leftFileSource)
	{
		this._leftFileSource = leftFileSource;
	}

	public void setPanelingUrl(String panelingUrl)
	{
		this._panelingUrl = panelingUrl;
	}

	public void setRightFileSource(FileSource rightFileSource)
	{
		this._rightFileSource = rightFileSource;
	}

	public void setSize(Constants.Size size)
	{
		this._size = size;
	}

	public void setSpreadIndex(int spreadIndex)
	{
		this._spreadIndex = spreadIndex;
	}

	public void setTranslationUrl(String translationUrl)
	{
		this._translationUrl = translationUrl;
	}

	public void setWidth(int width)
	{
		this._width = width;
	}
}
