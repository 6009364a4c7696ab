/*
 * A placeholder layout element that shows nothing: it has a transparent background, empty
 * lifecycle hooks, a memory size of 0 and no gesture listener. On preload it reports its content
 * as Loaded straight away.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;
import android.graphics.Color;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Status;

public class LEDefault extends LayoutElement<LayoutElementDescription> {

    /**
     * Constructor
     * 
     * @param context
     */
    public LEDefault(Context context) {
        super(context);
    }

    @Override
    public void onLoad() {
        // do nothing
    }

    @Override
    public void onUnload() {
        // do nothing
    }

    @Override
    public void onDestroy() {
        // do nothing
    }

    @Override
    public void onPause() {
        // do nothing
    }

    @Override
    public void onStart() {
        // do nothing
    }

    @Override
    public void onParentVisibleRectChange(Constants.Rect parentVisibleRect, Constants.Rect oldVisibleRect) {
        // do nothing
    }

    @Override
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription) {
        super.setLayoutElementDescription(layoutElementDescription);
        // Transparent, so only the content behind the element shows through.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected long onComputeMemorySize() {
        // Reports no memory use because the element holds no content.
        return 0;
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        // No gesture listener: this element does not respond to touch.
        return null;
    }

    @Override
    public void onPreload() {
        // There is nothing to fetch, so the load state becomes Loaded immediately on preload.
        setLoadContentState(Status.LoadState.Loaded);
    }

}
