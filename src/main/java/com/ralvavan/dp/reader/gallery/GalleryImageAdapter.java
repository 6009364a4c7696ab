/*
 * Builds gallery image views through AFGenAdapter and hands its registered GalleryItemListeners to
 * every view it returns. Listeners are held in one list without duplicates.
 */
package com.ralvavan.dp.reader.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.List;

public class GalleryImageAdapter extends AFGenAdapter<LEImageDescription> {
    List<GalleryItemListener> _galleryItemListeners = new ArrayList<GalleryItemListener>();

    public GalleryImageAdapter(Context context, List<LEImageDescription> items, Class<?> genClass){
        super(context, items, genClass);
    }

    /**
     * A listener already present (by equals) is not added again.
     */
    public void addGalleryItemListener(GalleryItemListener galleryItemListener) {
        if (!_galleryItemListeners.contains(galleryItemListener)) {
            _galleryItemListeners.add(galleryItemListener);
        }
    }

    public void addGalleryItemListeners(List<GalleryItemListener> galleryItemListeners) {
        for (GalleryItemListener galleryItemListener : galleryItemListeners) {
            if (!_galleryItemListeners.contains(galleryItemListener)) {
                _galleryItemListeners.add(galleryItemListener);
            }
        }
    }

    public void removeGalleryItemListener(GalleryItemListener galleryItemListener) {
        _galleryItemListeners.remove(galleryItemListener);
    }

    /**
     * A null list is ignored; removeAll drops every matching entry.
     */
    public void removeGalleryItemListeners(List<GalleryItemListener> galleryItemListeners) {
        if (galleryItemListeners != null) {
            _galleryItemListeners.removeAll(galleryItemListeners);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter's view is cast to ImageGalleryItem, so the generated items must
        // implement it or a ClassCastException is thrown.
        ImageGalleryItem galleryItemObject = (ImageGalleryItem)super.getView(position, convertView, parent);
        // Runs on every getView call, so recycled views receive the listener list again.
        galleryItemObject.addGalleryItemListeners((_galleryItemListeners));
        return (View) galleryItemObject;
    }
}
