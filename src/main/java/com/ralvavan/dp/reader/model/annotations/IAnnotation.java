/*
 * Adds to a stored item its annotation type, the selection points it covers, its text and its
 * colour as an int.
 */
package com.ralvavan.dp.reader.model.annotations;

import android.graphics.PointF;

/**
 * An annotation (bookmark, note, highlight...) of the reader.
 */
public interface IAnnotation extends IItems {
    AnnotationTypeEnum getType();
    void setType(AnnotationTypeEnum type);
    PointF[] getSelectionPoints();
    void setSelectionPoints(PointF[] selectionPoints);
    String getText();
    void setText(String text);
    int getColor();
    void setColor(int color);
}
