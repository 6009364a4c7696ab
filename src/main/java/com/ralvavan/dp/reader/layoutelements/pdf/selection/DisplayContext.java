package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import android.graphics.RectF;

/**
 * Holds page geometry in pixels (margins, size, rotation), a display-to-pdf scale and the document
 * identity.
 */
public class DisplayContext {

    private int _width;
    private int _height;
    private int _topMargin;
    private int _leftMargin;
    private int _rotation;

    private int _pageNumber;
    private String _pdfName;
    private String _pdfPath;
    private boolean _isPDF;

    private float _scaleX;
    private float _scaleY;

    /**
     * Scale starts at 1, so the scaled getters equal the raw values until a setter changes them.
     * Name and path stay null until set.
     */
    public DisplayContext(int width, int height, int leftMargin, int topMargin, int rotation, int pagenumber, boolean isPDF) {
        _width = width;
        _height = height;
        _rotation = rotation;
        _leftMargin = leftMargin;
        _topMargin = topMargin;
        _isPDF = isPDF;
        _pageNumber = pagenumber;
        _scaleX = 1;
        _scaleY = 1;
    }

    /**
     * Copies every field. The strings are shared, which is harmless because String is immutable.
     */
    public DisplayContext deepCopy() {
        DisplayContext cpy = new DisplayContext(_width, _height, _leftMargin, _topMargin, _rotation, _pageNumber, _isPDF);
        cpy.setPdfName(_pdfName);
        cpy.setPdfPath(_pdfPath);
        cpy.setScaleX(_scaleX);
        cpy.setScaleY(_scaleY);
        return cpy;
    }

    /**
     * Equality uses only path, page, size, margins and rotation. Scale, name and the pdf flag are
     * ignored, so two contexts at different zoom compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof DisplayContext)) {
            return false;
        }
        DisplayContext ctx = (DisplayContext) obj;
        // If either path is null the result is false, so a context without a path is unequal to
        // everything, itself included.
        if (ctx._pdfPath == null || !ctx.getPdfPath().equals(this._pdfPath)) {
            return false;
        }
        if (ctx.getPagetNumber() != this._pageNumber) {
            return false;
        }
        if (ctx.getWidth() != this._width) {
            return false;
        }
        if (ctx.getHeight() != this._height) {
            return false;
        }
        if (ctx.getTopMargin() != this._topMargin) {
            return false;
        }
        if (ctx.getLeftMargin() != this._leftMargin) {
            return false;
        }
        if (ctx.getRotation() != this._rotation) {
            return false;
        }
        return true;
    }
    
    /**
     * 
     * @return RectF bounds of a page (in pixel)
     */
    public RectF getBounds() {
        // Left 10, top 20, width 300, height 400 gives the rectangle (10, 20, 310, 420).
        return new RectF(_leftMargin, _topMargin, _leftMargin + _width, _topMargin + _height);
    }

    /**
     * 
     * @return Windows height
     */
    public int getHeight() {
        return _height;
    }

    /**
     * 
     * @return margin between windows and document (in pixel)
     */
    public int getLeftMargin() {
        return _leftMargin;
    }

    /**
     * 
     * @return pdf page number of his document
     */
    public int getPagetNumber() {
        return _pageNumber;
    }

    /**
     * 
     * @return pdf name
     */
    public String getPdfName() {
        return _pdfName;
    }

    /**
     * 
     * @return pdf path
     */
    public String getPdfPath() {
        return _pdfPath;
    }

    /**
     * 
     * @return pdf rotation
     */
    public int getRotation() {
        return _rotation;
    }

    /**
     * 
     * @return scale factor between display and pdf
     */
    public float getScaleX() {
        return _scaleX;
    }

    /**
     * 
     * @return scale factor between display and pdf
     */
    public float getScaleY() {
        return _scaleY;
    }

    /**
     * (in device)
     * @return height multiplied by the vertical scale factor
     */
    public float getScaledHeight() {
        // Height 400 with scaleY 1.5 gives 600.0.
        return _height * _scaleY;
    }

    /**
     * (in device)
     * @return left margin multiplied by the horizontal scale factor
     */
    public float getScaledLeftMargin() {
        return _leftMargin * _scaleX;
    }

    /**
     * (in device)
     * @return top margin multiplied by the vertical scale factor
     */
    public float getScaledTopMargin() {
        return _topMargin * _scaleY;
    }

    /**
     * (in device)
     * @return width multiplied by the horizontal scale factor
     */
    public float getScaledWidth() {
        return _width * _scaleX;
    }

    /**
     * 
     * @return margin between windows and document (in pixel)
     */
    public int getTopMargin() {
        return _topMargin;
    }
    

    /**
     * @return the pdf path and page number, colon-separated
     */
    public String getURI() {
        // With path "book.pdf" and page 3 this gives "book.pdf:3". A null path gives "null:3".
        return getPdfPath() + ":" + getPagetNumber();
    }

    /**
     * 
     * @return Windows width
     */
    public int getWidth() {
        return _width;
    }

    /**
     * 
     * @return pdf or not
     */
    public boolean isPDF() {
        return _isPDF;
    }

    public void setHeight(int height) {
        _height = height;
    }

    public void setLeftMargin(int left) {
        _leftMargin = left;
    }

    public void setPDF(boolean _isPDF) {
        this._isPDF = _isPDF;
    }

    public void setPagetNumber(int pageNumber) {
        _pageNumber = pageNumber;
    }

    public void setPdfName(String pdfName) {
        _pdfName = pdfName;
    }

    public void setPdfPath(String pdfPath) {
        _pdfPath = pdfPath;
    }

    public void setRotation(int rotation) {
        _rotation = rotation;
    }

    public void setScaleX(float scaleX) {
        _scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        _scaleY = scaleY;
    }

    public void setTopMargin(int top) {
        _topMargin = top;
    }

    public void setWidth(int width) {
        _width = width;
    }
}
