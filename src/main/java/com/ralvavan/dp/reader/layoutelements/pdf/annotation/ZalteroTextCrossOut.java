/*
 * Turns each text rectangle of a wrapped PDF text annotation into a strike line through its
 * vertical middle, with caching and drawing taken from ZalteroLineAnnotation. createRatio fills
 * the shared ratio holder with one x1, y1, x2, y2 group per rectangle, relative to the display
 * context's width and height. deepCopy builds a fresh instance around a deep-copied annotation and
 * carries over the cache, the ratios and the identity and date fields.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.graphics.RectF;

import com.ralvavan.dp.reader.layoutelements.pdf.selection.AnnotationDrawOptions;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.PDFTextHelper;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;

import java.util.Arrays;

public class ZalteroTextCrossOut extends ZalteroLineAnnotation {

    /**
     * Cross-out drawn over each text rect; ratios use the four-float layout from
     * ZalteroLineAnnotation, one line per rect.
     */
    public ZalteroTextCrossOut(PDFTextAnnotation decorated, PDFTextHelper helper, AnnotationDrawOptions options) {
        super(decorated, helper, options, AnnotationTypeEnum.CROSS_OUT);

    }

    // Each rect becomes a horizontal line through its vertical middle, stored as width/height ratios
    @Override
    protected void createRatio(RectF[] rects) {

        int size = rects.length;
        // Four slots per rect hold left, middle y, right and middle y. For example, top 100 and
        // bottom 120 give 100 + 20 / 2 = 110 for both y entries, so the line stays level.
        float[] result = new float[size * 4];
        int i = 0;
        for (RectF rect : rects) {
            result[i++] = AnnotationDrawingHelper.getRatioFrom(getContext().getWidth(), rect.left);
            result[i++] = AnnotationDrawingHelper.getRatioFrom(getContext().getHeight(), rect.top + (rect.bottom - rect.top) / 2);
            result[i++] = AnnotationDrawingHelper.getRatioFrom(getContext().getWidth(), rect.right);
            result[i++] = AnnotationDrawingHelper.getRatioFrom(getContext().getHeight(), rect.top + (rect.bottom - rect.top) / 2);
        }
        // The array is filled completely before set publishes it, so a reader of _ratios gets
        // either the old array or the whole new one.
        _ratios.set(result);
    }

    @Override
    public ZalteroTextCrossOut deepCopy() {
        PDFTextAnnotation copy = _annotation != null ? _annotation.deepCopy() : null;
        // The text helper is shared with the source, while the annotation and the options are
        // deep-copied.
        ZalteroTextCrossOut clone = new ZalteroTextCrossOut(copy, _helper, _option.deepCopy());


        if(_cache.get() != null)
            clone._cache.set(Arrays.copyOf(_cache.get(), _cache.get().length));

        // A per-element copy of the float array gives the clone ratios that later writes to the
        // source cannot reach.
        if (_ratios.get() != null) {
            int size = _ratios.get().length;
            float[] buffer = new float[size];
            int index = 0;
            for (float current : _ratios.get()) {
                buffer[index++] = current;
            }
            clone._ratios.set(buffer);
        }

        // The constructor does not take these values, so the clone only keeps the source's ids and
        // dates if they are set here.
        clone.setId(getId());
        clone.setUserId(getUserId());
        clone.setIssueId(getIssueId());
        clone.setAnnotationId(getAnnotationId());
        clone.setCreationDate(getCreationDate());
        clone.setModificationDate(getModificationDate());
        return clone;
    }
}
