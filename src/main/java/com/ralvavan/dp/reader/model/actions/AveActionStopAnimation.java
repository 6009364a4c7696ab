/*
 * Action with no parameters; all it holds is the stop-animation action type.
 */
package com.ralvavan.dp.reader.model.actions;

public class AveActionStopAnimation extends AveActionDescription
{
	public AveActionStopAnimation()
	{
		super(ACTION_TYPE_STOPANIMATION);
	}

	private static final long serialVersionUID = 1L;
}
