/*
 * Mutable holder for what one spread needs to be displayed: container size, spread index and the
 * URLs of its left and right pages. DisplaySpreadTask carries one as its data and uses only the
 * spread index to decide whether two tasks are equal.
 */
package com.ralvavan.dp.reader.layoutelements.translation.render;

public class DisplaySpreadParameter {
    private String _leftPageUrl;
    private String _rightPageUrl;
    private int _containerWidth;
    private int _containerHeight;
    /**
     * This is the key DisplaySpreadTask.equals compares, so changing it on a parameter that a task
     * already holds changes which tasks that task equals.
     */
    private int _spreadIndex;

    /**
     * Values are stored exactly as given, with no checks on sizes, index or URLs.
     */
    public DisplaySpreadParameter(int containerWidth, int containerHeight, int spreadIndex,
                                  String leftPageUrl, String rightPageUrl) {

        _containerWidth = containerWidth;
        _containerHeight = containerHeight;
        _spreadIndex = spreadIndex;
        _leftPageUrl = leftPageUrl;
        _rightPageUrl = rightPageUrl;
    }

    public int getContainerHeight() {
        return _containerHeight;
    }

    public int getContainerWidth() {
        return _containerWidth;
    }

    public String getLeftPageUrl() {
        return _leftPageUrl;
    }

    public String getRightPageUrl() {
        return _rightPageUrl;
    }

    public int getSpreadIndex() {
        return _spreadIndex;
    }

    public void setContainerHeight(int containerHeight) {
        this._containerHeight = containerHeight;
    }

    public void setContainerWidth(int containerWidth) {
        this._containerWidth = containerWidth;
    }

    public void setLeftPageUrl(String leftPageUrl) {
        this._leftPageUrl = leftPageUrl;
    }

    public void setRightPageUrl(String rightPageUrl) {
        this._rightPageUrl = rightPageUrl;
    }

    public void setSpreadIndex(int spreadIndex) {
        this._spreadIndex = spreadIndex;
    }

}
