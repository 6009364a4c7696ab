/*
 * Holds one attribute condition as three final fields set in the constructor; the getters return
 * them unchanged, null included, and nothing checks the comparator against a known set.
 */
package com.ralvavan.utils.dao;

/**
 * Condition on one attribute: name, comparator ("EQ", "GT", ...) and value.
 */
public class QueryCondition implements IQueryCondition {

    private final String _attributeName;
    private final String _comparator;
    private final Object _value;

    public QueryCondition(String attributeName, String comparator, Object value) {
        _attributeName = attributeName;
        _comparator = comparator;
        _value = value;
    }

    @Override
    public String getAttributeName() {
        return _attributeName;
    }

    @Override
    public String getComparator() {
        return _comparator;
    }

    @Override
    public Object getValue() {
        return _value;
    }
}
