/*
 * Video banner contract that extends the media banner with flags for autoplay, looping, a public
 * provider and resizing.
 */
package com.ralvavan.storekit.entity.interfaces;

/**
 * A video banner store element
 */
public interface StoreElementVideoBannerInterface extends StoreElementMediaBannerInterface {

    boolean isAutoPlay();

    boolean isLoop();

    boolean isProviderPublic();

    boolean isResizable();
}
