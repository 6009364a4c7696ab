package com.ralvavan.dp.reader.model.layoutelements.map;

import com.ralvavan.dp.reader.model.FileSource;

import java.io.Serializable;

/**
 * A button of a map (tool bar, full screen, quit full screen): its picture.
 */
public class MapImageButtonDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	private FileSource _fileSource;

	public FileSource getFileSource() {
		return _fileSource;
	}

	public void setFileSource(FileSource fileSource) {
		_fileSource = fileSource;
	}
}
