package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.content.Context;

/**
 * The tile view of a PDF layout element (LEPDF): the same tiled rendering as the background page's
 * TileView.
 */
public class PDFTileView extends TileView {

    /**
     * Told when the visible tiles, then all tiles, of a tile view are drawn.
     */
    public interface TileViewLoadListener {

        void onTilesLoaded(AbsTileView view);

        void onAllTilesLoaded(AbsTileView view);
    }

    public PDFTileView(Context context) {
        super(context);
    }
}
