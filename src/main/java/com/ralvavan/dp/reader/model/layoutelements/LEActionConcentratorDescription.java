/*
 * Keeps action lists under keys of type T, letting callers register, look up, remove or randomly
 * pick one list. One map instance, created in the constructor, backs every method, and
 * getAveActionsLists exposes that same live map.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class LEActionConcentratorDescription<T> extends LayoutElementDescription {

	private static final long serialVersionUID = 1L;

	private Map<T, List<AveActionDescription>> _aveActionsLists;

	/**
	 * Shared by every instance, since it is static.
	 */
	private static Random sRandomGenerator = new Random();

	public LEActionConcentratorDescription() {
		_aveActionsLists = new HashMap<T, List<AveActionDescription>>();
	}

	/**
	 * Replaces any list already stored under the same key.
	 */
	public void addAveActionsList(T key, List<AveActionDescription> actions) {
		_aveActionsLists.put(key, actions);
	}

	public void addAveActionsLists(Map<T, List<AveActionDescription>> actions) {
		_aveActionsLists.putAll(actions);
	}

	/**
	 * A null key throws NullPointerException at the equals call. With an empty map the special key
	 * returns null rather than throwing from nextInt(0).
	 */
	public List<AveActionDescription> getAveActionsList(T key) {
		// "randomAction" picks one of the registered action lists at random
		if (key.equals("randomAction")) {
			if (_aveActionsLists.size() > 0) {
				// Keys are copied into a list in HashMap iteration order on each call, and
				// nextInt(size) picks an index from 0 to size-1; with three keys it picks index 0,
				// 1 or 2, each equally likely.
				key = new ArrayList<T>(_aveActionsLists.keySet())
						.get(sRandomGenerator.nextInt(_aveActionsLists.size()));
			} else {
				return null;
			}
		}
		return _aveActionsLists.get(key);
	}

	public Map<T, List<AveActionDescription>> getAveActionsLists() {
		return _aveActionsLists;
	}

	public void removeActionList(T key) {
		_aveActionsLists.remove(key);
	}

}
