/*
 * Special action naming the image file a target should show; it starts with a default-constructed
 * FileSource, which setFileSource may replace with any value, null included.
 */
package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.FileSource;

public class AveActionSetImageFileSource extends AveActionDescription
{
	private FileSource _fileSource = new FileSource();

	public FileSource getFileSource()
	{
		return _fileSource;
	}

	public void setFileSource(FileSource fileSource)
	{
		_fileSource = fileSource;
	}

	public AveActionSetImageFileSource()
	{
		super(SPECIAL_ACTION_SET_IMAGE_FILESOURCE);
	}

	private static final long serialVersionUID = 1L;
}
