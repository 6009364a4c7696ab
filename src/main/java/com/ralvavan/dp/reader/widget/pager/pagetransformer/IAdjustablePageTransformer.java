package com.ralvavan.dp.reader.widget.pager.pagetransformer;

import android.view.View;

/**
 * Moves a page of the pager according to its position (-1 left/up, 0 centre, 1 right/down), along
 * the pager's orientation.
 */
public interface IAdjustablePageTransformer {

    void transformPage(View view, float xPosition);

    void setOrientation(int orientation);

    int getOrientation();
}
