package com.ralvavan.dp.reader.model.locations;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This is the parent class (= "abstract") of all the location. For example, if you want to navigate to a specific page, you can use a
 * PagePositionLocation.
 */
public class ReaderLocation implements Serializable
{
	/**
	 * The <code>serialVersionUID</code>
	 */
	private static final long serialVersionUID = 1L;

	public static final String ENCODE_PREFIX = "readerLocation://";
	public static final String ENCODE_DIV = "/";

	/**
	 * These codes are written into encoded strings, so changing a value breaks strings that were
	 * already encoded.
	 */
	public static final int LOCATION_TYPE_OLD_READER = -2;
	public static final int LOCATION_TYPE_PAGE_POSITION_NO_SECTION = -1;
	public static final int LOCATION_TYPE_PAGE_POSITION = 0;
	public static final int LOCATION_TYPE_ANCHOR = 1;
	public static final int LOCATION_TYPE_SCENE = 2;
	public static final int LOCATION_TYPE_ELEMENT = 3;
	public static final int LOCATION_TYPE_ARTICLE = 4;

	private int _locationType;
	private String _readerId;

	protected ReaderLocation(int p_locationType)
	{
		this(p_locationType, null);
	}

	protected ReaderLocation(int p_locationType, String readerId)
	{
		_locationType = p_locationType;
		_readerId = readerId;
	}

	/**
	 * Used to create the appropriate Location class from an integer.
	 * 
	 * @param p_locationType
	 * @return the matching location for {@link ReaderLocation#LOCATION_TYPE_ANCHOR} {@link ReaderLocation#LOCATION_TYPE_ARTICLE}
	 *         {@link ReaderLocation#LOCATION_TYPE_ELEMENT} {@link ReaderLocation#LOCATION_TYPE_SCENE} {@link ReaderLocation#LOCATION_TYPE_PAGE_POSITION},
	 *         a plain ReaderLocation for any other type
	 */
	public static ReaderLocation createReaderLocationFromInteger(int p_locationType)
	{
		ReaderLocation readerLocation = null;
		// Every case uses a no-argument constructor, so the reader id is null. An unknown code
		// gives a plain ReaderLocation, whose setLocation ignores its input.
		switch (p_locationType)
		{
			case LOCATION_TYPE_PAGE_POSITION:
				readerLocation = new PagePositionLocation();
				break;
			case LOCATION_TYPE_PAGE_POSITION_NO_SECTION:
				readerLocation = new InternalPagePositionLocation();
				break;
			case LOCATION_TYPE_ANCHOR:
				readerLocation = new AnchorLocation();
				break;
			case LOCATION_TYPE_SCENE:
				readerLocation = new SceneLocation();
				break;
			case LOCATION_TYPE_ELEMENT:
				readerLocation = new ElementLocation();
				break;
			case LOCATION_TYPE_ARTICLE:
				readerLocation = new ArticleLocation();
				break;
			case LOCATION_TYPE_OLD_READER:
				readerLocation = new OldReaderLocation();
				break;
			default:
				readerLocation = new ReaderLocation(p_locationType);
				break;
		}
		return readerLocation;
	}

	/**
	 * Parses the location type as an integer, falling back to {@link #createReaderLocationFromString(String)}.
	 * @param p_locationType
	 * @return the matching location, or null for an unknown type name
	 */
	public static ReaderLocation createReaderLocationFromInteger(String p_locationType)
	{
		int locationType;

		// A non-numeric type such as "ANCHOR" is matched by name instead. A null type also ends up
		// there.
		try
		{
			locationType = Integer.parseInt(p_locationType);
		}
		catch (NumberFormatException e)
		{
			return createReaderLocationFromString(p_locationType);
		}

		return createReaderLocationFromInteger(locationType);
	}

	/**
	 * Creates the Location class matching a type name (case-insensitive).
	 * 
	 * @param p_locationType
	 * @return the matching location, or null for an unknown type name
	 */
	public static ReaderLocation createReaderLocationFromString(String p_locationType)
	{
		ReaderLocation readerLocation = null;
		// A null name throws NullPointerException here. -1 and -2 have no name, so they can only
		// be reached by their number.
		p_locationType = p_locationType.toUpperCase();
		switch (p_locationType)
		{
			// "NONE" and "POSITION" both give a PagePositionLocation; an unknown name returns
			// null.
			case "NONE":
				readerLocation = new PagePositionLocation();
				break;
			case "POSITION":
				readerLocation = new PagePositionLocation();
				break;
			case "ANCHOR":
				readerLocation = new AnchorLocation();
				break;
			case "SCENE":
				readerLocation = new SceneLocation();
				break;
			case "ELEMENT":
				readerLocation = new ElementLocation();
				break;
			case "ARTICLE":
				readerLocation = new ArticleLocation();
				break;
		}

		return readerLocation;
	}

	public static ReaderLocation decode(String p_str)
	{
		if (TextUtils.isEmpty(p_str) || !p_str.startsWith(ENCODE_PREFIX))
		{
			return null;
		}

		int firstDivPos = p_str.indexOf(ENCODE_DIV, ENCODE_PREFIX.length());
		if (firstDivPos <= 0)
		{
			return null;
		}

		ReaderLocation readerLocation = createReaderLocationFromInteger(p_str.substring(ENCODE_PREFIX.length(), firstDivPos));
		if (readerLocation != null)
		{
			readerLocation.setLocation(p_str.substring(firstDivPos + 1));
		}

		return readerLocation;
	}

	public String encode()
	{
		return ENCODE_PREFIX + _locationType + ENCODE_DIV + getLocation();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Only exactly the same class can be equal, so two subclasses with the same type and
		// location are still different.
		if (getClass() != obj.getClass())
			return false;
		ReaderLocation other = (ReaderLocation) obj;
		if (_locationType != other._locationType)
			return false;
		if (getLocation() == null)
		{
			if (other.getLocation() != null)
				return false;
		}
		else if (!getLocation().equals(other.getLocation()))
			return false;
		if (_readerId == null)
		{
			if (other._readerId != null)
				return false;
		}
		else if (!_readerId.equals(other._readerId))
			return false;

		return true;
	}

	/**
	 * @return the location
	 */
	public String getLocation()
	{
		// The base type has no location; this keeps encode and equals working.
		return "";
	}

	public int getLocationType()
	{
		return _locationType;
	}

	public String getReaderId()
	{
		return _readerId;
	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as equals: type, location and reader id.
		return Arrays.hashCode(new Object[]{_locationType, getLocation(), _readerId});
	}

	/**
	 * @param p_name the location to set
	 */
	public void setLocation(String p_name)
	{
		// The base type holds no location.
	}

	public void setReaderId(String readerId)
	{
		_readerId = readerId;
	}
}
