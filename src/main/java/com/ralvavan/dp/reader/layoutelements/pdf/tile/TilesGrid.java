/*
 * Splits a page scaled to one zoom level into a row-major matrix of square tiles and applies
 * operations across all of them. The constructor sizes the grid with ceil and gives each tile its
 * pixel rectangle, zoom and distance from the origin. render loads visible tiles that are not yet
 * loaded and resets tiles that are off-screen or have a pending generation. draw paints only
 * visible tiles, and the iterator walks the grid row by row.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import java.util.Iterator;

public class TilesGrid implements Iterable<Tile>{

    /** The document page */
    protected DocumentPage _document;

    /** the tile's size */
    protected int _tileSize;

    /** the tile's grid params */
    protected Tile[][] _tilesGrid;

    protected float _scaledHeight;
    protected float _scaledWidth;

    protected float _zoom;

    protected Point _pivot;

    @SuppressLint("NewApi")
    public TilesGrid(DocumentPage document, float zoom, float scaledWidth, float scaledHeight, int tileSize) {
        _document = document;
        _zoom = zoom;
        this._scaledWidth = scaledWidth;
        this._scaledHeight = scaledHeight;
        _tileSize = tileSize;
        int columns;
        int rows;

        // Rounding up covers partial edge tiles. For example, a width of 700 with 320-pixel tiles
        // gives 3 columns, and the last column extends to 960.
        columns = (int) Math.ceil(scaledWidth * 1.0f / tileSize);
        rows = (int) Math.ceil(_scaledHeight * 1.0f / tileSize);
        _tilesGrid = new Tile[rows][columns];
        for (int row = 0; row < _tilesGrid.length; row++) {
            for (int column = 0; column < _tilesGrid[row].length; column++) {
                Tile tile = createTile(column, row, tileSize);
                _tilesGrid[row][column] = tile;
            }
        }
    }


    /**
     * i holds the column and j the row. The rectangle is in scaled page pixels, and _distance is
     * the distance from the top-left corner to the tile centre. For example, tile (1, 0) at size
     * 320 has centre (480, 160) and distance about 505.
     */
    private Tile createTile(int column, int row, int tileSize) {
        Tile tile = new Tile();
        tile.i = column;
        tile.j = row;
        tile._grid = this;
        RectF rectF = new RectF();

        tile._targetRect = rectF;
        rectF.left = column * tileSize;
        rectF.top = row * tileSize;
        rectF.right = rectF.left + tileSize;
        rectF.bottom = rectF.top + tileSize;
        tile._zoom = _zoom;
        tile._tileSize = tileSize;
        tile._distance = (int)Math.sqrt(
                Math.pow(rectF.centerX(),2)
                        +
                        Math.pow(tile._targetRect.centerY(),2)
        );
        return tile;
    }

    public void cancel() {
        for (int i = 0; i < _tilesGrid.length; i++) {
            for (int j = 0; j < _tilesGrid[0].length; j++) {
                _tilesGrid[i][j].cancel();
            }
        }
    }

    public void draw(Canvas c, boolean fastRender, float alpha) {
        for (int i = 0; i < _tilesGrid.length; i++) {
            for (int j = 0; j < _tilesGrid[0].length; j++) {
                Tile tile = _tilesGrid[i][j];
                if(_document.isVisible(tile)){
                    tile.draw(c, fastRender, alpha);
                }
            }
        }
    }

    @Override
    public Iterator<Tile> iterator() {
        return new GridIterator();
    }

    /**
     * The order of the checks matters. A visible tile that is not loaded renders even if a
     * generation is pending, a loaded visible tile with a pending generation is reset, and any
     * invisible tile is reset.
     */
    public void render() {

        for (int i = 0; i < _tilesGrid.length; i++) {
            for (int j = 0; j < _tilesGrid[0].length; j++) {
                Tile tile = _tilesGrid[i][j];
                if(!tile._isLoaded && _document.isVisible(tile)){
                    tile.render();
                }else if(tile._genBmp!=null || !_document.isVisible(tile)){
                    tile.reset();

                }
            }
        }
    }

    public void reset(){
        for (int i = 0; i < _tilesGrid.length; i++) {
            for (int j = 0; j < _tilesGrid[0].length; j++) {
                _tilesGrid[i][j].reset();
            }
        }
    }


    /**
     * Iterator implementation
     */
    public class GridIterator implements Iterator<Tile>{
        int j = 0;
        int i = 0;

        @Override
        public boolean hasNext() {
            if(_tilesGrid.length>0 && j<_tilesGrid.length && i >= _tilesGrid[j].length) {
                i = 0;
                j=j+1;
            }
            return j<_tilesGrid.length && i < _tilesGrid[j].length;
        }

        @Override
        public Tile next() {
            if (hasNext()) {
                return _tilesGrid[j][i++];
            }
            return null;
        }

        /**
         * Does nothing, so tiles cannot be removed through the iterator.
         */
        @Override
        public void remove() {

        }
    }

}
