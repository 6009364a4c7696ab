package com.ralvavan.utils.dao;

/**
 * Condition on one attribute: name, comparator ("EQ", "GT", ...) and value.
 */
public interface IQueryCondition {

    String getAttributeName();

    String getComparator();

    Object getValue();
}
