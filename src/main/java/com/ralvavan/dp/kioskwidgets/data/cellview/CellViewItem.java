/*
 * Holds what one cell in a cell view needs: an id, a model of type T bounded by CellViewModel, a
 * featured media type and a click listener. All four are set by the constructor and can each be
 * replaced through its own setter. Nothing is checked or copied, so the getters return the exact
 * references last stored, null included.
 */
package com.ralvavan.dp.kioskwidgets.data.cellview;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.kioskwidgets.model.cellview.CellViewModel;
import com.ralvavan.dp.kioskwidgets.view.cellview.listener.OnCellViewClick;

public class CellViewItem<T extends CellViewModel> {

    // fields
    // -------------------------------------------------------------------------
    private String _id;
    /**
     * Because T is bounded by CellViewModel, getData returns the concrete model type without a
     * cast.
     */
    private T _data;
    private FeaturedItemInfo.FeaturedItemMediaType _mediaType;
    private OnCellViewClick<T> _cellViewListener;

    // constructors
    // -------------------------------------------------------------------------
    public CellViewItem(final String id, final T model, final FeaturedItemInfo.FeaturedItemMediaType mediaType, final OnCellViewClick cellViewListener) {
        _id = id;
        _data = model;
        _mediaType = mediaType;
        // The parameter is the raw OnCellViewClick, so any listener is accepted and stored as
        // OnCellViewClick<T> through an unchecked conversion.
        _cellViewListener = cellViewListener;
    }

    // getters & setters
    // -------------------------------------------------------------------------
    public OnCellViewClick<T> getCellViewListener() {
        return _cellViewListener;
    }

    public T getData() {
        return _data;
    }

    public String getId() {
        return _id;
    }

    public FeaturedItemInfo.FeaturedItemMediaType getMediaType() {
        return _mediaType;
    }

    /**
     * Like the constructor, this takes the raw type, so its argument is not checked against T.
     */
    public void setCellViewListener(final OnCellViewClick cellViewListener) {
        this._cellViewListener = cellViewListener;
    }

    public void setData(final T data) {
        this._data = data;
    }

    public void setId(final String id) {
        this._id = id;
    }

    public void setMediaType(final FeaturedItemInfo.FeaturedItemMediaType mediaType) {
        this._mediaType = mediaType;
    }
}
