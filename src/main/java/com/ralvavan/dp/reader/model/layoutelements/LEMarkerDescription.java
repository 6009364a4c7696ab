/*
 * Describes a marker layout element. It holds a channel ID, a marker name, a color int and a list
 * of actions for leaving the marker. The channel ID starts as null, the name as an empty string
 * and the color as 0. CHANNEL_DEFAULT gives callers a named default channel value. The action list
 * starts empty, is returned live by its getter, and can be appended to or replaced as a whole.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import android.support.annotation.ColorInt;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.List;

public class LEMarkerDescription extends LayoutElementDescription
{
    private static final long serialVersionUID = -4862697842468956969L;
    
    public static final String CHANNEL_DEFAULT = "ChannelDefault";

    private String _channelID = null;
    private String _markerName = "";

    @ColorInt
    private int _color = 0;

    /**
     * Starts empty, so addOnLeaveMarkerActions works without calling the setter first.
     */
    private List<AveActionDescription> _onLeaveMarkerActions = new ArrayList<AveActionDescription>();

    public LEMarkerDescription()
    {
    }

    public void addOnLeaveMarkerActions(AveActionDescription action)
    {
        _onLeaveMarkerActions.add(action);
    }

    /**
     * @return the _channelID
     */
    public String getChannelID()
    {
        return _channelID;
    }

    public int getColor()
    {
        return _color;
    }

    /**
     * @return the _markerName
     */
    public String getMarkerName()
    {
        return _markerName;
    }

    /**
     * @return the _onLeaveMarkerActions
     */
    public List<AveActionDescription> getOnLeaveMarkerActions()
    {
        return _onLeaveMarkerActions;
    }

    /**
     * @param channelID the _channelID to set
     */
    public void setChannelID(String channelID)
    {
        this._channelID = channelID;
    }

    public void setColor(int color)
    {
        _color = color;
    }

    /**
     * @param _markerName the _markerName to set
     */
    public void setMarkerName(String _markerName)
    {
        this._markerName = _markerName;
    }

    /**
     * @param _onLeaveMarkerActions the _onLeaveMarkerActions to set
     */
    public void setOnLeaveMarkerActions(List<AveActionDescription> _onLeaveMarkerActions)
    {
        // Replaces the reference and does not copy it, so later changes to the given list show
        // here. A null list makes addOnLeaveMarkerActions throw.
        this._onLeaveMarkerActions = _onLeaveMarkerActions;
    }
}
