/*
 * Maps a card store element to its own table, adding a single nullable label column to the
 * parent's values; equality and hashing cover the parent's result plus the label.
 */
package com.ralvavan.storekit.entity;

import com.ralvavan.storekit.entity.interfaces.StoreElementCardInterface;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable (tableName = StoreElementCard.DB_TABLE_NAME)
public class StoreElementCard extends StoreElement implements StoreElementCardInterface
{
    public static final String DB_TABLE_NAME = "StoreElementCard";

    public static final String LABEL_FIELD_NAME = "label";

    @DatabaseField (columnName = LABEL_FIELD_NAME)
    private String _label;

    @Override
    public String getLabel()
    {
        return _label;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // A null label adds 0, so with parent hash h a card without a label hashes to 31*h.
        result = 31 * result + (_label != null ? _label.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        // Exact class match is required, so a card never equals another kind of store element.
        if (o == null || getClass() != o.getClass())
            return false;

        if (!super.equals(o))
            return false;

        StoreElementCard that = (StoreElementCard) o;

        // Two null labels count as equal.
        return _label != null ? _label.equals(that._label) : that._label == null;

    }

    public void setLabel(String label)
    {
        _label = label;
    }
}
