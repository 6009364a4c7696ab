/*
 * Extends the shared cell data with a video source and three playback flags: autoplay, loop and
 * cached. The short constructor passes to the full one with all three flags false, and setters let
 * each flag and the source be changed later.
 */
package com.ralvavan.dp.kioskwidgets.model.cellview;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;

import java.util.List;

public class VideoCellViewModel extends CellViewModel {

    private String _mediaSrc;

    private boolean _autoplay;

    private boolean _loop;

    private boolean _cached;

    /**
     * Same as the full constructor with autoplay, loop and cached all false.
     */
    public VideoCellViewModel(FeaturedItemInfo.FeaturedItemLinkType mediaLinkType, String mediaLinkSrc,
                              String mediaSrc, boolean actionInBannerEnable, List<String> imageIds) {
        this(mediaLinkType, mediaLinkSrc, mediaSrc, actionInBannerEnable, imageIds, false, false, false);
    }

    /**
     * Unlike the image cell, the media source comes third and the cell image ids fifth, before the
     * three flags, which are stored as given.
     */
    public VideoCellViewModel(FeaturedItemInfo.FeaturedItemLinkType mediaLinkType, String mediaLinkSrc,
                              String mediaSrc, boolean actionInBannerEnable, List<String> imageIds, boolean autoplay, boolean loop, boolean cached) {
        super(mediaLinkType, mediaLinkSrc, imageIds, actionInBannerEnable);
        _mediaSrc = mediaSrc;
        _autoplay = autoplay;
        _loop = loop;
        _cached = cached;
    }

    public String getMediaSrc() {
        return _mediaSrc;
    }

    public boolean isAutoplay() {
        return _autoplay;
    }

    public boolean isCached() {
        return _cached;
    }

    public boolean isLoop() {
        return _loop;
    }

    public void setAutoplay(boolean autoplay) {
        _autoplay = autoplay;
    }

    public void setCached(boolean cached) {
        _cached = cached;
    }

    public void setLoop(boolean loop) {
        _loop = loop;
    }

    public void setMediaSrc(String mediaSrc) {
        _mediaSrc = mediaSrc;
    }

}
