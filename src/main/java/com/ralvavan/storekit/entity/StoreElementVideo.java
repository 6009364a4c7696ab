/*
 * Extends the media banner with four persisted playback flags: public provider, auto-play, loop
 * and resizable. Rows go to their own table, and equality and hashing add the four flags to
 * everything the media banner and banner already compare.
 */
package com.ralvavan.storekit.entity;

import com.ralvavan.storekit.entity.interfaces.StoreElementVideoBannerInterface;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable (tableName = StoreElementVideo.DB_TABLE_NAME)
public class StoreElementVideo extends StoreElementMediaBanner implements StoreElementVideoBannerInterface
{
    // Hides the media banner's table constant with this class's own table name.
    public static final String DB_TABLE_NAME = "StoreElementVideo";

    public static final String PROVIDER_PUBLIC_FIELD_NAME = "isProviderPublic";

    @DatabaseField(columnName = PROVIDER_PUBLIC_FIELD_NAME)
    private boolean _isProviderPublic;

    public static final String AUTO_PLAY_FIELD_NAME = "autoPlay";

    @DatabaseField(columnName = AUTO_PLAY_FIELD_NAME)
    private boolean _autoPlay;

    public static final String LOOP_FIELD_NAME = "loop";

    @DatabaseField(columnName = LOOP_FIELD_NAME)
    private boolean _loop;

    public static final String RESIZABLE_FIELD_NAME = "resizable";

    @DatabaseField(columnName = RESIZABLE_FIELD_NAME)
    private boolean _resizable;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        // Exact class comparison keeps a video from ever equalling a plain media banner with
        // matching inherited values.
        if (o == null || getClass() != o.getClass())
            return false;

        if (!super.equals(o))
            return false;

        StoreElementVideo that = (StoreElementVideo) o;

        // Flags are checked in declaration order, and the first mismatch returns false.
        if (_isProviderPublic != that._isProviderPublic)
            return false;
        if (_autoPlay != that._autoPlay)
            return false;
        if (_loop != that._loop)
            return false;
        return _resizable == that._resizable;

    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Each flag adds 1 when set; with parent hash h and only loop set, the result is
        // 31*(29791*h+1).
        result = 31 * result + (_isProviderPublic ? 1 : 0);
        result = 31 * result + (_autoPlay ? 1 : 0);
        result = 31 * result + (_loop ? 1 : 0);
        result = 31 * result + (_resizable ? 1 : 0);
        return result;
    }

    @Override
    public boolean isAutoPlay()
    {
        return _autoPlay;
    }

    @Override
    public boolean isLoop()
    {
        return _loop;
    }

    @Override
    public boolean isProviderPublic()
    {
        return _isProviderPublic;
    }

    @Override
    public boolean isResizable()
    {
        return _resizable;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        _autoPlay = autoPlay;
    }

    public void setLoop(boolean loop)
    {
        _loop = loop;
    }

    public void setProviderPublic(boolean isProviderPublic)
    {
        _isProviderPublic = isProviderPublic;
    }

    public void setResizable(boolean resizable)
    {
        this._resizable = resizable;
    }
}
