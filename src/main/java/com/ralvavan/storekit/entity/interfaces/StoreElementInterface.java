/*
 * Base read contract that the banner, card, grid, list, native and pager element interfaces
 * extend: layout values such as height, order, colour, hidden and sticky, plus references, image
 * ids, render, type, target and the owning StoreModel.
 */
package com.ralvavan.storekit.entity.interfaces;

import com.ralvavan.storekit.entity.StoreElement;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.entity.enums.StoreElementTarget;
import com.ralvavan.storekit.entity.enums.StoreElementType;

import java.util.List;

/**
 * An element of a store model
 */
public interface StoreElementInterface {

    String getBackgroundColor();

    StoreElement.Content getContent();

    /**
     * Returns a plain Object, so a caller must cast it to whatever type it expects.
     */
    Object getExtraFields();

    int getHeight();

    String getId();

    List<String> getImageIdList();

    int getOrder();

    String getReference();

    List<String> getReferences();

    StoreElementRender getRender();

    StoreModel getStoreModel();

    StoreElementTarget getTarget();

    StoreElementType getType();

    boolean hasBackgroundColor();

    boolean isHidden();

    boolean isSticky();

    /**
     * The only setter in this contract, so the references list is the one value callers can
     * replace through it.
     */
    void setReferences(List<String> references);
}
