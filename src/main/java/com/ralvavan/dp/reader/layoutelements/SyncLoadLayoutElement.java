package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * This class define a layout element which is loaded synchronously at loading time.
 */
public abstract class SyncLoadLayoutElement<T extends LayoutElementDescription> extends LayoutElement<T> {

    /**
     * May be null. It is protected so subclasses can notify it directly once loading ends.
     */
    protected LayoutElementSyncLoadListener _syncLoadListener;
    
    public SyncLoadLayoutElement(Context context) {
        super(context);
    }

    public LayoutElementSyncLoadListener getSyncLoadListener() {
        return _syncLoadListener;
    }
    
    /**
     * Indicate if the layout elements need time to load its resources
     */
    @Override
    public boolean needTimeToLoad() {
        // Default for synchronously loaded elements. Subclasses that load instantly return false,
        // as media elements do.
        return true;
    }
    
    /**
     * Set the synch load listener of the layoutElement.<br>
     * It is used to notify that this layout element is ready to be displayed.
     *   
     * @param listener a listener notifying of the loading end, could be null
     */
    public void setSyncLoadListener(LayoutElementSyncLoadListener listener) {
        _syncLoadListener = listener;
    }
    
    /**
     * Callback through which an element reports that it has finished loading and can be displayed.
     */
    public static interface LayoutElementSyncLoadListener {
        
        /**
         * Notify the listener that the layout element (<b>providing this listener</b>) 
         * has completed its loading.
         * 
         * @param layoutElement the layout element which has completed its loading
         */
        public void onLoadingEnd(SyncLoadLayoutElement<?> layoutElement);
    }
}
