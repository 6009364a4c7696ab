/*
 * Holds three string references for a layout element built on LEWithHiddenThingsDescription. Each
 * setter stores its value unchanged, with no checks, and the matching getter returns it, so each
 * reference stays null until its setter is called.
 */
package com.ralvavan.dp.reader.model.layoutelements;

public class LEHideAndSeekDescription extends LEWithHiddenThingsDescription
{
	private String _modelReference;
	private String _spotCountReference;
	private String _spotTitleReference;

	public String getModelReference()
	{
		return _modelReference;
	}

	public String getSpotCountReference()
	{
		return _spotCountReference;
	}

	public String getSpotTitleReference()
	{
		return _spotTitleReference;
	}

	public void setModelReference(String modelReference)
	{
		_modelReference = modelReference;
	}

	public void setSpotCountReference(String spotCountReference)
	{
		_spotCountReference = spotCountReference;
	}

	public void setSpotTitleReference(String spotTitleReference)
	{
		_spotTitleReference = spotTitleReference;
	}

}
