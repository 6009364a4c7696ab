package com.ralvavan.dp.reader.widget.recyclerview;

import android.content.Context;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.sdk.UserInterfaceService;

/**
 * The view of one GenericItem in a GenericRecyclerAdapter: the adapter applies the reader theme, then
 * the item's data.
 */
public abstract class GenericItemView<T> extends FrameLayout {

    protected T _data;

    public GenericItemView(Context context) {
        super(context);
    }

    public T getData() {
        return _data;
    }

    public abstract void updateView(T data);

    public void updateViewColor(UserInterfaceService.Theme readerTheme) {
    }
}
