package com.ralvavan.dp.kioskwidgets.reporting.packet;

import android.content.Context;

import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.adapter.AFIGenItem;

import java.util.List;

/**
 * An {@link AFGenAdapter} whose row views must show items of its own type.
 */
public class AFGenHardTypedAdapter<T> extends AFGenAdapter<T> {

    public AFGenHardTypedAdapter(Context context, List<T> dataItems, Class<? extends AFIGenItem<T>> classItem) {
        super(context, dataItems, classItem);
    }
}
