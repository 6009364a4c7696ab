/*
 * Implements PDFTextHelper with fixed answers and no state: methods returning objects give null,
 * those returning int give 0, those returning arrays give empty arrays, isReady gives false, and
 * copyToClipboard does nothing. No argument is ever read, so each call gives the same result
 * whatever point, index or context is passed.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralvavan.dp.reader.layoutelements.pdf.selection.SegmentHelper.Segment;

public class ZalteroPDFTextHelper implements PDFTextHelper {

    @Override
    public PointF convertFromDeviceToPDFPosition(PointF deviceRef) {
        return null;
    }

    @Override
    public PointF convertFromPDFToDevicePosition(PointF pdfPosition) {
        return null;
    }

    @Override
    public RectF convertRectFFromDeviceToPage(RectF deviceRect) {
        return null;
    }

    @Override
    public RectF convertRectFFromPageToDevice(RectF pageRect) {
        return null;
    }

    @Override
    public void copyToClipboard(Context ctx, TextExcerpt excerpt) {

    }

    @Override
    public Character getCharAtPos(int position) {
        return null;
    }

    @Override
    public Character getCharAtPos(PointF point) {
        return null;
    }

    /**
     * Because this gives null, ZalteroTextSelectionSegmentFinder.getIndex stops at its char box
     * lookup and returns -1 whenever it is driven by this helper.
     */
    @Override
    public RectF getCharBox(int index) {
        return null;
    }

    /**
     * 0 is a real character position, unlike the -1 the segment finders use for no match, so a
     * caller cannot tell a miss from the first character.
     */
    @Override
    public int getCharIndex(PointF point) {
        return 0;
    }

    @Override
    public int getCharIndex(PointF point, int minIndex, int maxIndex) {
        return 0;
    }

    @Override
    public int getDeviceHeight() {
        return 0;
    }

    @Override
    public int getDeviceWidth() {
        return 0;
    }

    @Override
    public DisplayContext getDisplayContext() {
        return null;
    }

    @Override
    public TextExcerpt getExcerpt(PointF from, PointF to) {
        return null;
    }

    @Override
    public RectF[] getExcerptSurroundingRectF(TextExcerpt excerpt) {
        return new RectF[0];
    }

    /**
     * 
     * @return full page text
     */
    @Override
    public String getFullText() {
        return null;
    }

    /**
     * 
     * @return full page text
     */
    @Override
    public String getFullText(boolean cleanText) {
        return null;
    }

    @Override
    public int getLineLastIndexFor(int i) {
        return 0;
    }

    @Override
    public int getLineStartIndexFor(int i) {
        return 0;
    }

    @Override
    public int getPageNumber() {
        return 0;
    }

    /**
     * The empty array is not null, so the segment finder still calls findIndex with it; the
     * vertical finder returns -1 for an empty range, and the horizontal finder returns -1 because
     * no segment sets bestIndex.
     */
    @Override
    public Segment[] getSegments(Rect rect) {
        return new Segment[0];
    }

    @Override
    public String getText(int index, int length) {
        return null;
    }

    @Override
    public int getTextLength() {
        return 0;
    }

    @Override
    public TextExcerpt getWord(int index) {
        return null;
    }

    @Override
    public TextExcerpt getWord(PointF point) {
        return null;
    }

    @Override
    public boolean isReady(DisplayContext renderingHint) {
        return false;
    }

    @Override
    public DisplayContext popContext() {
        return null;
    }

    @Override
    public DisplayContext pushContext(DisplayContext renderingHint) {
        return null;
    }
}
