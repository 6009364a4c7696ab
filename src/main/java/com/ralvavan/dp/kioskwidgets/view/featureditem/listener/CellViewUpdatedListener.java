package com.ralvavan.dp.kioskwidgets.view.featureditem.listener;

import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.model.cellview.CellViewModel;

/**
 * Takes the item a cell shows, complete or still partial.
 */
public interface CellViewUpdatedListener<T extends CellViewModel> {

    void cellViewUpdated(CellViewItem<T> cellViewItem);

    void cellViewUpdatedTemp(CellViewItem<T> cellViewItem);
}
