package com.ralvavan.dp.reader.model.locations;

import android.support.annotation.NonNull;

/**
 * If you want to navigate to a specific element, you can use a element ID. _elementID (string)
 */
public class ElementLocation extends ReaderLocation
{

    /**
     * Location that points at an element id. The id is the location string used by encode and
     * decode.
     */
    private static final long serialVersionUID = 1L;

    private String _elementID;

    /**
     * Used by the ReaderLocation factories; the reader id and element id stay null until set.
     */
    @Deprecated
    public ElementLocation()
    {
        super(ReaderLocation.LOCATION_TYPE_ELEMENT);
    }

    @Deprecated
    public ElementLocation(String p_elementID)
    {
        super(ReaderLocation.LOCATION_TYPE_ELEMENT);
        setElementID(p_elementID);
    }

    public ElementLocation(@NonNull String readerId, @NonNull String elementId)
    {
        super(ReaderLocation.LOCATION_TYPE_ELEMENT, readerId);
        _elementID = elementId;
    }

    /**
     * @return the elementID
     */
    public String getElementID()
    {
        return _elementID;
    }

    @Override
    public String getLocation()
    {
        return _elementID;
    }

    /**
     * @param p_elementID the elementID to set
     */
    public void setElementID(String p_elementID)
    {
        _elementID = p_elementID;
    }

    /**
     * Writes the same field as setElementID, so decoding a string fills in the element id.
     */
    @Override
    public void setLocation(String p_name)
    {
        _elementID = p_name;
    }

    @Override
    public String toString()
    {
        return "ElementLocation [_elementID=" + _elementID + "]";
    }
}
