package com.ralvavan.dp.reader.model.locations;

/**
 * If you want to navigate to a specific page, you can use a location with the following 3 values: _numSection (int)
 * _numSpread (int) _numPage (int)
 * <p/>
 * If you have deeplink with section, use {@link #PagePositionLocation(String, int, int, int)}.
 */
public class PagePositionLocation extends PagePositionLocationAbstract
{
    /**
     * Encodes with type LOCATION_TYPE_PAGE_POSITION (0). Each number stays -1 until it is set.
     */
    public PagePositionLocation()
    {
        this(null, -1, -1, -1);
    }

    /**
     * Goes through the parent constructors, so the type is 0 and the reader id is null.
     */
    @Deprecated
    public PagePositionLocation(int numSection, int numSpread, int numPage)
    {
        super(numSection, numSpread, numPage);
    }

    /**
     * The location must be "section/spread/page" with integer parts; a non-numeric part throws
     * NumberFormatException.
     */
    @Deprecated
    public PagePositionLocation(String location)
    {
        super(location);
    }

    public PagePositionLocation(String readerId, int numSection, int numSpread, int numPage)
    {
        super(ReaderLocation.LOCATION_TYPE_PAGE_POSITION, readerId, numSection, numSpread, numPage);
    }

    public PagePositionLocation(String readerId, String location)
    {
        this(readerId, -1, -1, -1);
        setLocation(location);
    }
}
