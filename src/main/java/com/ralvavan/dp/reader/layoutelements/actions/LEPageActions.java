/*
 * A page element with no visible content and no touch handling whose only job is to fire the
 * page-appear actions of its description from onStart. Preload marks it loaded at once, since it
 * has nothing to fetch, and it reports no memory use.
 */
package com.ralvavan.dp.reader.layoutelements.actions;

import android.content.Context;
import android.graphics.Color;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEPageActionsDescription;

/**
 * Runs the actions of a page's pageDidAppears blocks each time the page starts. It shows nothing
 * and takes no gesture.
 */
public class LEPageActions extends LayoutElement<LEPageActionsDescription> {

    public LEPageActions(Context context) {
        super(context);
    }

    @Override
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription) {
        super.setLayoutElementDescription(layoutElementDescription);
        // The background is made transparent after the base class applies the description, so the
        // element never paints over the page beneath it.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        // A null listener means this element gives the event well no gesture handler at all.
        return null;
    }

    @Override
    public void onPreload() {
        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public void onStart() {
        // Calling this from onStart makes the actions run again on every start, not just the
        // first.
        performOnAveActions(getLayoutElementDescription().getPageAppearsActions());
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onUnload() {
    }

    @Override
    protected long onComputeMemorySize() {
        // It holds no bitmap or buffer, so it adds nothing to memory accounting.
        return 0;
    }
}
