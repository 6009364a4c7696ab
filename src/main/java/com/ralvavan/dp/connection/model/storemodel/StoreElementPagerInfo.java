/*
 * Marks an element for pager rendering by overriding the render read from metadata, even when
 * metadata is null.
 */
package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import java.util.Map;

public class StoreElementPagerInfo extends StoreElementInfo {

    public StoreElementPagerInfo(Context appContext, Map<String, Object> metadata) {
        super(appContext, metadata);

        _render = StoreElementRender.Pager;
    }
}
