package com.ralvavan.dp.reader.layoutelements.pdf.selection;

/**
 * Text segments of a PDF page.
 */
public class SegmentHelper {

    /**
     * A run of characters of the page text: its first character index and its length.
     */
    public static class Segment {

        private final int _index;
        private final int _length;

        public Segment(int index, int length) {
            _index = index;
            _length = length;
        }

        public int getIndex() {
            return _index;
        }

        public int getLength() {
            return _length;
        }
    }
}
