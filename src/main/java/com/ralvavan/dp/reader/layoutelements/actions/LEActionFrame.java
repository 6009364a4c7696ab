/*
 * Transparent frame layout element whose gestures are handled by LEActionFrameEventWellListener.
 * It has no content: it reports itself Loaded on preload, and its other lifecycle and visible-rect
 * hooks do nothing.
 */
package com.ralvavan.dp.reader.layoutelements.actions;

import android.content.Context;
import android.graphics.Color;

import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.frame.LEFrame;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Status;

public class LEActionFrame extends LEFrame
    {

    LEActionFrameEventWellListener _gestureDetector;

    public LEActionFrame(Context context)
        {
        super(context);
        _gestureDetector = new LEActionFrameEventWellListener(this);
        }

    @Override
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription)
        {
        super.setLayoutElementDescription(layoutElementDescription);
        // Set after the super call, so the frame is transparent once its description is applied.
        setBackgroundColor(Color.TRANSPARENT);
        }

    @Override
    public void onPreload()
        {
        // With nothing to load, preload marks the content Loaded straight away.
        setLoadContentState(Status.LoadState.Loaded);
        }

    @Override
    public void onLoad()
        {
        }

    @Override
    public void onUnload()
        {
        }

    @Override
    public void onDestroy()
        {
        }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener()
        {
        // The listener is created once in the constructor and returned on every call.
        return _gestureDetector;
        }

    @Override
    public void onParentVisibleRectChange(Constants.Rect previousVisibleRect, Constants.Rect currentVisibleRect)
        {
        }
    }
