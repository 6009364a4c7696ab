package com.ralvavan.dp.reader.model.locations;

import android.support.annotation.NonNull;

/**
 * If you want to navigate to a specific article, you can use a article location.
 */
public class ArticleLocation extends ReaderLocation 
{
	private String _articleNumber;

	/**
	 * Leaves the reader id null. ReaderLocation's factory methods create instances this way before
	 * calling setLocation.
	 */
	@Deprecated
	public ArticleLocation()
	{
		super(ReaderLocation.LOCATION_TYPE_ARTICLE);
	}

	@Deprecated
	public ArticleLocation(String p_articleNumber)
	{
		super(ReaderLocation.LOCATION_TYPE_ARTICLE);
		_articleNumber = p_articleNumber;
	}

	public ArticleLocation(@NonNull String readerId, @NonNull String articleNumber)
	{
		super(ReaderLocation.LOCATION_TYPE_ARTICLE, readerId);
		_articleNumber = articleNumber;
	}

	public String getArticleNumber()
	{
		return _articleNumber;
	}

	@Override
	public String getLocation()
	{
		return _articleNumber;
	}

	public void setArticleNumber(String p_articleNumber)
	{
		_articleNumber = p_articleNumber;
	}

	@Override
	public void setLocation(String p_name)
	{
		_articleNumber = p_name;
	}
	
	@Override
	public String toString()
	{
		// getLocation returns the article number, so the same value appears twice in the output.
		return "ArticleLocation [location=" + getLocation() + ", articleNumber=" + _articleNumber + "]";
	}
}
