package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;

import java.util.List;

/**
 * Told which pages are visible once the reader has settled on them.
 */
public interface OnPageVisibleListener {
    void onPageVisible(List<PagePositionLocation> pageLocationList, AVEDocument document);

    /**
     * Gathers the per-container page events into one list of visible locations.
     */
    interface Consolidator {
        void onPagePositionLocationSpreadEvent(LayoutContainer caller, int pageIndex);
    }
}
