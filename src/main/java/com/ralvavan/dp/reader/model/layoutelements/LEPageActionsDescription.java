package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.List;

public class LEPageActionsDescription extends LayoutElementDescription
{
	private static final long serialVersionUID = 1L;

	private List<AveActionDescription> _pageAppearsActions;

	public LEPageActionsDescription()
	{
		super();
		
		_pageAppearsActions = new ArrayList<AveActionDescription>();
	}

	/**
	 * Add AveActionDescriptions to the list of actions when the page of the
	 * action zone appears.
	 * 
	 * @param actionDescription
	 *            The AveActionDescriptions to add to the list
	 */
	public void addPageAppearsActions(List<AveActionDescription> actionDescription)
	{
		// Appends to the current list, which may be one passed to setPageAppearsActions. A null
		// argument throws NullPointerException.
		_pageAppearsActions.addAll(actionDescription);
	}

	/**
	 * Getter of the ArrayList<AveActionDescription> of the actions when the
	 * page of the action zone appears.
	 * 
	 * @return The list of AveAction to perform when the page of the action zone
	 *         appears.
	 */
	public List<AveActionDescription> getPageAppearsActions()
	{
		return _pageAppearsActions;
	}
	
	/**
	 * Setter of the ArrayList<AveActionDescription> of the actions when the
	 * page of the action zone appears.
	 * 
	 * @param pageAppearsActions 
	 */
	public void setPageAppearsActions(List<AveActionDescription> pageAppearsActions)
	{
		// Stores the given list itself, so later calls to addPageAppearsActions modify the
		// caller's list.
		_pageAppearsActions = pageAppearsActions;
	}

}
