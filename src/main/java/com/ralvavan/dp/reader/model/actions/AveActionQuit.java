/*
 * Action of type ACTION_TYPE_QUIT with one flag, false by default, that is set and read through
 * two overloads of shouldExitAll.
 */
package com.ralvavan.dp.reader.model.actions;

public class AveActionQuit extends AveActionDescription
{
	private boolean _shouldExitAll;

	public AveActionQuit()
	{
		super(ACTION_TYPE_QUIT);
	}

	public void shouldExitAll(boolean exitAll)
	{
		_shouldExitAll = exitAll;
	}

	public boolean shouldExitAll()
	{
		return _shouldExitAll;
	}

	private static final long serialVersionUID = 2233258189131558810L;
}
