// Stand-in for the Zaltero PDF SDK (com.zaltero.gsdk.pdf): a case-insensitive search through the text
// of a page, match after match.
package com.zaltero.gsdk.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PDFTextSearch {

    private final PDFTextPage mText;
    private final List<Integer> mCharStarts = new ArrayList<>();
    private final String mLowerText;
    private final String mPattern;
    private int mFrom;
    private PDFTextSelection mSelection;

    PDFTextSearch(PDFTextPage text, String pattern, int startIndex) {
        mText = text;
        StringBuilder sb = new StringBuilder();
        for (String c : text.mPage.mChars) {
            mCharStarts.add(sb.length());
            sb.append(c);
        }
        mLowerText = sb.toString().toLowerCase(Locale.ROOT);
        mPattern = pattern.toLowerCase(Locale.ROOT);
        mFrom = startIndex < mCharStarts.size() && startIndex > 0 ? mCharStarts.get(startIndex) : 0;
    }

    public boolean findNext() {
        int at = mLowerText.indexOf(mPattern, mFrom);
        if (at < 0) {
            mSelection = null;
            return false;
        }
        mFrom = at + mPattern.length();
        int first = charAt(at);
        int last = charAt(at + mPattern.length() - 1);
        mSelection = new PDFTextSelection(mText.mPage.mBoxes.subList(first, last + 1));
        return true;
    }

    private int charAt(int offset) {
        int i = 0;
        while (i + 1 < mCharStarts.size() && mCharStarts.get(i + 1) <= offset) i++;
        return i;
    }

    public PDFTextSelection getSelection() {
        return mSelection;
    }

    public void release() {
        mSelection = null;
    }
}
