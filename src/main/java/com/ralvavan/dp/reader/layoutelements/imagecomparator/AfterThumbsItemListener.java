/*
 * Connects the after-thumbnail gallery to the image comparator. Changes of the centered item open
 * a preview popup over the shared thumbnail list, and validation closes it and hands the position
 * to selectImage with false. That false is the only difference from BeforeThumbsItemListener.
 */
package com.ralvavan.dp.reader.layoutelements.imagecomparator;

import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinner;
import com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinnerNoInteraction;

import java.util.List;

/**
 * Follows the after thumbnails: the thumbnail under the center shows in a popup, the validated
 * one becomes the after image.
 */
class AfterThumbsItemListener implements GalleryAbsSpinner.OnItemSelectedChangeListener {

    private final LEImageComparator _comparator;
    private final List<BitmapWrapper> _thumbsWrappers;
    private final GalleryAbsSpinnerNoInteraction _gallery;

    AfterThumbsItemListener(LEImageComparator comparator, List<BitmapWrapper> thumbsWrappers, GalleryAbsSpinnerNoInteraction gallery) {
        _comparator = comparator;
        _thumbsWrappers = thumbsWrappers;
        _gallery = gallery;
    }

    @Override
    public void onItemSelectedChange(int position) {
        // The position indexes into the same thumbnail list that is passed along for the preview.
        _comparator.showPopup(position, _thumbsWrappers, _gallery);
    }

    /**
     * Changes made during layout are ignored, so no popup opens while the gallery positions
     * itself.
     */
    @Override
    public void onItemSelectedChangeInLayout(int position) {
    }

    @Override
    public void onItemValidated(int position) {
        // The popup is closed before the after image changes.
        _comparator.dismissPopup();
        _comparator.selectImage(false, position);
    }
}
