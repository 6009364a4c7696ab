/*
 * Holds the data every cell view shares: how and where the cell links, which image ids it shows
 * and whether a banner action is enabled. The image, video and web cell models extend it and add
 * their own media fields. The fields are protected, so subclasses can read them directly, and
 * setters let callers change any of them after construction.
 */
package com.ralvavan.dp.kioskwidgets.model.cellview;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;

import java.util.List;

public class CellViewModel {

    protected FeaturedItemInfo.FeaturedItemLinkType _mediaLinkType;
    protected String _mediaLinkSrc;
    /**
     * Stored as given and not copied, so later changes to the caller's list show through here.
     */
    protected List<String> _mediaImageIds;
    protected boolean _actionInBannerEnable;

    public CellViewModel(FeaturedItemInfo.FeaturedItemLinkType mediaLinkType, String mediaLinkSrc, List<String> imageIds, boolean actionInBannerEnable) {
        _mediaLinkType = mediaLinkType;
        _mediaLinkSrc = mediaLinkSrc;
        _mediaImageIds = imageIds;
        _actionInBannerEnable = actionInBannerEnable;
    }

    public List<String> getMediaImageIds() {
        return _mediaImageIds;
    }

    public String getMediaLinkSrc() {
        return _mediaLinkSrc;
    }

    public FeaturedItemInfo.FeaturedItemLinkType getMediaLinkType() {
        return _mediaLinkType;
    }
    
    public boolean isActionInBannerEnable() {
        return _actionInBannerEnable;
    }

    public void setActionInBannerEnable(boolean actionInBannerEnable) {
        _actionInBannerEnable = actionInBannerEnable;
    }

    public void setMediaImageIds(List<String> mediaImageIds) {
        _mediaImageIds = mediaImageIds;
    }

    public void setMediaLinkSrc(String mediaLinkSrc) {
        _mediaLinkSrc = mediaLinkSrc;
    }

    public void setMediaLinkType(FeaturedItemInfo.FeaturedItemLinkType mediaLinkType) {
        _mediaLinkType = mediaLinkType;
    }
    
}
