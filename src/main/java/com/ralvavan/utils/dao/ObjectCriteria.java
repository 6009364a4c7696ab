/*
 * Collects query conditions in a list in the order they are added. getConditions returns that same
 * list, not a copy, so changes a caller makes to it also change the criteria.
 */
package com.ralvavan.utils.dao;

import java.util.ArrayList;
import java.util.List;

public class ObjectCriteria implements IObjectCriteria{

	private List<IQueryCondition> _iQueryConditions;

	public ObjectCriteria() {
		_iQueryConditions = new ArrayList<IQueryCondition>();
	}

	@Override
	public String getStringConditions() {
		return null;
	}

	@Override
	public void add(IQueryCondition condition) {
		_iQueryConditions.add(condition);
	}

	@Override
	public String[] getParams() {
		return null;
	}

	@Override
	public List<IQueryCondition> getConditions() {
		return _iQueryConditions;
	}

}
