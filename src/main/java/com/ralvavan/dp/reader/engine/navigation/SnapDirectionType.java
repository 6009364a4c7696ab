/*
 * Five constants: NONE plus four sides; ILayoutPager.preload and unload take one.
 */
package com.ralvavan.dp.reader.engine.navigation;

public enum SnapDirectionType {
    NONE, LEFT, RIGHT, TOP, BOTTOM
}
