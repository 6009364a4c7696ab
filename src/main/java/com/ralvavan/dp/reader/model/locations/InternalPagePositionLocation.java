package com.ralvavan.dp.reader.model.locations;

/**
 * If you want to navigate to a specific page, you can use a location with the following 3 values: _numSection (int)
 * _numSpread (int) _numPage (int)
 */
public class InternalPagePositionLocation extends PagePositionLocationAbstract
{

    /**
     * Encodes with type LOCATION_TYPE_PAGE_POSITION_NO_SECTION (-1), so decode builds this class
     * again. All three numbers default to -1.
     */
    public InternalPagePositionLocation()
    {
        this(null, -1, -1, -1);
    }

    public InternalPagePositionLocation(String readerId, int numSection, int numSpread, int numPage)
    {
        super(ReaderLocation.LOCATION_TYPE_PAGE_POSITION_NO_SECTION, readerId, numSection, numSpread, numPage);
    }

    public InternalPagePositionLocation(String readerId, String location)
    {
        this(readerId, -1, -1, -1);
        setLocation(location);
    }
}
