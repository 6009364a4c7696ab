/*
 * Cell data for a StoreModel that adds a display name; equals and hashCode extend the parent's
 * with it.
 */
package com.ralvavan.storekit.data.cellviewDTO;

import com.ralvavan.storekit.entity.StoreModel;

public class StoreModelCellViewDTO extends StoreKitCellViewDTO {

    private String _displayName;

    public StoreModelCellViewDTO(String storeModelId) {
        super(storeModelId);
    }

    /**
     * The model must be non-null. Only its id and display name are copied; title, subtitle and
     * covers stay null.
     */
    public StoreModelCellViewDTO(StoreModel storeModel) {
        super(storeModel.getId());
        this._displayName = storeModel.getDisplayName();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final StoreModelCellViewDTO that = (StoreModelCellViewDTO) o;

        return this._displayName != null ? this._displayName.equals(that._displayName) : that._displayName == null;
    }

    public String getDisplayName() {
        return _displayName;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (this._displayName != null ? this._displayName.hashCode() : 0);
        return result;
    }

    public void setDisplayName(String displayName) {
        this._displayName = displayName;
    }
}
