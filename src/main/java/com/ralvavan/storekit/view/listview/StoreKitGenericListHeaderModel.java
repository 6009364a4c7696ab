/*
 * Holds the state of one list header: an id, a title, a flag for a "see all" control, the cell
 * data shown under the header and a connection error. Every field is plain mutable state set by
 * the constructor and replaced by setters, with no checks or copying.
 */
package com.ralvavan.storekit.view.listview;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;

import java.util.List;

public class StoreKitGenericListHeaderModel {
    private String _id;
    private String _title;
    private boolean _hasSeeAll;
    private List<StoreKitCellViewDTO> _dataset;
    private ConnectionError _error;

    public StoreKitGenericListHeaderModel(String id, String title, boolean hasSeeAll, List<StoreKitCellViewDTO> dataset, @NonNull ConnectionError connectionError) {
        _id = id;
        _title = title;
        // The caller's list reference itself is stored, so later changes to that list are seen
        // through getDataset.
        _dataset = dataset;
        _hasSeeAll = hasSeeAll;
        _error = connectionError;
    }

    public List<StoreKitCellViewDTO> getDataset() {
        return _dataset;
    }

    public ConnectionError getError() {
        return _error;
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public boolean hasSeeAll() {
        return _hasSeeAll;
    }

    public void setDataset(List<StoreKitCellViewDTO> dataset) {
        _dataset = dataset;
    }

    public void setError(ConnectionError _error) {
        this._error = _error;
    }

    public void setHasSeeAll(boolean _hasSeeAll) {
        this._hasSeeAll = _hasSeeAll;
    }

    public void setId(String id) {
        _id = id;
    }

    public void setTitle(String _title) {
        this._title = _title;
    }
}
