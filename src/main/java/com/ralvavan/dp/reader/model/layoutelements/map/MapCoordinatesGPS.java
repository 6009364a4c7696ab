/*
 * Holds one latitude and longitude pair as doubles, serializable along with the annotation and
 * start-position objects that reference it.
 */
package com.ralvavan.dp.reader.model.layoutelements.map;

import java.io.Serializable;

public class MapCoordinatesGPS implements Serializable
{
	
	private static final long	serialVersionUID	= 1L;
	
	private double _latitude;
	
	private double _longitude;
	
	/**
	 * Leaves both coordinates at 0.0 until the setters run, and neither value is range-checked.
	 */
	public MapCoordinatesGPS()
	{
		//Default constructor
	}
	
	public MapCoordinatesGPS(double lat, double lon)
	{
		_latitude = lat;
		_longitude = lon;
	}
	
	public double getLatitude()
	{
		return _latitude;
	}

	public double getLongitude()
	{
		return _longitude;
	}

	/**
	 * @param latitude the latitude to set
	 */
	public void setLatitude(double latitude)
	{
		this._latitude = latitude;
	}

	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(double longitude)
	{
		this._longitude = longitude;
	}

	@Override
	public String toString()
	{
		return "MapCoordinatesGPS [_latitude=" + _latitude + ", _longitude="
				+ _longitude + "]";
	}
}
