package com.ralvavan.dp.reader.layoutelements.slice;

/**
 * Hears the end of a strip's flip.
 */
public interface StripAnimationListener {

    void onStripFlipped(PartialImageView stripFlipped);
}
