/*
 * Loads tile bitmaps off the UI thread through a lazily created singleton that owns a fixed pool
 * of worker threads (one here), each with its own queue. Tile.startLoading calls startLoading to
 * enqueue a tile and wake a worker. The worker decodes the tile, calls Tile.onTileLoaded and
 * sleeps on its own monitor once its queue is empty. Tile.cancelLoading uses isLoading and cancel
 * to drop queued tiles; a tile already being decoded cannot be dropped. stopAnyTask ends the
 * workers, and the next getInstance starts fresh ones.
 */
package com.ralvavan.dp.reader.layoutelements.image.tile;

import android.util.Log;

import com.ralvavan.utils.Debug;

import java.util.ArrayList;

/**
 * Handles the loading of the tiles
 */
public class TileLoader {

    /**
     * Created lazily without synchronization; workers also compare it with their own loader to
     * decide whether to keep running.
     */
    private static TileLoader _instance;
    private static final int N_OF_THREAD = 1;
    private LoadingThread[] _loadingThreads = new LoadingThread[N_OF_THREAD];
    /**
     * Static, so the round-robin cursor is shared by every loader instance, including ones created
     * after stopAnyTask.
     */
    private static int LAST_THREAD_INDEX = 0;
    
    private String TAG = "AFTileLoad";

    private TileLoader() {}

    public static TileLoader getInstance() {
        if (_instance == null) {
            _instance = new TileLoader();
            _instance.initThreads();
        }

        return _instance;
    }

    private int getThreadIndex(){
    	
    	// Increment then wrap: with N_OF_THREAD = 1 the result is always 0; with 3 it would cycle
    	// 1, 2, 0.
    	LAST_THREAD_INDEX++;
    	LAST_THREAD_INDEX %= N_OF_THREAD;
    	
        return LAST_THREAD_INDEX;
    }

    private void initThreads() {
    	for(int i = 0; i < N_OF_THREAD; i++){
    		LoadingThread lt = new LoadingThread();
    		lt.setPriority(Thread.NORM_PRIORITY - 1);
	    	lt.start();
	    	_loadingThreads[i] = lt;
    	}
    }

    /**
     * Returns true when the tile is removed from a queue or is found nowhere, and false only when
     * a worker is decoding it right now; Tile.unload relies on this result to decide whether it
     * may recycle the bitmap.
     */
    public boolean cancel(Tile tile) {
    	for(int i = 0; i < N_OF_THREAD; i++){
    		boolean removed;
    		synchronized (_loadingThreads[i].toLoad) {
    			removed = _loadingThreads[i].toLoad.remove(tile);
    		}
    		if(removed){
	            return true;
	        } else if (_loadingThreads[i].currentLoadingTile == tile) {
	        	
	            // the tile is the one being loaded => it can't be canceled
	            return false;
	        }
    	
    	}	        
        return true;
    }

    /**
     * Only the queues are checked, so a tile still being decoded after its queue emptied counts as
     * done.
     */
    public boolean isDone() {

    	boolean done = true;
    	for(int i = 0; i < N_OF_THREAD; i++){
    		if(!_loadingThreads[i].toLoad.isEmpty())
    			done = false;
    	}	
    	
        return done;
    	
    }

	/**
	 * A tile counts as loading while it is queued or while it is a worker's current tile; a
	 * missing worker or queue gives false.
	 */
	public boolean isLoading(Tile tile) {
		boolean loading = false;
    	for(int i = 0; i < N_OF_THREAD && !loading; i++){
    		if(_loadingThreads[i] != null && _loadingThreads[i].toLoad != null){
    			if(_loadingThreads[i].toLoad.contains(tile))
    				loading = true;
    			else if(_loadingThreads[i].currentLoadingTile != null && _loadingThreads[i].currentLoadingTile == tile)
    				loading = true;
    		}else{
    			loading = false;
    			break;
    		}
    	}	   
		return loading;
	}

    public boolean startLoading(Tile tile){
    	boolean ok = false;
    	if(!isLoading(tile) && _loadingThreads != null){    		
	    	int threadIndex = getThreadIndex();
	    	if(!isLoading(tile) && _loadingThreads[threadIndex] != null){
		    	synchronized (_loadingThreads[threadIndex]) {
		        	_loadingThreads[threadIndex].addTileToLoad(tile);
		        	ok = true;
	                _loadingThreads[threadIndex].notify();
	            }
	    	}
    	}
    	
        return ok;
    	
    }
    

    /**
     * Clearing _instance makes each worker's run-loop condition false; notify wakes any worker
     * blocked in wait so it can exit, leaving queued tiles unloaded.
     */
    public void stopAnyTask(){

       	if(_instance != null){
       		_instance = null;
       		
	       	for(int i = 0; i < N_OF_THREAD; i++){
		        synchronized (_loadingThreads[i]) {
		            _loadingThreads[i].notify();
		        }
	       	}
       	} 
    }

    // INNER CLASSES

    public interface TileLoaderObserver {
        public void onTileLoaderWaiting();
    }

    private class LoadingThread extends Thread {

        Tile currentLoadingTile;

        // tiles waiting to be loaded, guarded by its own lock
        ArrayList<Tile> toLoad = new ArrayList<Tile>();

        public LoadingThread() {

        }

        public void addTileToLoad(Tile tile) {
        	synchronized (toLoad) {
        		// HIGH_PRIORITY tiles go to the head, so the newest high-priority request is
        		// decoded first; low-priority tiles wait at the tail in arrival order.
        		if(tile.getLoadingPriority() >= Tile.HIGH_PRIORITY){
        			toLoad.add(0, tile);        			
        		} else {
        			toLoad.add(tile);
        		}
            }
        }

        @Override
        public void run() {

            // run until the loader is stopped
            while (_instance == TileLoader.this) {

	            // read the tile list
	            synchronized (toLoad) {
			        // The head is removed under the queue lock, so cancel cannot remove it as
			        // well; from here on isLoading sees it only through currentLoadingTile.
			        if (!toLoad.isEmpty()) {
			            currentLoadingTile = toLoad.remove(0);
			        }
	            }
	
	            // A tile flagged by cancelLoading or setDisplayed(false) while it was queued is
	            // skipped without decoding.
	            if (currentLoadingTile!=null && ! currentLoadingTile.hasLoadingCanceled()) {
	            	try {
						// A null decode or an exception marks the tile canceled, so onTileLoaded
						// below recycles any bitmap instead of marking the tile ready.
						if(!currentLoadingTile.load())
							currentLoadingTile.cancelLoading();
					} catch (Exception e) {						
						Log.e(TAG, "error while loading tile : "+e.toString());
						e.printStackTrace();
						// loading failed => cancel tile loading
						currentLoadingTile.cancelLoading();
					}               
	                if (Debug.LOGENABLED) Log.i(TAG, " loading end. still need to load : "+ toLoad.size());
	            }
	            if (currentLoadingTile!=null) {	
	            	// Called for skipped and failed tiles too, so each of them can release its
	            	// bitmap; the argument tells whether the queue is now empty.
	            	currentLoadingTile.onTileLoaded(toLoad.isEmpty());
	            	currentLoadingTile = null;
	            }            
   		        	
			    // wait for new tiles when the queue is empty
	            synchronized (this) {
		            // The emptiness check and wait use this worker's monitor, the same one
		            // startLoading holds while adding and notifying, so a tile added in between
		            // cannot miss its wake-up.
		            if (toLoad.isEmpty()) {
		                try {               	
					    	this.wait();						
		                } catch (InterruptedException e) {
		                    e.printStackTrace();
		                }                	 
		            }
	            }	            
            }
        }
    }
}
