// Stand-in for the Zaltero PDF SDK (com.zaltero.gsdk.pdf): the boxes of a text match, one piece per
// line (PDF space, y up).
package com.zaltero.gsdk.pdf;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class PDFTextSelection {

    private final List<RectF> mPieces = new ArrayList<>();

    PDFTextSelection(List<RectF> boxes) {
        RectF line = null;
        for (RectF box : boxes) {
            if (box == null) continue;
            if (line != null && Math.abs(line.bottom - box.bottom) < 1f) {
                line.left = Math.min(line.left, box.left);
                line.right = Math.max(line.right, box.right);
                line.top = Math.max(line.top, box.top);
            } else {
                line = new RectF(box);
                mPieces.add(line);
            }
        }
    }

    public int countPieces() {
        return mPieces.size();
    }

    public RectF getPieceRect(int index) {
        return new RectF(mPieces.get(index));
    }

    public void release() {
    }
}
