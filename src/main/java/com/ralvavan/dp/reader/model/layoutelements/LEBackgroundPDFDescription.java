/*
 * Extends the PDF description with a preview image path and its dimensions. It also swaps in a
 * background-specific status object in place of the inherited one.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LEBackgroundPDFStatus;

public class LEBackgroundPDFDescription extends LEPDFDescription {

    private static final long serialVersionUID = -6159188163914673781L;

    /**
     * Null until setPDFPreviewPath is called; the dimensions default to 0.
     */
    private String _pdfPreviewPath = null;

    private int _previewHeight;

    private int _previewWidth;

    public String getPDFPreviewPath() {
        return _pdfPreviewPath;
    }

    public int getPreviewHeight() {
        return _previewHeight;
    }

    public int getPreviewWidth() {
        return _previewWidth;
    }

    /**
     * Installs an LEBackgroundPDFStatus bound to this description in the inherited _status field,
     * replacing the parent's status type.
     */
    @Override
    protected void initStatus() {
        _status = new LEBackgroundPDFStatus(this);
    }

    public void setPDFPreviewPath(String pdfPreviewPath) {
        _pdfPreviewPath = pdfPreviewPath;
    }

    public void setPreviewHeight(int height) {
        _previewHeight = height;
    }

    public void setPreviewWidth(int width) {
        _previewWidth = width;
    }
}
