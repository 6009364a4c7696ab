/*
 * Abstract base for banners that hold child store elements. It has no table annotation of its own
 * and adds one column, a string of element ids, next to an in-memory list of ids and an in-memory
 * list of element objects. The three are set separately, and nothing here keeps them consistent.
 * Equality and hashing add only the id string to the banner's, so the two lists do not affect
 * them.
 */
package com.ralvavan.storekit.entity;

import com.ralvavan.storekit.entity.interfaces.StoreElementContainerInterface;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.List;

public abstract class StoreElementContainer extends StoreElementBanner implements StoreElementContainerInterface
{
    protected List<StoreElement> _elements;

    protected List<String> _elementIds;

    public static final String ELEMENTS_ID_FIELD_NAME = "elementIds";

    @DatabaseField (columnName = ELEMENTS_ID_FIELD_NAME)
    protected String _elementIDsString;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        if (!super.equals(o))
            return false;

        StoreElementContainer that = (StoreElementContainer) o;

        return _elementIDsString != null ? _elementIDsString.equals(that._elementIDsString) : that._elementIDsString == null;

    }

    public String getElementIDsString()
    {
        return _elementIDsString;
    }

    public List<String> getElementIds()
    {
        return _elementIds;
    }

    @Override
    public List<StoreElement> getElements()
    {
        // Creates and stores an empty list on first access, so this never returns null and items
        // added to the returned list stay in the container; after setElements(null) the next call
        // makes a fresh list.
        if (_elements == null)
        {
            _elements = new ArrayList<StoreElement>();
        }
        return _elements;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (_elementIDsString != null ? _elementIDsString.hashCode() : 0);
        return result;
    }

    public void setElementIDsString(String elementIDsString)
    {
        _elementIDsString = elementIDsString;
    }

    public void setElementIds(List<String> elementIds)
    {
        _elementIds = elementIds;
    }

    public void setElements(List<StoreElement> elements)
    {
        _elements = elements;
    }
}
