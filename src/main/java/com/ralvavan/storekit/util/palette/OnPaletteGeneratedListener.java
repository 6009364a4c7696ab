package com.ralvavan.storekit.util.palette;

import android.support.v7.graphics.Palette;

/**
 * Told when a palette has been generated
 */
public interface OnPaletteGeneratedListener {

    void onPaletteGenerated(Palette palette);
}
