/*
 * Finds the character index a selection handle should move to when the cursor is dragged near text
 * rather than onto it. getIndex takes the char box of the excerpt's start (forward) or end
 * (backward) as the reference and converts it to device coordinates. A subclass then builds search
 * rectangles around the cursor, keyed by the corner constants, and decides the order in which to
 * try them. findInWidenedRect asks the helper for the segments inside each rectangle in turn and
 * returns the first index the subclass accepts, or -1; the rectangles and the order live in fields
 * that each getIndex call replaces.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import com.ralvavan.dp.reader.layoutelements.pdf.selection.PDFTextSelector.SelectionDirection;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.SegmentHelper.Segment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ZalteroTextSelectionSegmentFinder implements SelectionFinder {

    protected final int TOP_LEFT = 0;
    protected final int TOP_RIGHT = 1;
    protected final int BOTTOM_LEFT = 2;
    protected final int BOTTOM_RIGHT = 3;
    private SparseArray<Rect> _surroundingRects;
    private List<Integer> _order;


    private int findInWidenedRect(SegmentFinderInfo info) {
        int index = -1;

        for (int i = 0; i < _order.size(); i++) {
            int cornerIndex = _order.get(i);
            // SparseArray.get with a null default skips corners the subclass did not build, such
            // as the bottom rectangles in the vertical finder.
            Rect rectToTest = _surroundingRects.get(cornerIndex, null);
            if (rectToTest == null) {
                continue;
            }

            Segment[] segmentInside = info.helper.getSegments(rectToTest);
            if (segmentInside == null) {
                continue;
            }
            // The first rectangle in order that yields an index other than -1 wins; later
            // rectangles are not searched.
            index = findIndex(info, cornerIndex, segmentInside);
            if (index != -1) {
                break;
            }
        }
        return index;
    }

    protected abstract SparseArray<Rect> buildRects(SegmentFinderInfo info);

    protected abstract int findIndex(SegmentFinderInfo info, int rectIndex, Segment[] segmentList);

    @Override
    public int getIndex(TextExcerpt excerpt, PointF pdfdeviceStartPosition, SelectionDirection del, PDFTextHelper helper) {


        if (excerpt == null) {
            return -1;
        }
        //Prepare object
        SegmentFinderInfo info = new SegmentFinderInfo();
        info.direction = del;
        info.helper = helper;
        info.excerpt = excerpt;
        // Forward selections anchor on the char at the excerpt start and backward ones on the char
        // at its end; a null box leaves no reference, so the search gives up.
        RectF refRect = helper.getCharBox((del == SelectionDirection.FORWARD) ? excerpt.getStartIndex() : excerpt.getEndIndex());

        if (refRect == null) {
            return -1;
        }
        // These are the top-left and bottom-right corners of the char box; once converted, they
        // size the rectangles and supply the reference corner.
        info.pdfLeftReference = new PointF(refRect.left, refRect.top);
        info.pdfRightReference = new PointF(refRect.right, refRect.bottom);
        // Both reference points are replaced by their device positions.
        info.pdfLeftReference = helper.convertFromPDFToDevicePosition(info.pdfLeftReference);
        info.pdfRightReference = helper.convertFromPDFToDevicePosition(info.pdfRightReference);

        /*
         * forward is left-right -- backward is right-left
         */
        info.reference = (del == SelectionDirection.FORWARD) ? new Point((int) info.pdfLeftReference.x, (int) info.pdfLeftReference.y) : new Point((int) info.pdfRightReference.x, (int) info.pdfRightReference.y);
        // The cursor is compared against device rectangles, and the int casts truncate, so (12.7,
        // 40.2) becomes (12, 40).
        info.cursorPosition = new Point((int) pdfdeviceStartPosition.x, (int) pdfdeviceStartPosition.y);


        //Build rects
        _surroundingRects = buildRects(info);

        //Determine order
        _order = order(info);

        // buildRects has already run at this point. A null order, which only the vertical finder
        // produces, means no search takes place and the result is -1.
        if (_order == null) {
            return -1;
        }

        return findInWidenedRect(info);
    }

    protected abstract List<Integer> order(SegmentFinderInfo info);

    /**
     * Searches two columns, each 20 wide, that rise from the cursor, and picks the valid character
     * whose box has its bottom centre nearest the cursor.
     */
    public static class VerticalIndexFinder extends ZalteroTextSelectionSegmentFinder {

        protected final int MIN_RECT_HEIGHT = 30;
        protected final int RECT_WIDTH = 20;

        /**
         * Forward accepts indexes at or after the excerpt start and backward accepts those at or
         * before its end; -1 or any other direction is rejected.
         */
        private boolean isValidIndex(SegmentFinderInfo info, int index) {
            if (index != -1) {
                if (info.direction == SelectionDirection.FORWARD) {
                    if (index >= info.excerpt.getStartIndex()) {
                        return true;
                    }
                } else if (info.direction == SelectionDirection.BACKWARD) {
                    if (index <= info.excerpt.getEndIndex()) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected SparseArray<Rect> buildRects(SegmentFinderInfo info) {
            // Each column reaches from the cursor up past the reference bottom by MIN_RECT_HEIGHT:
            // cursor y 200 and reference bottom 150 give height 80, so TOP_LEFT is (x-20, 120, x,
            // 200).
            int height = (int) Math.abs(info.cursorPosition.y - info.pdfRightReference.y) + MIN_RECT_HEIGHT;
            SparseArray<Rect> r = new SparseArray<Rect>();
            r.append(TOP_LEFT,
                    new Rect(info.cursorPosition.x - RECT_WIDTH, info.cursorPosition.y - height,
                            info.cursorPosition.x, info.cursorPosition.y));
            r.append(TOP_RIGHT,
                    new Rect(info.cursorPosition.x, info.cursorPosition.y - height,
                            info.cursorPosition.x + RECT_WIDTH, info.cursorPosition.y));

            return r;
        }

        @Override
        protected int findIndex(SegmentFinderInfo info, int rectIndex, Segment[] segmentList) {
            List<Integer> segmentListRange = new ArrayList<Integer>();

            // Expands each segment into every index it covers, so a segment at 10 of length 3 adds
            // 10, 11 and 12.
            for (Segment segment : segmentList) {
                int begin = segment.getIndex();
                for (int i = 0; i < segment.getLength(); i++) {
                    segmentListRange.add(begin++);
                }
            }

            if (segmentListRange.size() == 0) {
                return -1;
            }

            int bestIndex = -1;

            double bestDistance = 0.0f;

            for (Integer segmentIndex : segmentListRange) {
                if (isValidIndex(info, segmentIndex)) {
                    RectF charBox = info.helper.getCharBox(segmentIndex);

                    if (charBox == null) {
                        continue;
                    }

                    // Char boxes arrive in page coordinates and are converted, so the distance is
                    // measured in the same device space as the cursor.
                    charBox = info.helper.convertRectFFromPageToDevice(charBox);

                    // horizontal center + bottom
                    PointF middleCharBox = new PointF(charBox.left + ((charBox.right - charBox.left) / 2), charBox.bottom);

                    double distance = Math.sqrt((info.cursorPosition.x - middleCharBox.x) * (info.cursorPosition.x - middleCharBox.x) + (info.cursorPosition.y - middleCharBox.y) * (info.cursorPosition.y - middleCharBox.y));

                    // The strict comparison keeps the earliest index on a tie; the bestIndex == -1
                    // test lets the first candidate in even though bestDistance starts at 0.
                    if (bestIndex == -1 || bestDistance > distance) {
                        bestIndex = segmentIndex;
                        bestDistance = distance;
                    }
                }
            }

            // Every stored index has already passed isValidIndex, so this only rejects the -1 left
            // when no candidate passed.
            if (!isValidIndex(info, bestIndex)) {
                return -1;
            }

            return bestIndex;
        }

        @Override
        protected List<Integer> order(SegmentFinderInfo info) {
            // With the reference at or above the cursor, the left column goes first if the
            // reference is to the left or level with it, and the right column first if it is to
            // the right. A reference below the cursor gives null. When x is equal, the first
            // branch wins.
            List<Integer> result;
            /*
             * Si X min et Y min -> prendre TOP_LEFT puis TOP_RIGHT Sinon faire
             * les symetrics
             */
            if (info.reference.x <= info.cursorPosition.x && info.reference.y <= info.cursorPosition.y) {
                result = new ArrayList<Integer>(Arrays.asList(TOP_LEFT, TOP_RIGHT));
                return result;
            }

            if (info.reference.x >= info.cursorPosition.x && info.reference.y <= info.cursorPosition.y) {
                result = new ArrayList<Integer>(Arrays.asList(TOP_RIGHT, TOP_LEFT));
                return result;
            }
            return null;
        }
    }

    /**
     * Searches four bands, each 20 high, above and below the cursor on each side, then snaps the
     * found index to a line end or line start.
     */
    public static class HorizontalIndexFinder extends ZalteroTextSelectionSegmentFinder {

        protected final int RECT_HEIGHT = 20;
        protected final int MIN_RECT_WIDTH = 30;

        @Override
        protected SparseArray<Rect> buildRects(SegmentFinderInfo info) {
            // Each band reaches sideways past the reference right edge by MIN_RECT_WIDTH: cursor
            // (100, 50) and reference right 60 give width 70, so TOP_LEFT is (30, 30, 100, 50) and
            // BOTTOM_RIGHT is (100, 50, 170, 70).
            int width = (int) Math.abs(info.cursorPosition.x - info.pdfRightReference.x) + MIN_RECT_WIDTH;

            SparseArray<Rect> r = new SparseArray<Rect>();
            r.append(TOP_LEFT,
                    new Rect(info.cursorPosition.x - width, info.cursorPosition.y - RECT_HEIGHT,
                            info.cursorPosition.x, info.cursorPosition.y));

            r.append(TOP_RIGHT,
                    new Rect(info.cursorPosition.x, info.cursorPosition.y - RECT_HEIGHT,
                            info.cursorPosition.x + width, info.cursorPosition.y));

            r.append(BOTTOM_LEFT,
                    new Rect(info.cursorPosition.x - width, info.cursorPosition.y,
                            info.cursorPosition.x, info.cursorPosition.y + RECT_HEIGHT));

            r.append(BOTTOM_RIGHT,
                    new Rect(info.cursorPosition.x, info.cursorPosition.y,
                            info.cursorPosition.x + width, info.cursorPosition.y + RECT_HEIGHT));
            return r;
        }

        @Override
        protected int findIndex(SegmentFinderInfo info, int rectIndex, Segment[] segmentList) {
            int bestIndex = -1;
            for (Segment segment : segmentList) {
                /*
                 * On gauche prendre le extreme droit -- substring fait debut et debut + longueur
                 */
                if (rectIndex == TOP_LEFT || rectIndex == BOTTOM_LEFT) {
                    // In a left band the highest last index among the segments wins; a segment at
                    // 4 of length 3 gives 6.
                    int index = segment.getIndex() + segment.getLength() - 1;
                    if (index <= bestIndex) {
                        continue;
                    }
                    bestIndex = index;
                    continue;
                }
                /*
                 * On droite prendre le extreme gauche
                 */

                int index = segment.getIndex();
                // In a right band the first segment is always taken, and after that only smaller
                // non-negative starts replace it: starts 12, 7 and 9 give 7.
                if ((index >= bestIndex || index < 0) && bestIndex >= 0) {
                    continue;
                }
                bestIndex = index;
            }
            if (bestIndex == -1) {
                // unable to find
                return -1;
            }

            // A forward match found in a left band moves to the last index of its line through the
            // helper; a backward match found in a right band moves to the start of its line.
            if (rectIndex == TOP_LEFT || rectIndex == BOTTOM_LEFT) {
                if (info.direction == SelectionDirection.FORWARD) {
                    bestIndex = info.helper.getLineLastIndexFor(bestIndex);
                }
            }

            if (rectIndex == TOP_RIGHT || rectIndex == BOTTOM_RIGHT) {
                if (info.direction == SelectionDirection.BACKWARD) {
                    bestIndex = info.helper.getLineStartIndexFor(bestIndex);
                }
            }

            // As in the vertical finder, an index outside the excerpt bound is rejected.
            if (info.direction == SelectionDirection.FORWARD && bestIndex >= info.excerpt.getStartIndex()) {
                return bestIndex;
            }
            if (info.direction == SelectionDirection.BACKWARD && bestIndex <= info.excerpt.getEndIndex()) {
                return bestIndex;
            }

            return -1;
        }

        /**
         * The side nearer the reference is tried first, with top before bottom when the reference
         * is level with or above the cursor and bottom first when it is below. Ties on x or y go
         * to the earlier branch, so a reference directly above the cursor starts with TOP_LEFT.
         */
        @Override
        protected List<Integer> order(SegmentFinderInfo info) {
            List<Integer> result;
            /*
             * Si X min et Y min -> prendre TOP_LEFT puis BOTTOM_LEFT puis
             * TOP_RIGHT puis BOTTOM_RIGHT Sinon faire les symetrics
             */
            if (info.reference.x <= info.cursorPosition.x && info.reference.y <= info.cursorPosition.y) {
                result = new ArrayList<Integer>(Arrays.asList(TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT));
                return result;
            }

            if (info.reference.x >= info.cursorPosition.x && info.reference.y <= info.cursorPosition.y) {
                result = new ArrayList<Integer>(Arrays.asList(TOP_RIGHT, BOTTOM_RIGHT, TOP_LEFT, BOTTOM_LEFT));
                return result;
            }
            if (info.reference.x >= info.cursorPosition.x && info.reference.y >= info.cursorPosition.y) {
                result = new ArrayList<Integer>(Arrays.asList(BOTTOM_RIGHT, TOP_RIGHT, BOTTOM_LEFT, TOP_LEFT));
                return result;
            }
            if (info.reference.x <= info.cursorPosition.x && info.reference.y >= info.cursorPosition.y) {
                result = new ArrayList<Integer>(Arrays.asList(BOTTOM_LEFT, TOP_LEFT, BOTTOM_RIGHT, TOP_RIGHT));
                return result;
            }
            return null;
        }
    }

    /**
     * Per-call bundle handed to the subclass hooks. Once getIndex fills them, pdfLeftReference and
     * pdfRightReference hold the device positions of the reference char box's top-left and
     * bottom-right corners, and reference is one of those two truncated to int: the left one for
     * forward, the right one otherwise.
     */
    public static class SegmentFinderInfo {

        public PDFTextHelper helper;
        public SelectionDirection direction;
        public PointF pdfLeftReference;
        public PointF pdfRightReference;
        public Point reference;
        public Point cursorPosition;
        public TextExcerpt excerpt;
    }

}
