/*
 * Extends the shared cell data with one media source string for a web cell, set once by the
 * constructor and read back through its getter.
 */
package com.ralvavan.dp.kioskwidgets.model.cellview;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;

import java.util.List;

public class WebCellViewModel extends CellViewModel {

    private String _mediaSrc;

    public WebCellViewModel(FeaturedItemInfo.FeaturedItemLinkType mediaLinkType, String mediaLinkSrc,
                            String mediaSrc, boolean actionInBannerEnable, List<String> imageIds) {
        super(mediaLinkType, mediaLinkSrc, imageIds, actionInBannerEnable);
        _mediaSrc = mediaSrc;
    }

    public String getMediaSrc() {
        return _mediaSrc;
    }

}
