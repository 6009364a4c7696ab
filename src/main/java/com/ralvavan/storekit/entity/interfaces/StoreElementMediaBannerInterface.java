package com.ralvavan.storekit.entity.interfaces;

/**
 * A media (web) banner store element
 */
public interface StoreElementMediaBannerInterface extends StoreElementBannerInterface {

    boolean isCacheEnable();

    boolean isUserInteractionEnable();
}
