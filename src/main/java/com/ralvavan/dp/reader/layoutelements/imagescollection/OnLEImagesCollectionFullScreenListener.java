/*
 * Callback that receives the images collection going full screen.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

public interface OnLEImagesCollectionFullScreenListener {
    void onLEImagesCollectionFullScreen(LEImagesCollection leImagesCollection);
}
