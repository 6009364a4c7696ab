/*
 * Special action carrying the id of a marker to go to; the id stays null until it is set.
 */
package com.ralvavan.dp.reader.model.actions;

public class AveActionGoToMarker extends AveActionDescription
{
	private String _markerId;

	public String getMarkerId()
	{
		return _markerId;
	}

	public void setMarkerId(String markerId)
	{
		_markerId = markerId;
	}

	public AveActionGoToMarker()
	{
		super(SPECIAL_ACTION_TYPE_GOTO_MARKER);
	}

	private static final long serialVersionUID = 1L;
}
