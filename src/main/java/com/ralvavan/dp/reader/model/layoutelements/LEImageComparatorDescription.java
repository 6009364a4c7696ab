package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LEImageComparatorDescription extends LayoutElementDescription
{

	/**
	 * @see Serializable
	 */
	private static final long serialVersionUID = -6092942476888014845L;
	private List<Image> _beforeImages;
	private List<Image> _afterImages;
	private String _beforeCaption;
	private String _afterCaption;
	private boolean _isCaptionShown;
	private boolean _isFullScreenable;
	
	/**
	 * Captions start as empty strings and image lists start empty. The lists are never reassigned,
	 * so they are never null. A caption is null only if a setter stores null.
	 */
	public LEImageComparatorDescription()
	{
		super();
		
		_isFullScreenable = false;
		_isCaptionShown = false;
		_beforeCaption = "";
		_afterCaption = "";
		_beforeImages = new ArrayList<Image>();
		_afterImages = new ArrayList<Image>();
	}
	
	/**
	 * Appends without any checks, so null or duplicate images are kept.
	 */
	public void addAfterImage(Image afterImage)
	{
		if (_afterImages != null)
			_afterImages.add(afterImage);
	}
	
	public void addBeforeImage(Image beforeImage)
	{
		if (_beforeImages != null)
			_beforeImages.add(beforeImage);
	}
	
	/**
	 * Get the after caption
	 * @return  Get the after caption
	 */
	public String getAfterCaption()
	{
		return _afterCaption;
	}
	/**
	 * Get the after images
	 * @return  Get the after images
	 */
	public List<Image> getAfterImages()
	{
		return _afterImages;
	}
	/**
	 * Get the before caption
	 * @return Get the before caption
	 */
	public String getBeforeCaption()
	{
		return _beforeCaption;
	}
	/**
	 * Get the before images
	 * @return Get the before images
	 */
	public List<Image> getBeforeImages()
	{
		return _beforeImages;
	}
	/**
	 * Get the state of displaying the caption
	 * @return true if displaying caption, false otherwise
	 */
	public boolean isCaptionShown()
	{
		return _isCaptionShown;
	}
	/**
	 * Get the state if the layout element is full screenable
	 * @return true if the state is full screenable, false otherwise
	 */
	public boolean isFullScreenable()
	{
		return _isFullScreenable;
	}
	/**
	 * Set the after caption
	 * @param afterCaption the after caption
	 */
	public void setAfterCaption(String afterCaption)
	{
		this._afterCaption = afterCaption;
	}
	/**
	 * Set the after images
	 * @param afterImages the after images
	 */
	public void setAfterImages(List<Image> afterImages)
	{
		// Replaces the contents in place, so a list obtained earlier from getAfterImages sees the
		// new images. Passing that same list leaves it empty, because clear runs before addAll. A
		// null argument throws NullPointerException after the list has already been cleared.
		_afterImages.clear();
		_afterImages.addAll(afterImages);
	}
	/**
	 * Set the before caption
	 * @param beforeCaption Set the before caption
	 */
	public void setBeforeCaption(String beforeCaption)
	{
		this._beforeCaption = beforeCaption;
	}
	/**
	 * Set the before images
	 * @param beforeImages the before images
	 */
	public void setBeforeImages(List<Image> beforeImages)
	{
		// Works the same way as setAfterImages, including the same-list and null cases.
		this._beforeImages.clear();
		_beforeImages.addAll(beforeImages);
	}
	/**
	 * Set the state of displaying the caption
	 * @param isCaptionShown true if displaying the caption, false otherwise
	 */
	public void setCaptionShown(boolean isCaptionShown)
	{
		this._isCaptionShown = isCaptionShown;
	}
	/**
	 * Set if is full screenable or not
	 * @param isFullScreenable true if full screenable, false otherwise
	 */
	public void setFullScreenable(boolean isFullScreenable)
	{
		this._isFullScreenable = isFullScreenable;
	}
	
	/**
	 * This is an inner (non-static) class, so each Image keeps a reference to its enclosing
	 * description. Serializing an Image therefore also writes that description.
	 */
	public class Image implements Serializable
	{
		/**
		 * @see Serializable
		 */
		private static final long serialVersionUID = -8283846302104170693L;
		FileSource _image;
		FileSource _thumbnail;
		
		/**
		 * Get the image source
		 * @return image source
		 */
		public FileSource getImage()
		{
			return _image;
		}
		/**
		 * Get the thumbnail source
		 * @return thumbnail source
		 */
		public FileSource getThumbnail()
		{
			return _thumbnail;
		}
		/**
		 * Set the image source
		 * @param image set the image source
		 */
		public void setImage(FileSource image)
		{
			this._image = image;
		}
		/**
		 * Set the thumbnail image source
		 * @param thumbnail set the thumbnail image source
		 */
		public void setThumbnail(FileSource thumbnail)
		{
			this._thumbnail = thumbnail;
		}
	}
}
