/*
 * Holds one sort column and one direction for purchased issues and exposes them as strings or as a
 * two-entry map keyed field and asc. equals and hashCode compare both the column and the
 * direction.
 */
package com.ralvavan.dp.connection.model.request;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Entity used to indicate the ordering parameters for purchased issues
 */
public class PurchasedIssueOrder {

    public static final String ASC = "ASC"; //ascending order
    public static final String DESC = "DESC"; //descending order
    public static final String ORDER_FIELD = "field";
    public static final String ORDER_ASC = "asc";

    private boolean _isAscending; //set true for ascending order, false for descending order
    private PurchasedColumnOrderEnum _column;

    public PurchasedIssueOrder(@NonNull PurchasedColumnOrderEnum column, boolean isAscending) {
        this._column = column;
        this._isAscending = isAscending;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PurchasedIssueOrder that = (PurchasedIssueOrder) o;

        if (_isAscending != that._isAscending) return false;
        return _column == that._column;

    }

    /**
     * Returns the constant's name, such as publicationDate, not the column name publication_date
     * that getOrderMap sends.
     */
    public String getColumnString() {
        return _column.toString();
    }

    public boolean getOrderAscBoolean() {
        return _isAscending;
    }

    public String getOrderAscString() {
        return _isAscending ? ASC : DESC;
    }

    /**
     * @return order keys and value in a map
     */
    public Map<String, String> getOrderMap() {
        // For publicationDate in descending order the map is {field=publication_date, asc=DESC};
        // the asc key carries a direction string, not a boolean.
        Map<String, String> orderMap = new HashMap<>();
        orderMap.put(ORDER_FIELD, _column.getName());
        orderMap.put(ORDER_ASC, getOrderAscString());
        return orderMap;
    }

    @Override
    public int hashCode() {
        // Combines the column's hash with 1 for ascending or 0 for descending, matching the two
        // fields that equals compares.
        int result = _column != null ? _column.hashCode() : 0;
        result = 31 * result + (_isAscending ? 1 : 0);
        return result;
    }

    public enum PurchasedColumnOrderEnum {
        name("name"),
        availability("availability"),
        version("version"),
        publicationDate("publication_date");

        String _name;

        PurchasedColumnOrderEnum(String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }
    }
}
