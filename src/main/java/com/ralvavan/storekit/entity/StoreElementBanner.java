/*
 * Holds the persisted settings of a banner store element: a parallax flag, a column with parallax
 * element ids as one string, and a column of parallax HTML. It also keeps an id list in memory
 * only. The string column and the list are set independently, and nothing here converts one into
 * the other. Equality and hashing extend the parent's with all four values, so two banners match
 * only when the parent agrees and every banner value is equal.
 */
package com.ralvavan.storekit.entity;

import com.ralvavan.storekit.entity.interfaces.StoreElementBannerInterface;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable (tableName = StoreElementBanner.DB_TABLE_NAME)
public class StoreElementBanner extends StoreElement implements StoreElementBannerInterface
{
    public static final String DB_TABLE_NAME = "StoreElementBanner";

    public static final String HAS_PARALLAX_FIELD_NAME = "hasParallax";

    @DatabaseField(columnName = HAS_PARALLAX_FIELD_NAME)
    protected boolean _hasParallax;

    // Not annotated as a column, so the ORM neither stores nor loads it; callers fill it through
    // the setter, yet equals and hashCode still include it.
    private List<String> _parallaxElementIdList;

    public static final String PARALLAX_ELEMENT_FIELD_NAME = "parallaxElementIds";

    @DatabaseField(columnName = PARALLAX_ELEMENT_FIELD_NAME)
    protected String _parallaxElementIdsString;

    public static final String PARALLAX_ELEMENT_HTML_FIELD_NAME = "parallaxElementHtml";

    @DatabaseField(columnName = PARALLAX_ELEMENT_HTML_FIELD_NAME)
    protected String _parallaxElementHtml;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        // Comparing exact classes means a banner never equals an instance of a subclass such as a
        // media banner, even with identical inherited values.
        if (o == null || getClass() != o.getClass())
            return false;

        if (!super.equals(o))
            return false;

        StoreElementBanner that = (StoreElementBanner) o;

        if (_hasParallax != that._hasParallax)
            return false;
        if (_parallaxElementIdList != null ? !_parallaxElementIdList.equals(that._parallaxElementIdList) : that._parallaxElementIdList != null)
            return false;
        if (_parallaxElementIdsString != null ? !_parallaxElementIdsString.equals(that._parallaxElementIdsString) : that._parallaxElementIdsString != null)
            return false;
        return _parallaxElementHtml != null ? _parallaxElementHtml.equals(that._parallaxElementHtml) : that._parallaxElementHtml == null;

    }

    @Override
    public String getParallaxElementHtml()
    {
        return _parallaxElementHtml;
    }

    @Override
    public List<String> getParallaxElementIdList()
    {
        return _parallaxElementIdList;
    }

    public String getParallaxElementIdsString()
    {
        return _parallaxElementIdsString;
    }

    @Override
    public boolean hasParallax()
    {
        return _hasParallax;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Each value is folded in as 31 times the running result plus its hash, with null counting
        // as 0; with parent hash h, a null list and parallax on give 961*h+1 after two steps, and
        // int overflow simply wraps.
        result = 31 * result + (_parallaxElementIdList != null ? _parallaxElementIdList.hashCode() : 0);
        result = 31 * result + (_hasParallax ? 1 : 0);
        result = 31 * result + (_parallaxElementIdsString != null ? _parallaxElementIdsString.hashCode() : 0);
        result = 31 * result + (_parallaxElementHtml != null ? _parallaxElementHtml.hashCode() : 0);
        return result;
    }

    public void setHasParallax(boolean hasParallax)
    {
        _hasParallax = hasParallax;
    }

    public void setParallaxElementHtml(String parallaxElementHtml)
    {
        _parallaxElementHtml = parallaxElementHtml;
    }

    public void setParallaxElementIdList(List<String> parallaxElementIdList)
    {
        _parallaxElementIdList = parallaxElementIdList;
    }

    public void setParallaxElementIdsString(String parallaxElementIdsString)
    {
        _parallaxElementIdsString = parallaxElementIdsString;
    }
}
