/*
 * Contract for PDF annotations built as a stack of decorators around an original annotation. get,
 * has, getDecorator and remove look through the stack by class, and getOriginal reaches the
 * undecorated core. allowUIThreadComputing decides whether compute may run on the UI thread.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.ralvavan.dp.reader.model.annotations.IAnnotation;

import java.util.List;

/**
 * An annotation drawn over a PDF page, made of stacked decorators (highlight, underline...) around
 * an original annotation.
 */
public interface Annotation extends IAnnotation {

    void allowUIThreadComputing(boolean allowUIThreadComputing);

    boolean isUIThreadComputingAllowed();

    boolean compute(boolean force);

    Annotation deepCopy();

    void draw(Canvas canvas);

    <A extends Annotation> A get(Class<A> clazz);

    boolean has(Class clazz);

    List<AnnotationDecorator> getDecorationList();

    <A extends AnnotationDecorator> A getDecorator(Class<A> clazz);

    Annotation getOriginal();

    Annotation remove(Class<? extends AnnotationDecorator> clazz);

    PointF[] getPositions();

    boolean isValid();

    long getOrderingPosition();
}
