/*
 * Holds a page's text as a string built from an array of character codes and remembers the
 * positions whose code was zero, so that check can visit them later.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import java.util.ArrayList;
import java.util.List;

public class ZalteroPDFTextHolder {

    private List<Integer> _faultyIndexes;
    private String _cutedText;
    private String _wholeText;
    private int _textLength;
    private int[] _generatedIndexes;

    public ZalteroPDFTextHolder(int textLength, String cutedText, String wholeText) {
        _textLength = textLength;
        _cutedText = cutedText;
        _wholeText = wholeText;
    }

    /**
     * Requires setWholeText(long[]) to have run with a non-null array; otherwise _faultyIndexes is
     * null and the loop throws NullPointerException. Positions past the text end are skipped.
     */
    public void check() {
        for (Integer i : _faultyIndexes) {
            if (i >= _wholeText.length()) {
                continue;
            }
            // reads the faulty character, nothing else is done with it
            _wholeText.charAt(i);
        }
    }

    public String getWholeText() {
        return _wholeText;
    }

    public void setWholeText(String wholeText) {
        _wholeText = wholeText;
    }

    public void setWholeText(long[] wholeText) {
        if (wholeText == null) {
            return;
        }
        List<Integer> toRemove = new ArrayList<Integer>();
        StringBuilder strBuilder = new StringBuilder(wholeText.length);
        for (int i = 0; i < wholeText.length; i++) {
            if (wholeText[i] == 0) {
                toRemove.add(i);
            }
            // The cast keeps only the low 16 bits, so 0x10041 becomes 'A'; a zero code is still
            // appended, as the NUL character, so string positions stay aligned with array
            // positions.
            char c = (char) wholeText[i];
            strBuilder.append(c);
        }
        _wholeText = strBuilder.toString();
        _faultyIndexes = toRemove;
    }
}
