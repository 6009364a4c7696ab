/*
 * Image view that, on every size change, makes its ClippingImageView activate the selection for
 * the current orientation and then remap both selections to the new image bounds.
 */
package com.ralvavan.dp.reader.layoutelements.cameracapture;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ImageView;

class PictureImageView extends ImageView
{
    final ClippingImageView clippingImageView;


    PictureImageView(ClippingImageView clippingImageView, Context context)
    {
        super(context);
        this.clippingImageView = clippingImageView;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {

        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            clippingImageView.showVerticalSelectionView();
        }
        else if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            clippingImageView.showHorizontalSelectionView();
        }

        super.onSizeChanged(w, h, oldw, oldh);

        // Passing false keeps each selection at its previous position relative to the image
        // instead of rebuilding defaults.
        clippingImageView.updateSelectionRectBounds(false);
    }
}
