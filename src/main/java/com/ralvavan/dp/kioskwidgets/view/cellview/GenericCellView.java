/*
 * Provides a RelativeLayout base for cell views typed by a CellViewModel subtype. It implements
 * both update callbacks as empty methods, so subclasses override only the ones they use, and each
 * constructor passes its arguments straight to RelativeLayout.
 */
package com.ralvavan.dp.kioskwidgets.view.cellview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.model.cellview.CellViewModel;
import com.ralvavan.dp.kioskwidgets.view.featureditem.listener.CellViewUpdatedListener;

public class GenericCellView<T extends CellViewModel> extends RelativeLayout implements CellViewUpdatedListener<T> {
    public GenericCellView(Context context) {
        super(context);
    }

    public GenericCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GenericCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * RelativeLayout's four-argument constructor exists only from API 21, so this constructor must
     * only be called on Lollipop or newer.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GenericCellView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Both callbacks do nothing here, so an update reaching a plain GenericCellView has no effect.
     */
    @Override
    public void cellViewUpdated(CellViewItem<T> cellViewItem) {

    }

    /**
     * Updates the cell view even if the model does not have all its elements yet.
     */
    @Override
    public void cellViewUpdatedTemp(CellViewItem<T> cellViewItem) {}
}
