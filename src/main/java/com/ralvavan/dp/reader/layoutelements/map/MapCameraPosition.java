/*
 * Serializable holder of a camera state: latitude, longitude, zoom and map type, with plain
 * accessors and no validation. LEMapFullScreenActivity reads one from its launch Intent and
 * returns the map's current position as its result.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;

import java.io.Serializable;

/**
 * Position defined by the camera during user manipulations
 */
public class MapCameraPosition implements Serializable {
	
	/** serialVersionUID Long id */
	private static final long serialVersionUID = 1L;

	/**  camera latitude */
	private double _lat;
	
	/**  camera longitude */
	private double _lng;
	
	/**  zoom level */
	private float _zoom;
	
	/**  map type of the map */
	private LEMapDescription.LEMapType _mapType;
	
	/**
	 * Leaves latitude and longitude at 0.0, zoom at 0 and the map type null.
	 */
	public MapCameraPosition() {	
	}
	
	public MapCameraPosition(double lat, double lng, float zoom, LEMapDescription.LEMapType mapType){
		_lat = lat;
		_lng = lng;
		_zoom = zoom;
		_mapType = mapType;
	}

	public double getLat() {
		return _lat;
	}

	public double getLng() {
		return _lng;
	}

	public LEMapDescription.LEMapType getMapType() {
		return _mapType;
	}

	public float getZoom() {
		return _zoom;
	}

	public void setLat(double lat) {
		_lat = lat;
	}

	public void setLng(double lng) {
		_lng = lng;
	}

	public void setMapType(LEMapDescription.LEMapType mapType) {
		_mapType = mapType;
	}

	public void setZoom(float zoom) {
		_zoom = zoom;
	}

}
