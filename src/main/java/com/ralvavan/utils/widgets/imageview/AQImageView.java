/*
 * Plain ImageView subclass adding no behaviour of its own, with constructors for code and for XML
 * inflation.
 */
package com.ralvavan.utils.widgets.imageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view of the framework's grids.
 */
public class AQImageView extends ImageView {

    public AQImageView(Context context) {
        super(context);
    }

    public AQImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
