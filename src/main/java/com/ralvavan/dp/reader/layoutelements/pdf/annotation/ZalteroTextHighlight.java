/*
 * Fills one rectangle per text region of a wrapped PDF text annotation with the option's paint.
 * Two atomic references hold the state: _cache holds rectangles in display coordinates, and
 * _ratios holds the same rectangles relative to the display context's bounds. getEnclosingRects
 * fills the cache lazily. It first tries the stored ratios; otherwise it takes the text rects from
 * the superclass and derives ratios from them. setContext drops only the cache, so it is rebuilt
 * from the ratios for the new bounds, while update drops both so the new excerpt is measured
 * again.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.ralvavan.dp.reader.layoutelements.pdf.selection.AnnotationDrawOptions;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.DisplayContext;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.PDFTextHelper;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.TextExcerpt;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class ZalteroTextHighlight extends ZalteroAnnotationDecorator {

    private AtomicReference<RectF[]> _cache = new AtomicReference<>(null);
    private AtomicReference<RectF[]> _ratios = new AtomicReference<>(null);

    public ZalteroTextHighlight(PDFTextAnnotation decorated, PDFTextHelper helper, AnnotationDrawOptions options) {
        super(decorated, helper, options, AnnotationTypeEnum.HIGHLIGHT);
    }

    /**
     * Fails for null ratios, or for any rect with a negative coordinate or a width or height of
     * zero or less. For example, left 0.2 and right 0.2 fail because the width is 0. An empty
     * array passes.
     */
    private boolean assertValidRatio() {
        if (_ratios.get() == null)
            return false;

        for (RectF current : _ratios.get()) {
            if (
                    (current.left < 0) ||
                            (current.top < 0) ||
                            (current.right < 0) ||
                            (current.bottom < 0) ||
                            ((current.right - current.left) <= 0) ||
                            ((current.bottom - current.top) <= 0)
                    )
                return false;
        }
        return true;
    }

    @Override
    public boolean compute(boolean force) {
        super.compute(force);

        // The cache is cleared before getEnclosingRects is called because that method returns a
        // non-null cache unchanged. Without the clear, force would hand back the old rectangles.
        if (_cache.get() == null || force) {
            _cache.set(null);
            _cache.set(getEnclosingRects());
        }

        // Returns false when neither the ratios nor the text yielded rectangles.
        return _cache.get() != null;
    }

    @Override
    public ZalteroTextHighlight deepCopy() {
        PDFTextAnnotation copy = _annotation != null ? _annotation.deepCopy() : null;
        ZalteroTextHighlight clone = new ZalteroTextHighlight(copy, _helper, _option.deepCopy());

        if (_cache.get() != null)
            clone._cache.set(Arrays.copyOf(_cache.get(), _cache.get().length));

        // Arrays.copyOf gives the clone its own array, though the RectF elements inside are shared
        // with the source.
        if (_ratios.get() != null)
            clone._ratios.set(Arrays.copyOf(_ratios.get(), _ratios.get().length));

        clone.setId(getId());
        clone.setUserId(getUserId());
        clone.setIssueId(getIssueId());
        clone.setAnnotationId(getAnnotationId());
        clone.setCreationDate(getCreationDate());
        clone.setModificationDate(getModificationDate());

        return clone;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // With force false this only does work while the cache is empty, so repeated draws reuse
        // the same rectangles.
        this.compute(false);

        if (_cache.get() == null)
            return;


        for (RectF current : _cache.get()) {
            canvas.drawRect(current, _option.getPaint());
        }
    }

    @Override
    public RectF[] getEnclosingRects() {

        if (_cache.get() == null) {

            // Rebuild from stored ratios first, otherwise compute from the text and store the ratios
            if (_ratios.get() != null) {
                // Ratios are scaled to the current bounds. If that yields null, control falls
                // through to measuring the text.
                _cache.set(AnnotationDrawingHelper.getRectFromRatios(getContext().getBounds(), _ratios.get()));
                if (_cache.get() != null)
                    return _cache.get();
            }

            // Text rects are measured fresh, and ratios are derived from them so a later context
            // change can rebuild without re-measuring.
            _cache.set(super.getEnclosingRects());

            if (_cache.get() == null)
                return null;

            _ratios.set(AnnotationDrawingHelper.getRatiosFrom(getContext().getBounds(), _cache.get()));
        }

        return _cache.get();
    }

    public RectF[] getRatios() {
        return _ratios.get();
    }

    @Override
    public boolean isValid() {
        // The null check comes first so that isValid is never called on a missing excerpt.
        return getExcerpt() != null && getExcerpt().isValid() && super.isValid();
    }

    /**
     * Only the cache is replaced and the ratios stay as they were. A later setContext therefore
     * discards these rectangles and rebuilds from the old ratios or from the text.
     */
    public void setCache(RectF... newCache) {
        _cache.set(newCache);
    }

    @Override
    public void setContext(DisplayContext context) {
        super.setContext(context);
        // After the superclass switches context, the cached rectangles are in the old coordinates.
        // Clearing them makes the next getEnclosingRects rescale the ratios to the new bounds.
        _cache.set(null);
    }

    public void setRatios(RectF... ratios) {
        _ratios.set(ratios);
    }

    @Override
    public void update(TextExcerpt excerpt, DisplayContext context) {
        super.update(excerpt, context);
        // Both are cleared because the ratios describe the previous excerpt and would otherwise be
        // rescaled onto the new one.
        _cache.set(null);
        _ratios.set(null);
    }


}
