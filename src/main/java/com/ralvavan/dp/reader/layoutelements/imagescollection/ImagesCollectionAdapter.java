/*
 * Supplies pager pages for a list of image descriptions, one ImagesCollectionItem per position.
 * getView reuses or creates an item, pushes the adapter's stored settings into it, rebuilds its
 * image, picks the preload mode and then hands it the description. The setters only store values,
 * so a change affects views produced by later getView calls.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.widget.pager.adapter.PagerAdapter;

import java.util.List;

/**
 * PagerAdapter for an images collection
 */
public class ImagesCollectionAdapter extends PagerAdapter {
	final private Context mContext;

	private LEImage.LEImageType _type;
	private boolean _bestQualityEnable;
	private List<LEImageDescription> _imagesDesc;
	/**
	 * -1 means no position is singled out; only setDisableFirstAnimation sets a real index.
	 */
	private int _disableFirstAnimationForPosition;
	/**
	 * One-shot flag: cleared by the first getView for the chosen position, so later calls for it
	 * fade again.
	 */
	private boolean _firstItemGeted;
	private Rect _itemPadding;
	private boolean _itemShadowDisplay;

    /**
     * Automatic slideshow mode: items are preloaded without the preloading fade
     */
    private boolean _automaticSlideShow;

	private String _prefixCacheName;
    /** Offset for caption */
	private int _heightBottomBar;
	
	
	public ImagesCollectionAdapter(Context context, List<LEImageDescription> imagesDesc, LEImage.LEImageType type, boolean bestQualityEnable) {
		mContext = context;
		_imagesDesc = imagesDesc;
		_type = type;
		_bestQualityEnable = bestQualityEnable;
		this._disableFirstAnimationForPosition = -1;
		_itemPadding = null;
	}
	
	@Override
	public int getCount() {
		return _imagesDesc.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are cast, so any convertView passed here must be an ImagesCollectionItem.
        ImagesCollectionItem convertImagesCollectionItem = (convertView == null) ?
                new ImagesCollectionItem(mContext, _type) :
                (ImagesCollectionItem)convertView;

        // Prefix and shadow must be set before buildUI, which copies them into the newly created
        // image.
        convertImagesCollectionItem.setPrefixCacheName(_prefixCacheName);
        convertImagesCollectionItem.setShadowDisplay(_itemShadowDisplay);
        convertImagesCollectionItem.buildUI(); 
        if (_itemPadding != null)
        	convertImagesCollectionItem.setPadding(_itemPadding.left, _itemPadding.top, _itemPadding.right, _itemPadding.bottom);

        // Example: after setDisableFirstAnimation(3), the first getView(3) skips the fade and
        // clears the flag, while a second getView(3) takes the fade branch. In slideshow mode
        // every position skips the fade. Passing false makes the item's preload run synchronously
        // instead of as a task.
        if(_automaticSlideShow || (_disableFirstAnimationForPosition == position && _firstItemGeted)) {
        	convertImagesCollectionItem.forcePreloadInBackground(false);
            _firstItemGeted = false;
        } else {
        	convertImagesCollectionItem.activePreloadingFade();
        }
        
        convertImagesCollectionItem.setPagerIndex(position);
        convertImagesCollectionItem.setOffsetForCaption(_heightBottomBar);
        convertImagesCollectionItem.setBestQualityKept(_bestQualityEnable);
        // Runs last so the model goes to the image built above; an out-of-range position throws
        // here.
        convertImagesCollectionItem.updateModel(_imagesDesc.get(position));
        return convertImagesCollectionItem;
    }

	@Override
	public Page getPage(Context context, int position) {
		return null;
	}
	
	public String getPrefixCacheName() {
		return _prefixCacheName;
	}
    
    public boolean isAutomaticSlideShow() {
		return _automaticSlideShow;
	}
    
    public boolean isItemShadowDisplay() {
		return _itemShadowDisplay;
	}

    public void setAutomaticSlideShow(boolean automaticSlideShow) {
		_automaticSlideShow = automaticSlideShow;
	}
    
    public void setDisableFirstAnimation(int position) {
    	// Out-of-range positions are ignored and keep the previous setting.
    	if (position >= 0 && position < getCount()) {
    		this._disableFirstAnimationForPosition = position;
    		this._firstItemGeted = true;
    	}
    }
    
    public void setItemPadding(Rect padding) {
    	_itemPadding = padding;
    }
    
    public void setItemShadowDisplay(boolean itemShadowDisplay) {
		_itemShadowDisplay = itemShadowDisplay;
	}
	
	public void setOffsetForCaption(int offset) {
		_heightBottomBar = offset;
	}
	
	public void setPrefixCacheName(String prefixCacheName) {
		_prefixCacheName = prefixCacheName;
	}
}
