/*
 * Extends the banner with two persisted flags, user interaction and cache enabling, and stores its
 * rows in a table named StoreElementMedia rather than one named after the class. Equality and
 * hashing build on the banner's, so the parallax values and id list are compared too.
 */
package com.ralvavan.storekit.entity;

import com.ralvavan.storekit.entity.interfaces.StoreElementMediaBannerInterface;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable (tableName = StoreElementMediaBanner.DB_TABLE_NAME)
public class StoreElementMediaBanner extends StoreElementBanner implements StoreElementMediaBannerInterface
{
    // Hides the banner's own DB_TABLE_NAME; code that refers to StoreElementBanner.DB_TABLE_NAME
    // still gets the banner table.
    public static final String DB_TABLE_NAME = "StoreElementMedia";

    public static final String USER_INTERACTION_FIELD_NAME = "userInteractionEnable";

    @DatabaseField (columnName = USER_INTERACTION_FIELD_NAME)
    protected boolean _userInteractionEnable;

    public static final String CACHE_ENABLE_FIELD_NAME = "cacheEnable";

    @DatabaseField (columnName = CACHE_ENABLE_FIELD_NAME)
    private boolean _cacheEnable;

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // With banner hash h, interaction on and cache off, the result is 31*(31*h+1).
        result = 31 * result + (_userInteractionEnable ? 1 : 0);
        result = 31 * result + (_cacheEnable ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        if (!super.equals(o))
            return false;

        StoreElementMediaBanner that = (StoreElementMediaBanner) o;

        if (_userInteractionEnable != that._userInteractionEnable)
            return false;
        return _cacheEnable == that._cacheEnable;

    }

    @Override
    public boolean isCacheEnable()
    {
        return _cacheEnable;
    }

    @Override
    public boolean isUserInteractionEnable()
    {
        return _userInteractionEnable;
    }

    public void setCacheEnable(boolean cacheEnable)
    {
        _cacheEnable = cacheEnable;
    }

    public void setUserInteractionEnable(boolean userInteractionEnable)
    {
        _userInteractionEnable = userInteractionEnable;
    }
}
