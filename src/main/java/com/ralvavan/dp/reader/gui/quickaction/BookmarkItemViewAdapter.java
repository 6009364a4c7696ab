package com.ralvavan.dp.reader.gui.quickaction;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.List;

/**
 * The bookmarks of the bookmark dialog, one BookmarkItemView each; keeps the annotations manager
 * the bookmarks belong to.
 */
public class BookmarkItemViewAdapter extends AFGenAdapter<AnnotationItem> {

    protected AnnotationsManager _manager;

    public BookmarkItemViewAdapter(Context context, AnnotationsManager manager, List<AnnotationItem> items, Class<?> classItem) {
        super(context, items, classItem);
        _manager = manager;
    }
}
