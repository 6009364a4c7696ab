/*
 * Text model of one displayed PDF page, used by selection code. It gives characters, their boxes
 * and line bounds by index, and words and excerpts by screen point. It also converts points and
 * rects between PDF page and device coordinates. These conversions follow the current display
 * context, which pushContext and popContext stack. isReady reports whether data is available for a
 * given context.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralvavan.dp.reader.layoutelements.pdf.selection.SegmentHelper.Segment;

/**
 * The text of a displayed PDF page: characters, their boxes, words and excerpts, and the mapping
 * between page and device coordinates for the current display context.
 */
public interface PDFTextHelper {

    PointF convertFromDeviceToPDFPosition(PointF deviceRef);

    PointF convertFromPDFToDevicePosition(PointF pdfPosition);

    RectF convertRectFFromDeviceToPage(RectF deviceRect);

    RectF convertRectFFromPageToDevice(RectF pageRect);

    void copyToClipboard(Context ctx, TextExcerpt excerpt);

    Character getCharAtPos(int position);

    Character getCharAtPos(PointF point);

    RectF getCharBox(int index);

    int getCharIndex(PointF point);

    /**
     * Same lookup as the single-point version, restricted to indexes from minIndex to maxIndex.
     */
    int getCharIndex(PointF point, int minIndex, int maxIndex);

    int getDeviceHeight();

    int getDeviceWidth();

    DisplayContext getDisplayContext();

    TextExcerpt getExcerpt(PointF from, PointF to);

    RectF[] getExcerptSurroundingRectF(TextExcerpt excerpt);

    String getFullText();

    String getFullText(boolean cleanText);

    int getLineLastIndexFor(int i);

    int getLineStartIndexFor(int i);

    int getPageNumber();

    Segment[] getSegments(Rect rect);

    String getText(int index, int length);

    int getTextLength();

    TextExcerpt getWord(int index);

    TextExcerpt getWord(PointF point);

    boolean isReady(DisplayContext renderingHint);

    DisplayContext popContext();

    DisplayContext pushContext(DisplayContext renderingHint);
}
