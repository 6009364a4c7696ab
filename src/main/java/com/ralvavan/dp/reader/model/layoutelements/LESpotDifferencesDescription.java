package com.ralvavan.dp.reader.model.layoutelements;

/**
 * Spot-the-differences element: the inherited hidden things (the differences) and the reference
 * of the element that counts them.
 */
public class LESpotDifferencesDescription extends LEWithHiddenThingsDescription
{
	private static final long serialVersionUID = 1L;

	private String _diffCountReference;

	public String getDiffCountReference()
	{
		return _diffCountReference;
	}

	public void setDiffCountReference(String diffCountReference)
	{
		_diffCountReference = diffCountReference;
	}
}
