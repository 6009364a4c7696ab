package com.ralvavan.dp.reader.model.locations;

/**
 * A location saved by an older reader: its value is kept as it was written.
 */
public class OldReaderLocation extends ReaderLocation
{
	private String _location;

	public OldReaderLocation()
	{
		super(ReaderLocation.LOCATION_TYPE_OLD_READER);
	}

	@Override
	public String getLocation()
	{
		return _location;
	}

	@Override
	public void setLocation(String p_location)
	{
		_location = p_location;
	}
}
