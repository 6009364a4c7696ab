/*
 * Wraps an annotation with a set of rectangles that are painted with the option's paint after the
 * wrapped annotation draws. The rectangles come only from setCache; compute never builds them and
 * returns true only while none have been set.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.ralvavan.dp.reader.layoutelements.pdf.selection.AnnotationDrawOptions;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;

import java.util.Arrays;

public class RectAnnotation extends AnnotationDecorator {

    private RectF[] _cache;

    public RectAnnotation(Annotation decorated, AnnotationDrawOptions option) {
        super(decorated, option, AnnotationTypeEnum.RECT);
    }

    @Override
    public boolean compute(boolean force) {
        if (_cache == null)
            return true;
        return false;
    }

    @Override
    public RectAnnotation deepCopy() {
        Annotation copy = _annotation != null ? _annotation.deepCopy() : null;
        RectAnnotation clone = new RectAnnotation(copy, _option.deepCopy());
        // The clone gets its own array, but the RectF elements in it are the same objects as in
        // the source.
        if (_cache != null)
            clone._cache = Arrays.copyOf(_cache, _cache.length);

        return clone;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // With no rectangles set, only the wrapped annotation's drawing happens.
        if (_cache == null)
            return;

        for (RectF current : _cache) {
            canvas.drawRect(current, _option.getPaint());
        }
    }

    public RectF[] getCache() {
        return _cache;
    }

    @Override
    public long getOrderingPosition() {
        return -1;
    }

    public void setCache(RectF... newCache) {
        _cache = newCache;
    }

}
