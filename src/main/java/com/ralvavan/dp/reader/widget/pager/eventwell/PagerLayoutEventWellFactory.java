/*
 * Picks the pager's event well class from the document's navigation mode. Each call returns a new
 * instance bound to the given PagerLayout.
 */
package com.ralvavan.dp.reader.widget.pager.eventwell;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

/**
 * Gives the event well of a pager for the document's navigation mode.
 */
public class PagerLayoutEventWellFactory {

    public static PagerLayoutEventWell getPagerlayoutEventWell(PagerLayout pagerLayout, AVEDocument.NavigationModeType type) {
        // A null mode falls back to the swipe well, as SWIPE and any unlisted value do.
        if (type == null) {
            return new PagerLayoutSwipeEventWell(pagerLayout);
        }
        switch (type) {
            case NONE:
                return new PagerLayoutNoEventWell(pagerLayout);
            case SCROLL:
                return new PagerLayoutScrollEventWell(pagerLayout);
            case TAB:
                // TAB uses the plain tab well with its flag set to false; TAB_OVERLAY has its own
                // class.
                return new PagerLayoutTabEventWell(pagerLayout, false);
            case TAB_OVERLAY:
                return new PagerLayoutTabOverlayEventWell(pagerLayout);
            case SWIPE:
            default:
                return new PagerLayoutSwipeEventWell(pagerLayout);
        }
    }
}
