/*
 * Wraps a DisplaySpreadParameter and a RenderListener in a Task whose background and post-execute
 * steps do nothing. It serves to carry those two objects and to compare tasks by spread.
 */
package com.ralvavan.dp.reader.layoutelements.translation.render;

import com.ralvavan.utils.os.Task;

public class DisplaySpreadTask extends Task<DisplaySpreadParameter, Void> {

    private RenderListener _renderListener;

    public DisplaySpreadTask(DisplaySpreadParameter displaySpreadParameter, RenderListener renderListener) {
        super(displaySpreadParameter);
        _renderListener = renderListener;
    }

    @Override
    public Void doInBackground() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Tasks are equal when their spread indexes match, whatever their URLs, sizes or
        // listeners: two tasks for spread 3 with different page URLs compare equal.
        return (_data.getSpreadIndex() == ((DisplaySpreadTask) o).getDisplaySpreadParameter().getSpreadIndex());
    }

    public DisplaySpreadParameter getDisplaySpreadParameter() {
        return getData();
    }

    public RenderListener getRenderListener() {
        return _renderListener;
    }

    @Override
    public void postExecute(Void aVoid) {
    }
}
