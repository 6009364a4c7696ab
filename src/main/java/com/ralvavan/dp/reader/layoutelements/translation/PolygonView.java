package com.ralvavan.dp.reader.layoutelements.translation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEBubbleBackgroundDescription.BorderPoint;

import java.util.List;

/**
 * A view drawing a closed polygon. The path is built from the points set onto this view. All points must be
 * provided as positions relative to the bounds of the parent layout element.
 */
public class PolygonView extends View
{

    private static final String LOG_TAG = PolygonView.class.getSimpleName();

    /** The points indicating where to draw the path. The path starts at the first point */
    private List<BorderPoint> _pathPoints;

    /** The Paint used to draw our path */
    private Paint _paint;

    /** The path used by our view */
    private Path _path;

    /**
     * This supplies the bounds that relative points are scaled against.
     */
    private LayoutElement<? extends LayoutElementDescription> _parentLayoutElement;

    public PolygonView(Context context, @NonNull LayoutElement<? extends LayoutElementDescription> parent)
    {
        super(context);
        _parentLayoutElement = parent;
    }

    /**
     * Set the path points
     * @param points
     */
    public void setPathPoints(List<BorderPoint> points)
    {
        // The list is stored as given, not copied. Later edits to it show up on the next
        // updatePath, for example from factorScaleChange.
        _pathPoints = points;
        updatePath();
    }

    /**
     * Computes absolute points from a point defined as a relative point
     * @param relativePoint A point defined as a ratio of the bounds (x = 0, y = 0.5)
     * @return A point defined in px regarding current bounds of the parent layout element (x = 20, y = 350)
     */
    private BorderPoint computeAbsolutePointFromRelativePoint(BorderPoint relativePoint)
    {
        // This returns null when the parent or its bounds are missing, and the caller skips such
        // points.
        BorderPoint absolutePoint = null;

        if (_parentLayoutElement != null)
        {
            Constants.Rect bounds = _parentLayoutElement.getBounds();
            if (bounds != null)
            {
                absolutePoint = new BorderPoint();
                // For example, the relative point (0.25, 0.5) on 80 x 200 bounds gives (20, 100).
                absolutePoint.x = relativePoint.x * bounds.size.width;
                absolutePoint.y = relativePoint.y * bounds.size.height;
            }

        }
        return absolutePoint;
    }

    /**
     * Update the path with the given path points
     */
    private void updatePath()
    {

        boolean firstPoint = true;

        // Prepare the new path
        if (_path == null)
        {
            _path = new Path();
        }

        _path.reset();
        // The path is reset first, so without points or a container parent it stays empty and no
        // redraw is requested.
        if (_pathPoints != null && _parentLayoutElement != null && _parentLayoutElement.getLayoutContainerParent() != null)
        {
            // Draw the path relative to the size of the parent frame
            for (BorderPoint point : _pathPoints)
            {
                // Get the latest point to draw and apply it to our path points
                point = computeAbsolutePointFromRelativePoint(point);
                if (point != null)
                {
                    if (firstPoint)
                    {
                        // This is the first point. Move to its location
                        _path.moveTo((float) point.x, (float) point.y);
                    }
                    else
                    {
                        // The path already had a starting point. Draw a line to that location
                        _path.lineTo((float) point.x, (float) point.y);
                    }

                    // The first point that maps to non-null starts the path. Points that map to
                    // null are skipped without breaking the outline.
                    firstPoint = false;
                }
            }

            // Close the path
            _path.close();

            // Redraw with the new path
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        // Nothing is drawn until setPaint supplies a Paint.
        if (_paint != null && _path != null)
        {
            canvas.drawPath(_path, _paint);
        }
    }

    public void factorScaleChange(double factorZoom)
    {
        // The path is rebuilt from the parent's current bounds.
        updatePath();
    }

    /** @return Gets the Paint object in charge of drawing the polygon */
    public Paint getPaint() {
        return _paint;
    }

    /**
     * Clears the polygon and its painting
     */
    public void reset()
    {
        if (_path != null)
        {
            _path.reset();
        }

        if (_paint != null)
        {
            // The Paint object is kept but returned to default settings. Neither reset requests a
            // redraw.
            _paint.reset();
        }
    }

    public void setPaint(Paint paint)
    {
        _paint = paint;
    }
}
