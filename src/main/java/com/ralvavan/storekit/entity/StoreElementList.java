/*
 * Maps a list store element to its own table with a label, a see-all flag, a has-limit flag and an
 * integer limit. It is built either empty for the ORM or by copying any list interface
 * implementation. Its equality and hashing extend the parent's with all four values.
 */
package com.ralvavan.storekit.entity;

import com.ralvavan.storekit.entity.interfaces.StoreElementListInterface;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable (tableName = StoreElementList.DB_TABLE_NAME)
public class StoreElementList extends StoreElement implements StoreElementListInterface
{
    public static final String DB_TABLE_NAME = "StoreElementList";

    public static final String LABEL_FIELD_NAME = "label";
    public static final String HAS_SEE_ALL_FIELD_NAME = "hasSeeAllButton";
    public static final String HAS_LIMIT_FIELD_NAME = "hasLimit";
    public static final String LIST_LIMIT_FIELD_NAME = "limit";

    @DatabaseField (columnName = LABEL_FIELD_NAME)
    private String _label;

    @DatabaseField (columnName = HAS_SEE_ALL_FIELD_NAME)
    private boolean _hasSeeAllButton;

    @DatabaseField (columnName = HAS_LIMIT_FIELD_NAME)
    private boolean _hasLimit;

    @DatabaseField (columnName = LIST_LIMIT_FIELD_NAME)
    private int _limit;

    public StoreElementList()
    {
        super();
    }

    // Copies the label, limit, has-limit flag and see-all flag after the parent constructor has
    // taken the entity; the entity must not be null, since its getters are called directly.
    public StoreElementList(StoreElementListInterface entity)
    {
        super(entity);
        this.setLabel(entity.getLabel());
        // Limit and has-limit flag are independent columns; the limit is kept even when the flag
        // is off, and both take part in equality.
        this.setLimit(entity.getLimit());
        this.setHasLimit(entity.hasLimit());
        this.setHasSeeAllButton(entity.hasSeeAllButton());
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (_label != null ? _label.hashCode() : 0);
        // With parent hash h, a null label, limit 10 and both flags off, the result is
        // 961*(961*h+10), since the two false flags add 0 after each multiplication.
        result = 31 * result + _limit;
        result = 31 * result + (_hasLimit ? 1 : 0);
        result = 31 * result + (_hasSeeAllButton ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        if (!super.equals(o))
            return false;

        StoreElementList that = (StoreElementList) o;

        if (_limit != that._limit)
            return false;
        if (_hasLimit != that._hasLimit)
            return false;
        if (_hasSeeAllButton != that._hasSeeAllButton)
            return false;
        return _label != null ? _label.equals(that._label) : that._label == null;

    }

    @Override
    public String getLabel()
    {
        return _label;
    }

    @Override
    public int getLimit()
    {
        return _limit;
    }

    @Override
    public boolean hasLimit()
    {
        return _hasLimit;
    }

    @Override
    public boolean hasSeeAllButton()
    {
        return _hasSeeAllButton;
    }

    public void setHasLimit(boolean hasLimit)
    {
        _hasLimit = hasLimit;
    }

    public void setHasSeeAllButton(boolean hasSeeAllButton)
    {
        _hasSeeAllButton = hasSeeAllButton;
    }

    public void setLabel(String label)
    {
        _label = label;
    }

    public void setLimit(int limit)
    {
        _limit = limit;
    }
}
