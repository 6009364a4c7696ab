package com.ralvavan.storekit.entity.interfaces;

import com.ralvavan.storekit.entity.StoreElement;

import java.util.List;

/**
 * A store element holding other store elements
 */
public interface StoreElementContainerInterface extends StoreElementBannerInterface {

    List<StoreElement> getElements();
}
