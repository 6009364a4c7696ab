/*
 * Action of type ACTION_TYPE_GOTO_LOCATION holding a location string and a location type string,
 * both null until set; the factory builds it for "goToLocation" or "834".
 */
package com.ralvavan.dp.reader.model.actions;

public class AveActionGoToLocation extends AveActionDescription
{
	private String _location;
	private String _locationType;
	
	public AveActionGoToLocation()
	{
		super(ACTION_TYPE_GOTO_LOCATION);
	}

	public String getLocation()
	{
		return _location;
	}

	public String getLocationType()
	{
		return _locationType;
	}

	public void setLocation(String location)
	{
		_location = location;
	}

	public void setLocationType(String locationType)
	{
		_locationType = locationType;
	}
}
