/*
 * Shared cell data for store items: cover params, title, subtitle, parent title, a DescriptionType
 * for the title and for the subtitle, a numeric type and an item class. Subclasses call one of the
 * two constructors and extend equals and hashCode. Equality covers the id, item class, cover
 * params, title and subtitle. The parent title, the description types and the type are left out,
 * so cells that differ only in those are equal.
 */
package com.ralvavan.storekit.data.cellviewDTO;

import android.content.Context;
import android.graphics.Point;

import com.ralvavan.dp.kioskwidgets.model.utils.CoverParams;
import com.ralvavan.storekit.data.DescriptionType;

import java.util.List;

public class StoreKitCellViewDTO extends CellViewDTO {

    protected CoverParams _coverParams;
    protected String _title;
    protected String _subtitle;
    protected String _parentTitle;
    /**
     * Defaults to none, whose getDescriptionText returns an empty string.
     */
    protected DescriptionType _titleType = DescriptionType.none;
    protected DescriptionType _subtitleType = DescriptionType.none;
    protected int _type;
    protected Class _itemClass;

    public StoreKitCellViewDTO(String id) {
        super(id);
    }

    /**
     * Builds CoverParams from the cover list; the id-only constructor leaves coverParams null.
     */
    public StoreKitCellViewDTO(String id, List<String> listCover, String title, String subtitle) {
        super(id);
        this._coverParams = new CoverParams(listCover);
        this._title = title;
        this._subtitle = subtitle;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // super.equals checks the exact class and the id first.
        if (!super.equals(o)) return false;

        final StoreKitCellViewDTO that = (StoreKitCellViewDTO) o;

        if (this._itemClass != null ? !this._itemClass.equals(that._itemClass) : that._itemClass != null)
            return false;
        if (this._coverParams != null ? !this._coverParams.equals(that._coverParams) : that._coverParams != null)
            return false;
        if (this._title != null ? !this._title.equals(that._title) : that._title != null) return false;
        return !(this._subtitle != null ? !this._subtitle.equals(that._subtitle) : that._subtitle != null);
    }

    public CoverParams getCoverParams() {
        return _coverParams;
    }

    public String getCoverUrl(Context context, Point point) {
        // Returns an empty string here whatever context and size are passed.
        return "";
    }

    public Class getItemClass() {
        return _itemClass;
    }

    public String getParentTitle() {
        return _parentTitle;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public DescriptionType getSubtitleType() {
        return _subtitleType;
    }

    public String getTitle() {
        return _title;
    }

    public DescriptionType getTitleType() {
        return _titleType;
    }

    public int getType() {
        return _type;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields, in the same order, that equals compares.
        int result = super.hashCode();
        result = 31 * result + (this._itemClass != null ? this._itemClass.hashCode() : 0);
        result = 31 * result + (this._coverParams != null ? this._coverParams.hashCode() : 0);
        result = 31 * result + (this._title != null ? this._title.hashCode() : 0);
        result = 31 * result + (this._subtitle != null ? this._subtitle.hashCode() : 0);
        return result;
    }

    public void setCoverParams(final CoverParams coverParams) {
        this._coverParams = coverParams;
    }

    public void setItemClass(final Class itemClass) {
        this._itemClass = itemClass;
    }

    public void setParentTitle(final String parentTitle) {
        this._parentTitle = parentTitle;
    }

    public void setSubtitle(String subtitle) {
        this._subtitle = subtitle;
    }

    public void setSubtitleType(final DescriptionType subtitleType) {
        this._subtitleType = subtitleType;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public void setTitleType(final DescriptionType titleType) {
        this._titleType = titleType;
    }

    public void setType(final int type) {
        _type = type;
    }
}
