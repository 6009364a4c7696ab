package com.ralvavan.dp.reader.layoutelements.physicslight;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;

import org.jbox2d.common.Color3f;
import org.jbox2d.common.IViewportTransform;
import org.jbox2d.common.Transform;
import org.jbox2d.common.Vec2;

import org.jbox2d.callbacks.DebugDraw;

public class CustomDebugDraw extends DebugDraw {

    /** Pixel to meter ratio. Scale your simulation to MKS (meters-kilograms-seconds). */
    public static final float PTM_RATIO = 50.0f;

    /**
     * Meters-per-pixel, the inverse of PTM_RATIO: 1 / 50 = 0.02, so 100 px is 2 m.
     */
    public static final float MTP_RATIO = 1 / PTM_RATIO;

    /**
     * Must be set before any draw call. onDraw of the layout element sets it to the canvas being
     * drawn.
     */
    private Canvas _target;
    /**
     * One Paint is shared by all draw calls. drawPoint and drawSegment do not set a style, so they
     * keep whatever style the previous call left.
     */
    private Paint _paint = new TextPaint();
    private float _scaleFactor = 1;
    private Vec2 _pageOffset = new Vec2();

    public CustomDebugDraw(IViewportTransform viewport) {
        super(viewport);
    }
    
    /**
     * Draw the outline of a circle with the given center, radius and color.
     */
    @Override
    public void drawCircle(Vec2 center, float radius, Color3f color) {
        _paint.setColor(transformColor(color));
        _paint.setStyle(Paint.Style.STROKE);
        _target.drawCircle(transformCoordX(center.x), transformCoordY(center.y), radius * PTM_RATIO * _scaleFactor, _paint);
    }

    /**
     * Draw a point at the given position with the given color.
     */
    @Override
    public void drawPoint(Vec2 position, float radius, Color3f color) {
        _paint.setColor(transformColor(color));
        _target.drawPoint(transformCoordX(position.x), transformCoordY(position.y), _paint);
    }

    /**
     * Draw a single segment.
     */
    @Override
    public void drawSegment(Vec2 p1, Vec2 p2, Color3f color) {
        _paint.setColor(transformColor(color));
        _target.drawLine(transformCoordX(p1.x), transformCoordY(p1.y), transformCoordX(p2.x), transformCoordY(p2.y), _paint);
    }

    /**
     * Draw a filled circle with the given center, radius and color.
     */
    @Override
    public void drawSolidCircle(Vec2 center, float radius, Vec2 argLine, Color3f color) {
        _paint.setColor(transformColor(color));
        _paint.setStyle(Paint.Style.FILL);
        _target.drawCircle(transformCoordX(center.x), transformCoordY(center.y), radius * PTM_RATIO * _scaleFactor, _paint);
    }

    /**
     * Draw a filled polygon. Axis-aligned rectangles are drawn as rects.
     */
    @Override
    public void drawSolidPolygon(Vec2[] vertices, int vertexCount, Color3f color) {
        _paint.setColor(transformColor(color));
        _paint.setStyle(Paint.Style.FILL);
        if (isRect(vertices, vertexCount)) {
            // Relies on the vertex order checked by isRect. Because Y is flipped, vertices[2].y
            // (the larger world y) gives the top edge and vertices[0].y the bottom.
            _target.drawRect(transformCoordX(vertices[0].x), transformCoordY(vertices[2].y), transformCoordX(vertices[2].x), transformCoordY(vertices[0].y), _paint);
        } else {
            Path p = new Path();
            p.moveTo(transformCoordX(vertices[0].x), transformCoordY(vertices[0].y));
        
            for (int i = 1; i < vertexCount; i++) {
                p.lineTo(transformCoordX(vertices[i].x), transformCoordY(vertices[i].y));
            }
            p.close();
            _target.drawPath(p, _paint);
        }
    }

    /**
     * Draw a string at the given position.
     */
    @Override
    public void drawString(float x, float y, String s, Color3f color) {
        _paint.setColor(transformColor(color));
        _paint.setStyle(Paint.Style.FILL);
        _target.drawText(s, transformCoordX(x), transformCoordY(y), _paint);
    }

    /**
     * Apply the transform's translation and rotation to the target canvas.
     */
    @Override
    public void drawTransform(Transform xf) {
        Matrix transform = new Matrix();
        transform.setTranslate(transformCoordX(xf.p.x), transformCoordY(xf.p.y));
        transform.preRotate((float) Math.toDegrees(-xf.q.getAngle()));
        
        _target.setMatrix(transform);
    }

    /**
     * True only for four vertices where 0-3 and 1-2 share x and 0-1 and 2-3 share y. Other
     * orderings of the same rectangle fall back to the path.
     */
    private boolean isRect(Vec2[] vertex, int vertexCount) {
        return vertexCount == 4
                && vertex[0].x == vertex[3].x
                && vertex[1].x == vertex[2].x
                && vertex[0].y == vertex[1].y
                && vertex[2].y == vertex[3].y;
    }

    /**
     * Each channel comes from its color component, at alpha 0x60. The
     * float is narrowed to byte and masked back to 0..255: level 1.0 gives 255, 0.5 gives 127, and
     * values above 1 wrap (1.2 gives 306, which becomes 50).
     */
    private int transformColor(Color3f color) {
        int r = (byte) (color.x * 255) & 0xFF;
        int g = (byte) (color.y * 255) & 0xFF;
        int b = (byte) (color.z * 255) & 0xFF;

        return 0x60000000 | r << 16 | g << 8 | b;
    }
    
    /**
     * Meters to element pixels, minus the page offset. Example: 2 m at scale 1 with offset 10
     * gives 2 * 50 - 10 = 90 px.
     */
    private float transformCoordX(float value) {
        return value * PTM_RATIO * _scaleFactor - _pageOffset.x;
    }

    /**
     * Negated because canvas y grows downward. Example: 2 m at scale 1 with offset 0 gives -100
     * px.
     */
    private float transformCoordY(float value) {
        return -value * PTM_RATIO * _scaleFactor - _pageOffset.y;
    }
    
    // SETTER
    public void setTarget(Canvas target) {
        _target = target;
    }

    public void setScaleFactor(double scaleFactor) {
        // Narrowed to float; all coordinate math here is in float.
        _scaleFactor = (float) scaleFactor;
    }

    public void setPageOffset(float x, float y) {
        _pageOffset.set(x, y);
    }
}
