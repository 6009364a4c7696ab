/*
 * Action of type SPECIAL_ACTION_SET_TAP_ACTIONS holding a list of nested actions and an execution
 * count, which starts at 0.
 */
package com.ralvavan.dp.reader.model.actions;

import java.util.ArrayList;
import java.util.List;

public class AveActionSetTapActions extends AveActionDescription
{
	private List<AveActionDescription> _tapActions;
	private int _numberOfExecutions;

	public AveActionSetTapActions()
	{
		super(SPECIAL_ACTION_SET_TAP_ACTIONS);
	}

	public int getNumberOfExecutions()
	{
		return _numberOfExecutions;
	}

	/**
	 * When no list has been set, this returns a new empty list each time, so anything added to it
	 * is lost; once a list is set, it returns that same list, so edits to it change this action.
	 */
	public List<AveActionDescription> getTapActions()
	{
		return _tapActions == null ? new ArrayList<AveActionDescription>() : _tapActions;
	}

	public void setNumberOfExecutions(int numberOfExecutions)
	{
		_numberOfExecutions = numberOfExecutions;
	}

	public void setTapActions(List<AveActionDescription> tapActions)
	{
		_tapActions = tapActions;
	}

	@SuppressWarnings("boxing")
	@Override
	public String toString()
	{
		// A null list is reported as 0 actions.
		return "AveActionSetTapActions got " + (_tapActions == null ? "0" : Integer.toString(_tapActions.size())) + " actions to execute " + _numberOfExecutions + " times.";
	}
}
