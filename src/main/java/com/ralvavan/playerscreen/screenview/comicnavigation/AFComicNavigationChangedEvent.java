package com.ralvavan.playerscreen.screenview.comicnavigation;

import java.util.EventObject;

/**
 * Event is transmitted during navigation changes.
 */
public class AFComicNavigationChangedEvent extends EventObject
{

    /**
     * Fixed so that serialized events stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = -7624711492654828555L;

    private String _pageID;

    private String _sceneID;

    private AFComicNavigationModel.DirectionReading _directionReading;

    /**
     * Captures the page ID, scene ID and direction as they are when the event is built. The model
     * builds a new event for each listener from its current fields.
     */
    public AFComicNavigationChangedEvent(Object source, String pageID, String sceneID, AFComicNavigationModel.DirectionReading directionReading)
    {
        super(source);
        this._pageID = pageID;
        this._sceneID = sceneID;
        _directionReading = directionReading;
    }

    /**
     * Returns the direction of reading.
     * 
     * @return {@link AFComicNavigationModel.DirectionReading}
     */
    public AFComicNavigationModel.DirectionReading getDirectionReading()
    {
        return _directionReading;
    }

    /**
     * Returns the current page ID.
     * 
     * @return {@link String}
     */
    public String getPageID()
    {
        return this._pageID;
    }

    /**
     * Returns the current scene ID.
     * 
     * @return {@link String}
     */
    public String getSceneID()
    {
        return this._sceneID;
    }
}
