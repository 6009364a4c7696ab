package com.ralvavan.dp.kioskwidgets.view.fresco.draweeview;

/**
 * Run by a {@link CacheSimpleDraweeView} when it loads an image with no connection.
 */
public interface ActionOnNoInternet {

    void action();
}
