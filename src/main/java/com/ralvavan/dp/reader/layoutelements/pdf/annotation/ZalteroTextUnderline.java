/*
 * Turns each text rectangle of a wrapped PDF text annotation into a level line just under its
 * bottom edge, with caching and drawing taken from ZalteroLineAnnotation. The gap comes from the
 * draw options' margin and is baked into the ratios when createRatio runs, so a later margin
 * change has no effect until ratios are created again. deepCopy builds a fresh instance with
 * copied cache, ratios and identity fields.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.graphics.RectF;

import com.ralvavan.dp.reader.layoutelements.pdf.selection.AnnotationDrawOptions;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.PDFTextHelper;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;

import java.util.Arrays;

/**
 * Underline drawn under each text rect; ratios use the four-float layout from ZalteroLineAnnotation.
 */
public class ZalteroTextUnderline extends ZalteroLineAnnotation {

    public ZalteroTextUnderline(PDFTextAnnotation decorated, PDFTextHelper helper, AnnotationDrawOptions options) {
        super(decorated, helper, options, AnnotationTypeEnum.UNDERLINE);
    }

    // Each rect becomes a horizontal line below its bottom edge (plus margin), stored as width/height ratios
    @Override
    protected void createRatio(RectF[] rects) {

        int size = rects.length;
        // Four slots per rect hold left, bottom plus margin, right and bottom plus margin. For
        // example, bottom 120 with margin 2 gives y 122 for both endpoints.
        float[] result = new float[size * 4];
        int i = 0;
        for (RectF rect : rects) {
            result[i++] = AnnotationDrawingHelper.getRatioFrom(getContext().getWidth(), rect.left);
            result[i++] = AnnotationDrawingHelper.getRatioFrom(getContext().getHeight(), rect.bottom + _option.getMargin());
            result[i++] = AnnotationDrawingHelper.getRatioFrom(getContext().getWidth(), rect.right);
            result[i++] = AnnotationDrawingHelper.getRatioFrom(getContext().getHeight(), rect.bottom + _option.getMargin());
        }
        // The full array is built before being published in one set call.
        _ratios.set(result);
    }

    @Override
    public ZalteroTextUnderline deepCopy() {
        PDFTextAnnotation copy = _annotation != null ? _annotation.deepCopy() : null;
        // The helper is shared with the source, while the annotation and the options are
        // deep-copied.
        ZalteroTextUnderline clone = new ZalteroTextUnderline(copy, _helper, _option.deepCopy());


        if(_cache.get() != null)
            clone._cache.set(Arrays.copyOf(_cache.get(), _cache.get().length));

        // A per-element copy gives the clone a float array that is separate from the source's.
        if (_ratios.get() != null) {
            int size = _ratios.get().length;
            float[] buffer = new float[size];
            int index = 0;
            for (float current : _ratios.get()) {
                buffer[index++] = current;
            }
            clone._ratios.set(buffer);
        }

        // The constructor leaves these unset, so they are copied over to keep the clone's identity
        // and dates equal to the source's.
        clone.setId(getId());
        clone.setUserId(getUserId());
        clone.setIssueId(getIssueId());
        clone.setAnnotationId(getAnnotationId());
        clone.setCreationDate(getCreationDate());
        clone.setModificationDate(getModificationDate());
        return clone;
    }
}
