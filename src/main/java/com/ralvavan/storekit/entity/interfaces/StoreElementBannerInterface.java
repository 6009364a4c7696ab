/*
 * Banner contract that adds parallax data, an HTML string and a list of element ids, plus a
 * hasParallax flag.
 */
package com.ralvavan.storekit.entity.interfaces;

import java.util.List;

/**
 * A banner store element
 */
public interface StoreElementBannerInterface extends StoreElementInterface {

    String getParallaxElementHtml();

    List<String> getParallaxElementIdList();

    boolean hasParallax();
}
