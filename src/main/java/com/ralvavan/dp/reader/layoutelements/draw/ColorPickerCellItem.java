/*
 * Builds one fixed-height row of the drawing colors list as a padded container around a full-size
 * swatch view; updateModel recolours both each time the adapter binds a cell to the row.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.adapter.AFItem;

/**
 * Row of the drawing colors list: a swatch of the cell's color, framed in white when selected.
 */
public class ColorPickerCellItem extends AFItem<ColorPickerCell> {

    private final View _swatch;

    public ColorPickerCellItem(Context context) {
        super(context);
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(44)));
        int frame = Pixels.convertDipsToPixels(3);
        // The padding lets the row's own background show around the swatch, so the selection frame
        // set in updateModel is 3dp wide on each side.
        setPadding(frame, frame, frame, frame);
        _swatch = new View(context);
        _swatch.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(_swatch);
    }

    @Override
    public void updateModel(ColorPickerCell model) {
        // A cell with no color leaves the swatch transparent.
        _swatch.setBackgroundColor(model.getColor() != null ? model.getColor() : Color.TRANSPARENT);
        setBackgroundColor(model.isSelected() ? Color.WHITE : Color.TRANSPARENT);
    }
}
