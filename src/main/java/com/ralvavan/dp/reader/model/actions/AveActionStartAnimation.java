/*
 * Action with no parameters; all it holds is the start-animation action type.
 */
package com.ralvavan.dp.reader.model.actions;

public class AveActionStartAnimation extends AveActionDescription
{
	public AveActionStartAnimation()
	{
		super(ACTION_TYPE_STARTANIMATION);
	}

	private static final long serialVersionUID = 1L;
}
