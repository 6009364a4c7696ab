/*
 * Action of type ACTION_TYPE_READMODALAVE holding a reader location, its type and a FileSource,
 * all null until set. The factory builds it for "readModalAVE" or "810".
 */
package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.FileSource;

public class AveActionReadModalAVE extends AveActionDescription
{
	private String _location;
	private String _locationType;
	private FileSource _fileSource;

	public AveActionReadModalAVE()
	{
		super(ACTION_TYPE_READMODALAVE);
	}

	public FileSource getFileSource()
	{
		return _fileSource;
	}

	/**
	 * The getter and setter names for the location carry a Reader prefix that the field names
	 * lack.
	 */
	public String getReaderLocation()
	{
		return _location;
	}

	public String getReaderLocationType()
	{
		return _locationType;
	}

	public void setFileSource(FileSource fileSource)
	{
		_fileSource = fileSource;
	}

	public void setReaderLocation(String location)
	{
		_location = location;
	}

	public void setReaderLocationType(String locationType)
	{
		_locationType = locationType;
	}

	private static final long serialVersionUID = 6341847096505163143L;
}
