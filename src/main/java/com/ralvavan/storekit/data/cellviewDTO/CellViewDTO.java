/*
 * Base cell data holding an id and layout height, width and ratio. Only the id affects equality
 * and hashCode, so two cells with the same id but different sizes are equal.
 */
package com.ralvavan.storekit.data.cellviewDTO;

public class CellViewDTO {

    protected String _id;
    protected int _layoutHeight;
    protected int _layoutWidth;
    protected float _ratio;

    public CellViewDTO(String id) {
        this._id = id;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Because of the getClass check, an instance of a subclass never equals a base instance
        // that has the same id.
        if (o == null || getClass() != o.getClass()) return false;
        final CellViewDTO that = (CellViewDTO) o;
        // True when both ids are null or both are equal strings.
        return !(this._id != null ? !this._id.equals(that._id) : that._id != null);
    }

    public String getId() {
        return _id;
    }

    public int getLayoutHeight() {
        return _layoutHeight;
    }

    public int getLayoutWidth() {
        return _layoutWidth;
    }

    public float getRatio() {
        return _ratio;
    }

    @Override
    public int hashCode() {
        return _id != null ? _id.hashCode() : 0;
    }

    public void setId(String id) {
        this._id = id;
    }

    public void setLayoutHeight(int layoutHeight) {
        this._layoutHeight = layoutHeight;
    }

    public void setLayoutWidth(int layoutWidth) {
        this._layoutWidth = layoutWidth;
    }

    public void setRatio(final float ratio) {
        this._ratio = ratio;
    }
}
