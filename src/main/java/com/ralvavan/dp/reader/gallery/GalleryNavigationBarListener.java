package com.ralvavan.dp.reader.gallery;

/**
 * The buttons of the gallery navigation bar.
 */
public interface GalleryNavigationBarListener {

    void onQuitButtonPressed();

    void onGalleryButtonPressed();

    void onFullscreenButtonPressed();

    void onDetailButtonPressed();
}
