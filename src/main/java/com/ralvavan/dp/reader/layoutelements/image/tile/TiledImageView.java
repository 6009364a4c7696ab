/*
 * Shows a large image as a grid of tile files drawn over a stretched low-resolution preview,
 * inside a pan-and-zoom view. Each onDraw picks a detail level from the current zoom and lays out
 * that level's grid in image coordinates. It creates or reuses a Tile for each cell, keyed by file
 * path, and has visible tiles draw or queue on the TileLoader worker. Offscreen tiles are flagged
 * so the worker skips them. unloadNonDisplayedTiles frees hidden tiles and tiles outside the
 * current and previous levels when a touch ends or 500 ms after a pinch.
 */
package com.ralvavan.dp.reader.layoutelements.image.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.ScaleGestureDetector;

import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.widgets.PanZoomImageView;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.io.IOUtils;

/**
 * View displaying an image as a matrix of tiles
 */
public class TiledImageView extends PanZoomImageView {
    public static final int MAX_SCALE_AUTO = -2;
    private Bitmap _previewBitmap;
    /**
     * Edge of a level-0 tile in image pixels; a level-N tile covers this size times 2^N.
     */
    private int _tileDisplaySize = 512;	
    
	private Rect _visibleRect;
	/**
	 * Holds tiles of every level, keyed by file path, so a cell seen again reuses its Tile and
	 * bitmap.
	 */
	private Hashtable<String, Tile> _currentTiles;
	Rect _drawRect;
    /**
     * Level used by the latest onDraw; _lastScaleFactor is the level before the most recent
     * change, and unloadNonDisplayedTiles keeps tiles of both levels.
     */
    private int _currentScaleFactor = 0;
    private int _lastScaleFactor = 0;
	/**
	 * -1 means not probed yet; onDraw fills it from getMaxScaleFactor.
	 */
	private int _maxScaleFactor = -1;
	private RectF _imgRect;
	private String _imgFormat = "jpg";
	private Rect _previewBitmapSize;
	private Paint _qualityPaint;

	private Handler _scaleGestureHandler;
	
    public TiledImageView(Context context, String path) {
        super(context);

        _imagePath = path;
                
        // initialize bitmap quality enhancer
        _qualityPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        enableQuality();
        _visibleRect = new Rect(0, 0, 0, 0);
        
        _currentTiles = new Hashtable<String, Tile>();
        
        _drawRect = new Rect();
        _previewBitmapSize = new Rect();
        _levelsOfDetail = 4;
        _contentScaleFactor = 1;
        _scaleGestureHandler = SafeHandler.getInstance().createHandler();
    }

	/**
	 * Only tiles without a usable bitmap are canceled, so tiles that are already decoded keep
	 * drawing.
	 */
	private void cancelAllLoadings() {
		
		Enumeration<String> keys = _currentTiles.keys();
		
		while(keys.hasMoreElements()){
			String key = keys.nextElement();			
			Tile tile = _currentTiles.get(key);
			if(!tile.isReady()){
				tile.cancelLoading();
			}
		}
	}
	
	/**
	 * The path of the image, or of its folder
	 */
	String _imagePath;
	
	/**
	 * The base name of the tile images
	 */
	String _imageName;
	
	/**
	 * The folder holding the tile images
	 */
	String _folderPath;
	
	
	/**
	 * Derives _folderPath and _imageName from _imagePath on first use and caches them; a directory
	 * path serves as the folder and its last segment as the base name. Example: "/a/b/pic.png"
	 * with level 1, xIndex 2, yIndex 3 gives "/a/b/pic_1_2_3.jpg" with the default format, with x
	 * before y in the name. Returns null when both paths are null.
	 */
	private String getImagePath(int level, int yIndex, int xIndex) {
		
		String filePath = null;
		if (_imageName!=null) {				
			filePath = _imageName+"_"+level+"_"+xIndex+"_"+yIndex;
			filePath = _folderPath+"/"+filePath+"."+_imgFormat;

		}else if(_imagePath!=null){
			
			if(new File(_imagePath).isDirectory()){
				_folderPath = _imagePath;
			}else{
				_folderPath = _imagePath.substring(0,_imagePath.lastIndexOf("/")); 
			}
			_imageName = _imagePath.substring(_imagePath.lastIndexOf("/")+1);
			if(_imageName.lastIndexOf(".") >= 0)
				_imageName = _imageName.substring(0,_imageName.lastIndexOf("."));
			filePath = _imageName+"_"+level+"_"+xIndex+"_"+yIndex;
			filePath = _folderPath+"/"+filePath+"."+_imgFormat;
			
		}
		
		return filePath;
	}
	
	/**
	 * Probes tile (0,0) of levels 0, 1, 2 and so on until a file is missing. Example: if levels 0
	 * to 3 exist, the loop stops at 4 and returns 3; with no level-0 file it returns -1.
	 */
	private int getMaxScaleFactor() {
		int maxScaleFac = 0;
        String filePath = getImagePath(0, 0, 0);
        while(new File(filePath).exists()){
        	maxScaleFac++;
            filePath = getImagePath(maxScaleFac, 0, 0);
        }
        maxScaleFac--;
		return maxScaleFac;
	}
	
	int _levelsOfDetail;	
	float _contentScaleFactor;
	/**
	 * @param n Number to compute base 2 log of.
	 * @return The base 2 log of n.
	 */

	private static double log2(double n) {
		return (Math.log(n) / Math.log(2.0));
	}
	
	 private void unloadAllTiles() {
			Enumeration<String> keys = _currentTiles.keys();
			while(keys.hasMoreElements()){
				String key = keys.nextElement();
				Tile tile = _currentTiles.get(key);
				tile.setDisplayed(false);
				tile.unload();
			}
			_currentTiles.clear();
		}
	 
    private void unloadNonDisplayedTiles() {		
		Enumeration<String> keys = _currentTiles.keys();				
		while(keys.hasMoreElements()){
			String key = keys.nextElement();
			Tile tile = _currentTiles.get(key);
			// Tiles of other levels are marked hidden, which also sets their canceled flag; every
			// hidden tile is then unloaded but stays in the map for reuse.
			if(tile.getTileLevel() != _currentScaleFactor && tile.getTileLevel() != _lastScaleFactor)
				tile.setDisplayed(false);
				
			if(!tile.isDisplayed()){
				tile.unload();
			}
		}
    }
    
    
    /**
     * The level comes from _currentScaleFactor. Returns null, leaving only the preview, when that
     * level is deeper than the deepest tile level or the preview is at least getWidth() * _scale
     * pixels wide.
     */
    private Tile tileForScale(float forScale, int yIndex, int xIndex) {

		if(_currentScaleFactor <= _maxScaleFactor && (_previewBitmap == null || _previewBitmap.getWidth() < getWidth() * _scale)){
			String tilePath = getImagePath(_currentScaleFactor, yIndex, xIndex);
			if(tilePath == null)
				return null;
			
			Tile tile = _currentTiles.get(tilePath);
    	
			if(tile==null){
				tile = new Tile(this, tilePath, _currentScaleFactor);
				_currentTiles.put(tilePath, tile);
			}
			
			
			return tile;
    	}
    	return null;
    }
    
    public void disableQuality() {
        _qualityPaint.setFilterBitmap(false);
        _qualityPaint.setDither(false);
    }

    public void enableQuality() {
        _qualityPaint.setFilterBitmap(true);
        _qualityPaint.setDither(true);
    }

    @Override
    protected void finalize() throws Throwable {
    	unbindAllRessources();
        super.finalize();
    }
	
	/**
	 * Posted by onScaleEnd and removed by onScaleBegin, so tiles are freed only if no new pinch
	 * starts within 500 ms.
	 */
	Runnable onEndScaleGestureConfirmed = new Runnable() {			
		@Override
		public void run() {
			// if still not scaling
			unloadNonDisplayedTiles();
		}
	};


    /**
     * Get the maximum scale. When set to MAX_SCALE_AUTO, it is computed from the image
     * width and the fitted width, and is at least 1.
     *
     * @return maximum scale
     */
	@Override
    public float getMaxScale() {

        // Stored, so it is computed once. Example: a 4000 px image fitted to 1000 px gives 4,
        // where scale in onDraw reaches 1; a narrower image gives 1.
        if (maxScale == MAX_SCALE_AUTO) {

        	maxScale = _imgWidth*1.0f / _fitImgWidth;
        	maxScale = maxScale>1?maxScale:1;
        	        	
        }
        return maxScale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	 
    	super.onDraw(canvas);
    	
		if(_maxScaleFactor == -1){
			_maxScaleFactor = getMaxScaleFactor();
		}
		
		if(_imgRect == null){
			_imgRect = new RectF(0, 0, _imgWidth, _imgHeight);
		}
			
		// Drawing from here on uses image coordinates.
		canvas.setMatrix(_finalMatrix);
		
		if(_previewBitmap != null && (!_previewBitmap.isRecycled()))
		{
			canvas.drawBitmap(_previewBitmap, null, _imgRect,  _qualityPaint);
		}
		
		    	   	    	
    	Tile tile;
    	// compute scale
    	float scale = 1.f/_imgWidth * _fitImgWidth * _scale;
    	           	    	
    	int currentDivisionFac = _currentScaleFactor;
    	// scale is screen pixels per image pixel. Example: a 4000 px image fitted to 1000 px at
    	// _scale 1 gives scale 0.25 and level 2. That makes tileSize 512*4 = 2048 and countX =
    	// ceil(4000/2048) = 2, and each tile shows at 512 screen pixels.
    	_currentScaleFactor = (int)  log2(1/scale);
    	
		// update last scale factor
		if(currentDivisionFac != _currentScaleFactor)
			_lastScaleFactor = currentDivisionFac;
    	
    	// compute sizes for the current level
    	int tileSize = (int) (_tileDisplaySize * Math.pow(2, _currentScaleFactor));
    	int countX = (int) Math.ceil((float)_imgWidth * 1 / tileSize);
    	int countY = (int) Math.ceil((float)_imgHeight * 1 / tileSize);
    	
    	RectF currentVisibleRect = getVisibleRect();
		_visibleRect.set((int)currentVisibleRect.left, (int)currentVisibleRect.top, 
				(int)currentVisibleRect.right, (int)currentVisibleRect.bottom);
    
		// iterate to display the tiles
		for(int dY = 0; dY < countY; dY++)
			for(int dX = 0; dX < countX; dX++){
				
				int dRectLeft = (int)(dX * tileSize + 0.5f);
				int dRectTop = (int)(dY * tileSize + 0.5f);
				int dRectRight = Math.min(dRectLeft + tileSize, _imgWidth); 
				int dRectBottom = Math.min(dRectTop + tileSize, _imgHeight);
				_drawRect.set(dRectLeft, dRectTop, dRectRight, dRectBottom);
				
				// Fetched for every cell, visible or not, so offscreen tiles also exist to be
				// flagged as hidden.
				tile = tileForScale(scale, dY, dX);
				
				if (Rect.intersects(_visibleRect, _drawRect) && tile != null) {								
					
					// tile needed => set targetRect and start loading
					tile.setTargetRect(_drawRect);
					// Clears any canceled flag left by a pinch, so startLoading inside draw can
					// queue the tile again.
					tile.setDisplayed(true);
					
					// draw the tile
					if(tile.draw(canvas, _drawRect, true, _qualityPaint)){
						invalidate();
					}
				}else if(tile != null){
					
					// tile not needed => stop waiting for it
					tile.setDisplayed(false);
				}
			}
		
		// reset matrix to not apply on other displays
		canvas.setMatrix(new Matrix());		
		
		drawScrollBars(canvas);

    }
    
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
    	if(super.onScaleBegin(detector)){    		
    		_scaleGestureHandler.removeCallbacks(onEndScaleGestureConfirmed);
    		// Pending decodes are dropped; the next onDraw queues the visible ones again.
    		cancelAllLoadings();
    		return true;
    	}else{
    		return false;
    	}
    }
    @Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		super.onScaleEnd(detector);
		
		_scaleGestureHandler.postDelayed(onEndScaleGestureConfirmed, 500);		
	}
    
    /**
     * Runs on the loader thread before Tile posts an invalidate.
     */
    public void onTileLoaded(Tile tile){
    	
    }

    @Override
    protected boolean onUp() {        
    	
    	// unload all non displayed tiles for this (fling, transform, ...) event
    	unloadNonDisplayedTiles();
    	
    	return false;
    }
    
	@Override
	public void reset() {	
		unbindAllRessources();
		super.reset();
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
	}
	
	public void setImageRealSize(int w, int h){
		this.applySize(w, h);
	}
    
	public void setImgFormat(String format){
		_imgFormat = format;
	}
	    
	/**
	 * The stream is closed even if decoding throws.
	 */
	public void setPreviewPath(String previewPath){
		InputStream inputStream = null;
		try {
			inputStream = InputStreamFactory.getInstance().createInputStream(previewPath);
			_previewBitmap = BitmapFactory.decodeStream(inputStream);
		}
		finally{

			IOUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * Changes the grid of the next onDraw, so cell indices map to different image regions.
	 */
	public void setTileSize(int size) {
		_tileDisplaySize = size;
	}
	
	/**
	 * Called from reset and finalize as well; the recycled preview stays referenced, and onDraw
	 * skips it through isRecycled.
	 */
	public void unbindAllRessources(){
		cancelAllLoadings();
    	unloadAllTiles();
    	
    	if(_previewBitmap != null)
    		_previewBitmap.recycle();
	}
	
}
