/*
 * Describes one pin placed on a map: its GPS position, pin color, title, subtitle and whether its
 * callout is shown. Instances are serializable holders filled through setters, and the nested enum
 * converts pin colors to and from their integer codes.
 */
package com.ralvavan.dp.reader.model.layoutelements.map;

import java.io.Serializable;

public class MapAnnotationDescription implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private MapCoordinatesGPS 	_latLng;
	private MapPinColor 			_pinColor;
	private boolean 			_isCallOutShowed;
	private String 				_title;
	private String 				_subTitle;

	/**
	 * Each color carries an integer code that getValue returns and getPinColor maps back, so the
	 * three constants survive a round trip through their codes.
	 */
	public enum MapPinColor
	{
		RED(0),
		VIOLET(1),
		GREEN(2);
		
		private int _value;
		
		private MapPinColor(int value)
		{
			_value = value;
		}
		
		public int getValue()
		{
			return _value;
		}

		/**
		 * Only 0 and 1 are tested, so every other code, such as 2, 7 or -1, falls through to GREEN
		 * and the result is never null.
		 */
		public static MapPinColor getPinColor(int value)
		{
			if(value == 0)
				return RED;
			else if (value == 1)
				return VIOLET;
			else 
				return GREEN;
		}
	}
	
	public MapCoordinatesGPS getLatLng()
	{
		return _latLng;
	}

	public MapPinColor getPinColor()
	{
		return _pinColor;
	}

	public String getSubTitle()
	{
		return _subTitle;
	}

	public String getTitle()
	{
		return _title;
	}

	public boolean isCallOutShowed()
	{
		return _isCallOutShowed;
	}

	/**
	 * @param latLng the latLng to set
	 */
	public void setLatLng(MapCoordinatesGPS latLng)
	{
		this._latLng = latLng;
	}

	/**
	 * @param pinColor the pinColor to set
	 */
	public void setPinColor(MapPinColor pinColor)
	{
		this._pinColor = pinColor;
	}

	/**
	 * @param showCallOut the isCallOutShowed to set
	 */
	public void setShowCallOut(boolean showCallOut)
	{
		this._isCallOutShowed = showCallOut;
	}

	public void setSubTitle(String subTitle)
	{
		_subTitle = subTitle;
	}

	public void setTitle(String title)
	{
		_title = title;
	}

	@Override
	public String toString()
	{
		// The callout flag is printed under the label _isShowCallOut, not under its field name.
		return "MapAnnotationDescription [_latLng=" + _latLng + ", _pinColor="
				+ _pinColor + ", _isShowCallOut=" + _isCallOutShowed + ", _title="
				+ _title + ", _subTitle=" + _subTitle + "]";
	}
}
