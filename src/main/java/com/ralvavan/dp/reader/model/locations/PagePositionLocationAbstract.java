package com.ralvavan.dp.reader.model.locations;

import java.util.Arrays;

/**
 * If you want to navigate to a specific page, you can use a location with the following 3 values: _numSection (int)
 * _numSpread (int) _numPage (int)
 */
public abstract class PagePositionLocationAbstract extends ReaderLocation implements Cloneable
{

    private static final long serialVersionUID = 1L;

    /**
     * Get the path of the page in String format
     *
     * @param numSection int section
     * @param numSpread  int spread
     * @param numPage    int page
     * @return String "numSection/numSpread/numPage"
     */
    private static String getPageReference(int numSection, int numSpread, int numPage)
    {
        // For example, section 2, spread 5, page 1 gives "2/5/1".
        return numSection + "/" + numSpread + "/" + numPage;
    }
    protected int _numSection;
    protected int _numSpread;
    protected int _numPage;
    /**
     * Keeps the last string given to setLocation; getLocation rebuilds the string from the three
     * numbers instead.
     */
    protected String location;

    public PagePositionLocationAbstract()
    {
        // -1 in each field marks a number that has not been set.
        this(null, -1, -1, -1);
    }

    @Deprecated
    public PagePositionLocationAbstract(int numSection, int numSpread, int numPage)
    {
        this(null, numSection, numSpread, numPage);
    }

    PagePositionLocationAbstract(int locationType, String readerId, int numSection, int numSpread, int numPage)
    {
        super(locationType, readerId);

        _numSection = numSection;
        _numSpread = numSpread;
        _numPage = numPage;
    }

    @Deprecated
    public PagePositionLocationAbstract(String location)
    {
        this(null, location);
        setLocation(location);
    }

    public PagePositionLocationAbstract(String readerId, int numSection, int numSpread, int numPage)
    {
        this(ReaderLocation.LOCATION_TYPE_PAGE_POSITION, readerId, numSection, numSpread, numPage);
    }

    public PagePositionLocationAbstract(String readerId, String location)
    {
        this(readerId, -1, -1, -1);
        setLocation(location);
    }

    @Override
    public Object clone()
    {
        PagePositionLocationAbstract clone = null;
        try
        {
            // The copy is shallow, which is enough here because all fields are ints, Strings or
            // immutable wrappers.
            clone = (PagePositionLocationAbstract) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }

        return clone;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        PagePositionLocationAbstract location = (PagePositionLocationAbstract) obj;

        // Reader ids are compared with null taken into account: two null ids are equal.
        return _numSection == location._numSection && _numPage == location._numPage && _numSpread == location._numSpread
                && (getReaderId() == null ? location.getReaderId() == null : getReaderId().equals(location.getReaderId()));
    }

    /**
     * @return the reference(path) of the page: numSection + "/" + numSpread + "/" + _numPage
     */
    @Override
    public String getLocation()
    {
        return getPageReference(_numSection, _numSpread, _numPage);
    }

    /**
     * @return the _numPage
     */
    public int getNumPage()
    {
        return _numPage;
    }

    // Getters and Setters

    /**
     * @return the numSection
     */
    public int getNumSection()
    {
        return _numSection;
    }

    /**
     * @return the _numSpread
     */
    public int getNumSpread()
    {
        return _numSpread;
    }

    public String getPath()
    {
        return String.format("%d/%d/%d", _numSection, _numSpread, _numPage);
    }

    @Override
    public int hashCode()
    {
        // Hashes the type, the three numbers and the reader id.
        return Arrays.hashCode(new Object[]{getLocationType(), _numSection, _numSpread, _numPage, getReaderId()});
    }

    /**
     * Set the reference(path) of the page: numSection + "/" + numSpread + "/" + _numPage
     *
     * @param p_name String path
     */
    @Override
    public void setLocation(String p_name)
    {
        // Null is ignored and leaves every field unchanged.
        if (p_name != null)
        {
            location = p_name;

            // "2/5/1" sets section 2, spread 5 and page 1. "3" sets only the section, and the
            // other two keep their values. A non-numeric part throws NumberFormatException after
            // the parts before it have already been stored.
            String[] locationSplits = p_name.split("/");
            if (locationSplits.length > 0)
            {
                _numSection = Integer.parseInt(locationSplits[0]);
            }
            if (locationSplits.length > 1)
            {
                _numSpread = Integer.parseInt(locationSplits[1]);
            }
            if (locationSplits.length > 2)
            {
                _numPage = Integer.parseInt(locationSplits[2]);
            }
        }
    }

    /**
     * @param _numPage the _numPage to set
     */
    public void setNumPage(int _numPage)
    {
        this._numPage = _numPage;
    }

    /**
     * @param numSection the numSection to set
     */
    public void setNumSection(int numSection)
    {
        _numSection = numSection;
    }

    /**
     * @param _numSpread the _numSpread to set
     */
    public void setNumSpread(int _numSpread)
    {
        this._numSpread = _numSpread;
    }

    @Override
    public String toString()
    {
        return "PagePositionLocation [numSection=" + _numSection + ", numSpread=" + _numSpread + ", numPage=" + _numPage + "]";
    }

}
