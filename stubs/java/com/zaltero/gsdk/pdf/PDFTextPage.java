// Stand-in for the Zaltero PDF SDK (com.zaltero.gsdk.pdf): the text of a parsed page.
package com.zaltero.gsdk.pdf;

import com.zaltero.gsdk.PDFException;

public class PDFTextPage {

    PDFPage mPage;

    private PDFTextPage(PDFPage page) {
        mPage = page;
    }

    public static PDFTextPage create(PDFPage page) throws PDFException {
        if (page == null) throw new PDFException(-9);
        page.parse();
        return new PDFTextPage(page);
    }

    public int countChars() {
        return mPage.mChars.size();
    }

    public String getChars(int start, int count) {
        StringBuilder sb = new StringBuilder();
        int end = Math.min(mPage.mChars.size(), start + count);
        for (int i = Math.max(0, start); i < end; i++) {
            sb.append(mPage.mChars.get(i));
        }
        return sb.toString();
    }

    public PDFTextSearch startSearch(String pattern, int flags, int startIndex) throws PDFException {
        if (pattern == null || pattern.length() == 0) throw new PDFException(-9);
        return new PDFTextSearch(this, pattern, startIndex);
    }

    public void release() {
        mPage = null;
    }
}
