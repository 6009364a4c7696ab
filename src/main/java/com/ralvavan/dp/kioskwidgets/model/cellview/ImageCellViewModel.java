/*
 * Extends the shared cell data with what an image cell needs: a block of parallax HTML, the ids of
 * the parallaxed elements and the ids of background images. These three fields are set only by the
 * constructor and have no setters.
 */
package com.ralvavan.dp.kioskwidgets.model.cellview;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;

import java.util.List;

public class ImageCellViewModel extends CellViewModel {

    private String _parallaxedElementHtml;
    private List<String> _parallaxedElementIdsList;
    private List<String> _backgroundImageIds;

    /**
     * Argument order differs from field order: the parallaxed element ids come third and the cell
     * image ids sixth, so callers must match positions.
     */
    public ImageCellViewModel(FeaturedItemInfo.FeaturedItemLinkType mediaLinkType, String mediaLinkSrc,
                              List<String> parallaxedElementIds, boolean actionInBannerEnable, String parallaxedElementHtml, List<String> imageIds,
                              List<String> backgroundImagesIds) {
        super(mediaLinkType, mediaLinkSrc, imageIds, actionInBannerEnable);

        _parallaxedElementHtml = parallaxedElementHtml;
        _parallaxedElementIdsList = parallaxedElementIds;
        _backgroundImageIds = backgroundImagesIds;
    }

    public List<String> getBackgroundImageIds() {
        return _backgroundImageIds;
    }

    public String getParallaxedElementHtml() {
        return _parallaxedElementHtml;
    }

    public List<String> getParallaxedElementIdsList() {
        return _parallaxedElementIdsList;
    }
}
