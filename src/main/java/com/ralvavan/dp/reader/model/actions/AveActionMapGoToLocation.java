/*
 * Action of type SPECIAL_ACTION_TYPE_MAP_GOTO_LOCATION holding a map type, a latitude, a longitude
 * and a zoom. createActionDescription has no case for this class: "-22" gives a plain
 * AveActionDescription, so instances come from direct construction.
 */
package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;

public class AveActionMapGoToLocation extends AveActionDescription
{
	private LEMapDescription.LEMapType _mapType;

	private double _latitude;
	private double _longitude;

	private float _zoom;

	/**
	 * The coordinates and the zoom start at 0 and the map type starts at null.
	 */
	public AveActionMapGoToLocation()
	{
		super(SPECIAL_ACTION_TYPE_MAP_GOTO_LOCATION);
	}

	public double getLatitude()
	{
		return _latitude;
	}

	public double getLongitude()
	{
		return _longitude;
	}

	public LEMapDescription.LEMapType getMapType()
	{
		return _mapType;
	}

	public float getZoom()
	{
		return _zoom;
	}

	public void setLatitude(double latitude)
	{
		_latitude = latitude;
	}

	public void setLongitude(double longitude)
	{
		_longitude = longitude;
	}

	public void setMapType(LEMapDescription.LEMapType mapType)
	{
		_mapType = mapType;
	}

	public void setZoom(float zoom)
	{
		_zoom = zoom;
	}

	private static final long serialVersionUID = 7027707942593814999L;
}
