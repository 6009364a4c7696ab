package com.ralvavan.dp.reader.gui.browsebar.matriceview;

import android.content.Context;

/**
 * The page cell of the page matrix on tablets; MatriceViewActivity gives it the wider tablet grid
 * width.
 */
public class MatricePageGridItemForTablet extends MatricePageGridItem {

    public MatricePageGridItemForTablet(Context context) {
        super(context);
    }
}
