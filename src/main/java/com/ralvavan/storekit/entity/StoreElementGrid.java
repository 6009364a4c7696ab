/*
 * Maps a grid store element to its own table with four extra columns: a label, a see-all flag, a
 * minimum element count and an auto-fill flag. Objects come either from the no-argument
 * constructor, which ORMLite needs to build rows before filling columns, or by copying any grid
 * interface implementation. Equality and hashing extend the parent's with all four values.
 */
package com.ralvavan.storekit.entity;

import com.ralvavan.storekit.entity.interfaces.StoreElementGridInterface;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable (tableName = StoreElementGrid.DB_TABLE_NAME)
public class StoreElementGrid extends StoreElement implements StoreElementGridInterface
{
    public static final String DB_TABLE_NAME = "StoreElementGrid";

    public static final String LABEL_FIELD_NAME = "label";
    public static final String SEE_ALL_FIELD_NAME = "hasSeeAllButton";
    public static final String MIN_NUMBER_OF_ELEMENT_FIELD_NAME = "minNumberOfElements";
    public static final String AUTOFILL_FIELD_NAME = "autoFill";

    @DatabaseField (columnName = LABEL_FIELD_NAME)
    private String _label;

    @DatabaseField (columnName = SEE_ALL_FIELD_NAME)
    private boolean _hasSeeAllButton;

    @DatabaseField (columnName = MIN_NUMBER_OF_ELEMENT_FIELD_NAME)
    private int _minNumberOfElements;

    @DatabaseField (columnName = AUTOFILL_FIELD_NAME)
    private boolean _autoFill;

    public StoreElementGrid()
    {
        super();
    }

    // Passes the entity to the parent constructor, then copies the four grid values through the
    // setters; the entity must not be null, since its getters are called directly.
    public StoreElementGrid(StoreElementGridInterface entity)
    {
        super(entity);
        this.setLabel(entity.getLabel());
        this.setHasSeeAllButton(entity.hasSeeAllButton());
        this.setMinNumberOfElements(entity.getMinNumberOfElements());
        this.setAutoFill(entity.isAutoFill());
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (_label != null ? _label.hashCode() : 0);
        result = 31 * result + (_hasSeeAllButton ? 1 : 0);
        // The minimum count is added as a plain int; with parent hash h, a null label, see-all on,
        // minimum 3 and auto-fill off, the result is 31*(31*(961*h+1)+3).
        result = 31 * result + _minNumberOfElements;
        result = 31 * result + (_autoFill ? 1 : 0);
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

        StoreElementGrid that = (StoreElementGrid) o;

        // The primitive flags and the count are compared first, so the label is checked only once
        // those match; a null label equals only another null label.
        if (_hasSeeAllButton != that._hasSeeAllButton)
            return false;
        if (_minNumberOfElements != that._minNumberOfElements)
            return false;
        if (_autoFill != that._autoFill)
            return false;
        return _label != null ? _label.equals(that._label) : that._label == null;

    }

    @Override
    public String getLabel()
    {
        return _label;
    }

    @Override
    public int getMinNumberOfElements()
    {
        return _minNumberOfElements;
    }

    @Override
    public boolean hasSeeAllButton()
    {
        return _hasSeeAllButton;
    }

    @Override
    public boolean isAutoFill()
    {
        return _autoFill;
    }

    public void setAutoFill(boolean autoFill)
    {
        _autoFill = autoFill;
    }

    public void setHasSeeAllButton(boolean hasSeeAllButton)
    {
        _hasSeeAllButton = hasSeeAllButton;
    }

    public void setLabel(String label)
    {
        _label = label;
    }

    public void setMinNumberOfElements(int minNumberOfElements)
    {
        _minNumberOfElements = minNumberOfElements;
    }
}
