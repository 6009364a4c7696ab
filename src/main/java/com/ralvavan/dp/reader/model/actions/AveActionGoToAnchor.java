/*
 * Action that carries the name of an anchor to go to; the name stays null until setAnchorName is
 * called.
 */
package com.ralvavan.dp.reader.model.actions;

public class AveActionGoToAnchor extends AveActionDescription
{
	private String _anchorName;

	public String getAnchorName()
	{
		return _anchorName;
	}

	public void setAnchorName(String anchorName)
	{
		_anchorName = anchorName;
	}

	public AveActionGoToAnchor()
	{
		super(ACTION_TYPE_GOTOANCHOR);
	}

	private static final long serialVersionUID = 1L;
}
