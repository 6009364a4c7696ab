/*
 * Describes where a map opens: a center point, a zoom level and two meter spans along latitude and
 * longitude. The center is a separate MapCoordinatesGPS object held by reference, so changes made
 * to it through getLatLng show up here.
 */
package com.ralvavan.dp.reader.model.layoutelements.map;

import java.io.Serializable;

public class MapStartPosition implements Serializable
{

	private static final long serialVersionUID = 1L;
	
	private MapCoordinatesGPS _latLng;
	private double _latitudinalMeters;
	private double _longitudinalMeters;
	private int _zoom;
	
	/**
	 * Leaves _latLng null and every number at zero, so a center must be set before its coordinates
	 * are read.
	 */
	public MapStartPosition()
	{
		//Default constructor
	}
	
	/**
	 * Builds a fresh coordinate object. For example, (48.8, 2.3, 12) gives center 48.8/2.3 and
	 * zoom 12, while both meter spans stay 0.0.
	 */
	public MapStartPosition(double lat, double lon, int zoom)
	{
		_latLng = new MapCoordinatesGPS(lat, lon);
		_zoom = zoom;
	}
	
	public MapCoordinatesGPS getLatLng()
	{
		return _latLng;
	}

	public double getLatitudinalMeters()
	{
		return _latitudinalMeters;
	}

	public double getLongitudinalMeters()
	{
		return _longitudinalMeters;
	}

	public int getZoom()
	{
		return _zoom;
	}

	/**
	 * @param latLng the latLng to set
	 */
	public void setLatLng(MapCoordinatesGPS latLng)
	{
		this._latLng = latLng;
	}

	/**
	 * @param latitudinalMeters the latitudinalMeters to set
	 */
	public void setLatitudinalMeters(double latitudinalMeters)
	{
		this._latitudinalMeters = latitudinalMeters;
	}

	/**
	 * @param longitudinalMeters the longitudinalMeters to set
	 */
	public void setLongitudinalMeters(double longitudinalMeters)
	{
		this._longitudinalMeters = longitudinalMeters;
	}

	/**
	 * @param zoom the zoom to set
	 */
	public void setZoom(int zoom)
	{
		this._zoom = zoom;
	}

	@Override
	public String toString()
	{
		return "MapStartPosition [_latLng=" + _latLng
				+ ", _latitudinalMeters=" + _latitudinalMeters
				+ ", _longitudinalMeters=" + _longitudinalMeters + ", _zoom="
				+ _zoom + "]";
	}
	
	
}
