package com.ralvavan.utils.dao;

import java.util.List;

/**
 * Criteria selecting the objects of a repository: a SQL selection with its parameters, or a
 * list of conditions.
 */
public interface IObjectCriteria {

    String getStringConditions();

    String[] getParams();

    void add(IQueryCondition condition);

    List<IQueryCondition> getConditions();
}
