package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * Shallow-copyable description of where content comes from: its type plus relative and absolute
 * paths. Any field may be null.
 */
public class FileSource implements Cloneable, Serializable {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** FileSourceType */
	private Constants.FileSourceType _type;

	/** files relative path */
	private String _relativePath;

	/** files absolute path */
	private String _absoluteFilePath;

	public FileSource() {
	}

	public FileSource(Constants.FileSourceType type, String relativePath, String absolutePath) {
		_type = type;
		_relativePath = relativePath;
		_absoluteFilePath = absolutePath;
	}

	@Override
	public Object clone() {

		// FileSource implements Cloneable, so super.clone does not throw here.
		FileSource fs = null;
		try {
			fs = (FileSource) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		// clone of fields
		if (this._type != null) {
			// Looking the enum up again by its code returns the same constant, so the clone shares
			// _type exactly as a plain copy would. Both path Strings are shared.
			fs._type = Constants.FileSourceType.getFileSourceType(this._type.getFileSourceType());
		}

		return fs;
	}

	/**
	 * @return the absoluteFilePath
	 */
	public String getAbsoluteFilePath() {
		return _absoluteFilePath;
	}

	/**
	 * @return the relativePath
	 */
	public String getRelativePath() {
		return _relativePath;
	}

	/**
	 * @return the type
	 */
	public Constants.FileSourceType getType() {
		return _type;
	}

	/**
	 * @param absoluteFilePath
	 *            the absoluteFilePath to set
	 */
	public void setAbsoluteFilePath(String absoluteFilePath) {
		_absoluteFilePath = absoluteFilePath;
	}

	/**
	 * @param relativePath
	 *            the relativePath to set
	 */
	public void setRelativePath(String relativePath) {
		_relativePath = relativePath;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(Constants.FileSourceType type) {
		_type = type;
	}

	@Override
	public String toString() {
		return "[FileSource type:" + _type + " absPath:" + _absoluteFilePath + " relPath:" + _relativePath + "]";
	}
}
