package com.ralvavan.dp.reader.layoutelements.image.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;

/**
 * A single tile of a tiled image, loaded from its own image file
 */
public class Tile {
	
	/**
	 * HIGH_PRIORITY tiles go to the front of the loader queue and LOW_PRIORITY tiles to the back.
	 */
	public static int LOW_PRIORITY 	= 0;
	public static int HIGH_PRIORITY = 1;	
	
    /**
     * Reference to the view the tile is displayed in
     */
    private TiledImageView _hostView;

    protected int _id;

    /**
     * Path of the image used as the tile
     */
    protected String _filePath;
    
    protected Bitmap _bitmap;

    /**
     * Bounds of this tile in its parent view
     */
    protected Rect _targetRect;

    /**
     * Used for intersection checks instead of _targetRect, since intersecting
     * overwrites the rectangle with the intersected one
     */
    protected Rect _compareRect;

    protected float _tileLevel = 1;

    protected boolean _ready = false;

    protected boolean _displayed;

 
	protected int loadingPriority = HIGH_PRIORITY;


	/**
	 * set to true when the loading is canceled or the tile is no longer displayed
	 */
	protected boolean _loadingCanceled;


    /**
     * Create a tile displayed by a host view.
     *
     * @param hostView - the view hosting this tile
     * @param filePath - path of the Tile image to be processed as a Tile
     * @param tileLevel - tile's level. tile's size will match (2^-tileLevel) times the size of the whole image
     */
    public Tile(TiledImageView hostView, String filePath, float tileLevel) {

        this._targetRect = new Rect();
        this._compareRect = new Rect();
        this._filePath = null;

        init(hostView, filePath, tileLevel);
    }

    /**
     * Initializes the Tile
     * @param hostView - the view hosting this tile
     * @param filePath - path of the Tile image to be processed as a Tile
     * @param tileLevel - tile's level. tile's size will match (2^-tileLevel) times the size of the whole image
     */
    public void init(TiledImageView hostView, String filePath, float tileLevel) {

        this._filePath = filePath;
        this._hostView = hostView;

        this._tileLevel = tileLevel;

        this._displayed = false;
    }

    public boolean cancelLoading() {

    	boolean result = false;
    	// The flag is set first so that a tile already being decoded, which cannot be cancelled
    	// here, is still unloaded rather than marked ready when onTileLoaded sees the flag.
    	_loadingCanceled = true;
    	if(TileLoader.getInstance().isLoading(this)){
    		_ready = false;
    		result = TileLoader.getInstance().cancel(this);
    	}else{
    		// not queued nor being loaded => nothing to cancel
    		result = true;
    	}   	

    	return result;
    }


	
    /**
     * Draws the tile on the parent view canvas, or starts its loading if it isn't ready yet
     *
     * @param canvas - Canvas to draw on
     * @param scaledRectangle - where to draw the tile. The coordinates relate to the canvas.
     * @param initIfNeeded - whether to start the loading if the tile isn't ready
     * @param paint - paint used to draw the bitmap
     * @return always false
     */
    public boolean draw(Canvas canvas, Rect scaledRectangle, boolean initIfNeeded, Paint paint) {
    	
    	if (!isReady() && initIfNeeded) {

    		startLoading();
            
        }else if(isReady()){
        	
        	try
        	{
                canvas.drawBitmap(_bitmap, null, scaledRectangle,  paint);
        	} catch (Exception e) {
				Log.e("TileView", "drawBitmap error  : "+e.toString());
				e.printStackTrace();
			}                
        }
        
        // The view's invalidate branch therefore never runs. A loaded tile requests its redraw
        // through postInvalidate in onTileLoaded.
        return false;
    }

	public int getLoadingPriority() {		
		return loadingPriority;
	}

    public Rect getTargetRect() {
        return _targetRect;
    }

    public float getTileLevel() {
        return _tileLevel;
    }

    public boolean hasLoadingCanceled() {
        return _loadingCanceled;
    }

    public boolean isDisplayed() {
        return _displayed;
    }

    public boolean isNeeded(ArrayList<Rect> drawnRects, Rect visibleRect) {

        if(_targetRect==null)
            return true;

        int totalIntersectionArea;

        // check if the tile is inside visible rect
        _compareRect.set(_targetRect);
        if(!_compareRect.intersect(visibleRect)){
            _compareRect.setEmpty();
        }
        totalIntersectionArea = _compareRect.height() * _compareRect.width();

        // check if the tile is not already covered by previous rect(s)
        _compareRect.set(_targetRect);
        
        // Starts from the tile's visible area and subtracts its overlap with each drawn rect,
        // stopping early once nothing is left.
        for (int i = 0; totalIntersectionArea>0 && i < drawnRects.size(); i++) {
        	
        	if(drawnRects.get(i)==null || !_compareRect.intersect(drawnRects.get(i))){
        		_compareRect.setEmpty();
        	}
        	
        	totalIntersectionArea -= (_compareRect.width() * _compareRect.height());
            _compareRect.set(_targetRect);
        }

        // if there's still some intersection area left then needed = true
        return (totalIntersectionArea>0);
    }

    public boolean isReady() {
        // A recycled bitmap counts as not ready, so draw queues the tile again.
        return _ready && _bitmap!=null && !_bitmap.isRecycled();
    }

    public boolean load() throws Exception {

    	try{
    		_bitmap = BitmapFactory.decodeFile(_filePath);
    	}
    	catch(Throwable e){
    		Log.e("imgTiles", e.toString());
    		
    		cancelLoading();    
    		throw new Exception("bitmap exception : Couldn't render tile ");
    	}

        // False when the file is missing or cannot be decoded, since decodeFile then yields null.
        return (_bitmap!=null && !_bitmap.isRecycled());
    }

	/**
	 * Is called by TileLoader after the Tile image is loaded
	 */
	public void onTileLoaded(boolean tilesEnded){
		// this is called by the loading thread
		
		
		// check if the loading has been canceled
		if(hasLoadingCanceled()){
			// the loader may still report this tile as loading here, so the bitmap is released directly
			_ready = false;
			if (_bitmap!=null && !_bitmap.isRecycled()) {
				_bitmap.recycle();
			}
    	}else{
			// Runs on the loader thread, hence postInvalidate rather than invalidate.
			setReady(true);
	
	        if (_hostView != null) {
	            _hostView.onTileLoaded(this);
	            _hostView.postInvalidate();
	        }
    	}
	}


    public void setDisplayed(boolean displayed) {
        // Showing a tile clears the cancel flag and hiding it sets the flag. This is the only
        // place the flag is cleared, so a tile cancelled through cancelLoading does not load again
        // until it is displayed again.
        this._loadingCanceled = !displayed;
        this._displayed = displayed;
    }

	public void setLoadingPriority(int priority){
		loadingPriority = priority;
	}

    public void setReady(boolean ready) {
        this._ready = ready;
    }

    public void setTargetRect(Rect rect) {
        // Values are copied because the view passes the same Rect for every tile.
        _targetRect.set(rect);
        _compareRect.set(rect);
    }
    
    
    public boolean startLoading(){    	

		if(_loadingCanceled)
			return false;
    	
    	boolean result = TileLoader.getInstance().startLoading(this);
    	if(result){
    		_ready = false;
    	}
    	return result;
    }


    public boolean startLoading(int priority) {
    	
    	setLoadingPriority(priority);
    	return startLoading();


    }
    
    

    public void unload() {
        _ready = false;
        
        // check if the loading has been canceled (can't cancel if loading already started)
    	if(cancelLoading()){ 
    		
    		// if loading canceled ==> we want to destroy the tile
    		 if (_bitmap!=null && !_bitmap.isRecycled()) {
    	            _bitmap.recycle();
    	        }
    	}
        
    }

}
