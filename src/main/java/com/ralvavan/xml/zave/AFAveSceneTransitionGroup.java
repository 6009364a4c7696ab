package com.ralvavan.xml.zave;

import java.util.Dictionary;
import java.util.Hashtable;

/*

	A group of transitions for a group of blocks

*/
public class AFAveSceneTransitionGroup
{
	public String _targets;
	public int _order; //order relative to other groups
	public Dictionary<String, AFAveSceneTransition> _transitions;// transitions by target

	/**
	 * Keyed by target, so a later transition for the same target replaces the earlier one. Null
	 * and empty targets are skipped, also because Hashtable rejects null keys.
	 */
	public void addTransition(AFAveSceneTransition transition)
	{
		if (transition != null)
		{
			String target = transition.target;
			if (target != null && !target.isEmpty()) //ignore transitions without target
				_transitions.put(target, transition);
		}
	}

	public int getOrder()
	{
		return _order;
	}

	public String getTarget()
	{
		return _targets;
	}

	public void setOrder(int order)
	{
		this._order = order;
	}

	public void setTargets(String targets)
	{
		this._targets = targets;
	}

	@Override
	public String toString()
	{
		return "group > targets: " + _targets + "   order: " + _order;
	}

	/**
	 * Returns null for a null or empty target, or when no transition matches.
	 */
	public AFAveSceneTransition transitionForTarget(String target)
	{
		//find the transition matching the target
		if (target != null && !target.isEmpty())
			return _transitions.get(target);
		return null;
	}

	///constructors

	public AFAveSceneTransitionGroup(String targets)
	{
		this._targets = targets;
		this._order = AFAveSceneTransition.AFAveSceneTransitionOrderWith;
		this._transitions = new Hashtable<String, AFAveSceneTransition>();
	}

}
