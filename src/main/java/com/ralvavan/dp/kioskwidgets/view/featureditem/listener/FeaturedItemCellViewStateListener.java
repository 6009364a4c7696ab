package com.ralvavan.dp.kioskwidgets.view.featureditem.listener;

/**
 * The steps of a cell in the featured item pager.
 */
public interface FeaturedItemCellViewStateListener {

    void preloadCellView();

    void cellViewIdle();

    void cellViewDragging();

    void cellViewOutOfScreen();

    void cellViewPreRemovedFromContainer();

    void cellViewPostRemovedFromContainer();
}
