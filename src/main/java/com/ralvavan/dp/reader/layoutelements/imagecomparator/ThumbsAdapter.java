/*
 * Feeds thumbnails to a gallery: the list grows as BitmapWrapper callbacks report loaded bitmaps
 * and shrinks when one fails, and each change is pushed to every registered observer. Views are
 * plain ImageViews of a single type, built once and reused.
 */
package com.ralvavan.dp.reader.layoutelements.imagecomparator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinner;

import java.util.ArrayList;
import java.util.List;

class ThumbsAdapter implements 
	SpinnerAdapter,
	BitmapWrapper.BitmapWrapperListener {

	/**
	 * Order of arrival is the gallery order, since positions index this list directly.
	 */
	List<BitmapWrapper> _thumbs = new ArrayList<BitmapWrapper>();

	List<DataSetObserver> _observers = new ArrayList<DataSetObserver>();

	Context _context;
	
	ThumbsAdapter(Context context){
		_context = context;
	}
	
	private View createView(){
		ImageView view = new ImageView(_context);
			
		view.setLayoutParams(new GalleryAbsSpinner.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, 
			ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Width and height are capped at 128 dp, and adjustViewBounds keeps the bitmap's aspect
		// ratio within that cap.
		view.setMaxWidth(Pixels.convertDipsToPixels(128));
		view.setMaxHeight(Pixels.convertDipsToPixels(128));
		view.setAdjustViewBounds(true);
		return view;
	}
	
	private void notifyDataSetChanged(){
		// An observer registered twice is told twice.
		for (DataSetObserver observer : _observers) {
			observer.onChanged();
		}
	}

	@Override
	public int getCount() {
		return _thumbs.size();
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	@Override
	public Object getItem(int position) {
		return _thumbs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			// With a single view type, any recycled view is an ImageView made by createView, so
			// the cast below holds.
			convertView = createView();
		}
		if (_thumbs.size() > 0) {
			((ImageView)convertView).setImageBitmap(_thumbs.get(position).get());
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return _thumbs.isEmpty();
	}

	@Override
	public void onInvalidBitmap(BitmapWrapper bitmap, Throwable e) {
		// Removing an absent wrapper changes nothing, but observers are still notified.
		_thumbs.remove(bitmap);
		notifyDataSetChanged();
	}

	@Override
	public void onValidBitmap(BitmapWrapper bitmap, Bitmap result) {
		// A wrapper that reports success twice stays listed once, though observers are notified
		// each time.
		if (!_thumbs.contains(bitmap)) {
			_thumbs.add(bitmap);
		}
		notifyDataSetChanged();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		_observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Removes one registration, so an observer registered twice stays registered once.
		_observers.remove(observer);
	}
}
