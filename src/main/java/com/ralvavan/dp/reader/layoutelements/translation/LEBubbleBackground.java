/*
 * Paints the background of a translated comics bubble as a layout element. When the description is
 * of kind polygon with border points, a PolygonView child is filled with the description's colour
 * and the element itself stays transparent. Otherwise the whole rectangle takes that colour. The
 * build runs as a task posted to a handler from SafeHandler on preload and on soft refresh, and
 * unloading only clears the polygon.
 */
package com.ralvavan.dp.reader.layoutelements.translation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.layoutelements.LEBubbleBackgroundDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEBubbleBackgroundDescription.BorderPoint;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * LayoutElement for a background of a bubble of a comics spreadview.
 *
 */
public class LEBubbleBackground extends LayoutElement<LEBubbleBackgroundDescription> {

    private static final String LOG_TAG = "LEBubbleBackground";
    private static final int DEFAULT_BUBBLE_COLOR = Color.TRANSPARENT;
    /**
     * Obtained in the constructor before initialize, so onPreload and softRefresh can post the
     * build to it.
     */
    private Handler _initializeHandler;
    private PolygonView _polygonView;

    public LEBubbleBackground(Context context) {
        super(context);
        _initializeHandler = SafeHandler.getInstance().createHandler();
        initialize(context);
    }

    private void initialize(Context context) {
        // ViewGroups set willNotDraw by default; clearing it makes sure draw runs for this
        // element.
        setWillNotDraw(false);
        // Created once and reused; it becomes a child only when a polygon border is built.
        _polygonView = new PolygonView(context, this);
        Paint mPaintFill = new Paint();
        mPaintFill.setStyle(Paint.Style.FILL);
        // The fill stays transparent until buildBubbleBackground copies the description's colour
        // into it.
        mPaintFill.setColor(Color.TRANSPARENT);
        _polygonView.setPaint(mPaintFill);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        _polygonView.setLayoutParams(layoutParams);
        setBackgroundColor(DEFAULT_BUBBLE_COLOR);
    }

    private void initializeFromDescription() {
        _initializeHandler.post(new Runnable() {
            @Override
            public void run() {
                // No description, or one without a translation, leaves no bubble: the polygon is
                // cleared and the element reverts to transparent.
                if(!buildBubbleBackground()){
                    reset();
                    setBackgroundColor(DEFAULT_BUBBLE_COLOR);
                }
                // Invalidated in both outcomes so the new or cleared background is redrawn.
                invalidate();
            }
        });
    }

    private boolean buildBubbleBackground(){
        LEBubbleBackgroundDescription description = getLayoutElementDescription();
        boolean buildResult = false;
        if (description != null && description.hasTranslation()){
                // The result is true whenever a translation exists, whichever path is taken. The
                // polygon path colours the fill paint, and the other path colours the element's
                // own background.
                if (buildPolygonBorder()) {
                    setBackgroundColor(DEFAULT_BUBBLE_COLOR);
                    if (_polygonView.getPaint() != null) {
                        _polygonView.getPaint().setColor(description.getBackgroundColor());
                    }
                } else {
                    setBackgroundColor(description.getBackgroundColor());
                }
            buildResult = true;
        }
        return buildResult;
    }

    /**
     * Build the border for the bubble.
     */
    private boolean buildPolygonBorder() {
        boolean result = false;
        // Every condition must hold: kind matches "polygon" in any letter case, the border list is
        // present, and the PolygonView exists.
        if (getLayoutElementDescription() != null && getLayoutElementDescription().getKind().equalsIgnoreCase("polygon") && getLayoutElementDescription().getPolygonBorder() != null && _polygonView != null) {
            // Cleared first so points from an earlier build do not remain.
            _polygonView.reset();
            List<BorderPoint> borderPointList = new ArrayList<BorderPoint>();
            for (com.ralvavan.dp.reader.model.layoutelements.LEBubbleBackgroundDescription.BorderPoint bundleBorderPoint : getLayoutElementDescription().getPolygonBorder()) {
                // Each point is rebuilt as a new BorderPoint, so the view holds its own list
                // rather than the description's objects.
                BorderPoint point = new BorderPoint(bundleBorderPoint.x, bundleBorderPoint.y);
                borderPointList.add(point);
            }
            _polygonView.setPathPoints(borderPointList);
            result = true;
            // Adding a view that already has a parent throws IllegalStateException, so repeated
            // builds add it only once.
            if (_polygonView.getParent() == null) {
                addView(_polygonView);
            }
        }

        // A failed build takes the polygon out of the hierarchy so only the rectangle colour set
        // by the caller shows.
        if (!result) {
            if (_polygonView != null) {
                _polygonView.reset();
            }
            removeView(_polygonView);
        }

        return result;
    }

    @Override
    public void onPreload() {
        initializeFromDescription();
    }
    @Override
    public void onLoad() {
    }
    @Override
    public void onStart() {
    }
    @Override
    public void onPause() {
    }
    @Override
    public void onDestroy() {
    }
    @Override
    public void onUnload() {
        reset();
    }
    @Override
    public void setFactorScale(double factorScale) {
        super.setFactorScale(factorScale);
        // Forwards the new scale so the polygon can follow the element's scaling.
        _polygonView.factorScaleChange(factorScale);
    }
    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return null;
    }

    private void reset(){
        if(_polygonView != null) {
            _polygonView.reset();
        }
    }

    @Override
    public void softRefresh(){
        initializeFromDescription();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }
}
