/*
 * Abstract base for elements that group other elements. When metadata is given, it forces the
 * render to Container, overriding whatever render key the base constructor read.
 */
package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import java.util.List;
import java.util.Map;

public abstract class StoreElementContainerInfo extends StoreElementInfo {

    /**
     * Not filled from metadata; stays null until setElementInfos is called.
     */
    protected List<StoreElementInfo> _elementInfos;

    /***
     * Constructor using metadata
     *
     * @param metadata Metadata
     */
    public StoreElementContainerInfo(Context appContext, Map<String, Object> metadata) {

        super(appContext, metadata);

        if (metadata != null) {
            _render = StoreElementRender.Container;
        }
    }

    public List<StoreElementInfo> getElementInfos() {
        return _elementInfos;
    }

    public void setElementInfos(List<StoreElementInfo> elementInfos) {
        this._elementInfos = elementInfos;
    }
}
