package com.ralvavan.dp.reader.gallery;

/**
 * Told when an image of the gallery is double tapped.
 */
public interface GalleryItemListener {

    void onGalleryItemDoubleTapPressed(ImageGalleryItem galleryItem);
}
