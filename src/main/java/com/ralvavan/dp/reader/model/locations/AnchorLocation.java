package com.ralvavan.dp.reader.model.locations;

import android.support.annotation.NonNull;

public class AnchorLocation extends ReaderLocation
{

    private static final long serialVersionUID = 1L;

    private String _anchorName;

    /**
     * Leaves the reader id null. ReaderLocation's factory methods use this constructor, and the
     * name is then set through setLocation.
     */
    @Deprecated
    public AnchorLocation()
    {
        super(LOCATION_TYPE_ANCHOR);
    }

    @Deprecated
    public AnchorLocation(@NonNull String anchorName)
    {
        super(LOCATION_TYPE_ANCHOR);
        setAnchorName(anchorName);
    }

    /**
     * The only constructor that sets a reader id, which equals and hashCode in ReaderLocation
     * compare.
     */
    public AnchorLocation(@NonNull String readerId, @NonNull String anchorName)
    {
        super(LOCATION_TYPE_ANCHOR, readerId);
        _anchorName = anchorName;
    }

    /**
     * @return the anchorName
     */
    public String getAnchorName()
    {
        return _anchorName;
    }

    @Override
    public String getLocation()
    {
        return _anchorName;
    }

    /**
     * @param anchorName the anchorName to set
     */
    public void setAnchorName(String anchorName)
    {
        _anchorName = anchorName;
    }

    /**
     * Stores the encoded location text as the anchor name, unchanged.
     */
    @Override
    public void setLocation(String p_name)
    {
        _anchorName = p_name;
    }

    @Override
    public String toString()
    {
        return "AnchorLocation [_anchorName=" + _anchorName + "]";
    }
}
