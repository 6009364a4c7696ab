package com.ralvavan.dp.kioskwidgets.view.cellview.listener;

/**
 * Told by a cell when it starts an action (a video plays) and when its display is done.
 */
public interface CellViewStateListener {

    void cellViewActionInProgress();

    void cellViewDisplayFinished();
}
