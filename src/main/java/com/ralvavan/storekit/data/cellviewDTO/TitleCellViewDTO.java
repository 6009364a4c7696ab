/*
 * Cell data for a Title: name, description, creation date and header image list. The id-only
 * constructor leaves these null. equals and hashCode add the four fields to the parent's.
 */
package com.ralvavan.storekit.data.cellviewDTO;

import android.support.annotation.NonNull;

import com.ralvavan.dp.kioskkit.model.Title;

import java.util.Date;
import java.util.List;

public class TitleCellViewDTO extends StoreKitCellViewDTO {

    private String _name;
    private String _description;
    private Date _creationDate;
    private List<String> _headerImageList;

    public TitleCellViewDTO(String titleId) {
        super(titleId);
    }

    /**
     * The title's name goes into _name, not the inherited _title, so the parent's title comparison
     * sees null unless setTitle is called.
     */
    public TitleCellViewDTO(@NonNull final Title title) {
        super(title.getId());

        this._name = title.getName();
        this._description = title.getDescription();
        this._headerImageList = title.getHeaderImages();
        this._creationDate = title.getCreationDate();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final TitleCellViewDTO that = (TitleCellViewDTO) o;

        if (this._name != null ? !this._name.equals(that._name) : that._name != null)
            return false;
        if (this._description != null ? !this._description.equals(that._description) : that._description != null)
            return false;
        // Date equality compares the exact millisecond instant.
        if (this._creationDate != null ? !this._creationDate.equals(that._creationDate) : that._creationDate != null)
            return false;
        return !(this._headerImageList != null ? !this._headerImageList.equals(that._headerImageList) : that._headerImageList != null);
    }

    public Date getCreationDate() {
        return _creationDate;
    }

    public String getDescription() {
        return _description;
    }

    public List<String> getHeaderImageList() {
        return _headerImageList;
    }

    public String getName() {
        return _name;
    }

    @Override
    public int hashCode() {
        // Hashes the parent fields first, then the four fields in the order equals checks them.
        int result = super.hashCode();
        result = 31 * result + (this._name != null ? this._name.hashCode() : 0);
        result = 31 * result + (this._description != null ? this._description.hashCode() : 0);
        result = 31 * result + (this._creationDate != null ? this._creationDate.hashCode() : 0);
        result = 31 * result + (this._headerImageList != null ? this._headerImageList.hashCode() : 0);
        return result;
    }

    public void setCreationDate(Date creationDate) {
        this._creationDate = creationDate;
    }

    public void setDescription(String description) {
        this._description = description;
    }

    public void setHeaderImageList(List<String> headerImageList) {
        this._headerImageList = headerImageList;
    }

    public void setName(String name) {
        this._name = name;
    }
}
