package com.ralvavan.dp.reader.readingmotion;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;

/**
 * Describe the reading motion detecting event
 * 
 */
public class ReadingMotionDetectEvent {

    /**
     * The container target reference
     */
    private LayoutContainer _layoutContainer;

    /**
     * The touched point
     */
    private Constants.Point _pTarget;

    /**
     * The reading motion index
     */
    private int _indexRM;

    /**
     * The reading zone index
     */
    private int _indexRZ;

    /**
     * The reading motion or null if none
     */
    private ReadingMotion _readingMotion;

    /**
     * Public constructor
     * 
     * @param layoutContainer
     */
    public ReadingMotionDetectEvent(LayoutContainer layoutContainer) {
        // Only the container is set here. The indexes stay at 0 and the point and motion stay null
        // until the setters run. A 0 index therefore does not mean a match;
        // createReadingMotionDetectEvent fills every field.
        _layoutContainer = layoutContainer;
    }

    /**
     * @return the _indexRM
     */
    public int getIndexRM() {
        return _indexRM;
    }

    /**
     * @return the _indexRZ
     */
    public int getIndexRZ() {
        return _indexRZ;
    }

    /**
     * @return the _layoutContainer
     */
    public LayoutContainer getLayoutContainer() {
        return _layoutContainer;
    }

    /**
     * @return the _pTarget
     */
    public Constants.Point getPTarget() {
        return _pTarget;
    }

    /**
     * @return the _readingMotion
     */
    public ReadingMotion getReadingMotion() {
        return _readingMotion;
    }

    /**
     * @param indexRM
     *            the _indexRM to set
     */
    public void setIndexRM(int indexRM) {
        _indexRM = indexRM;
    }

    /**
     * @param indexRZ
     *            the _indexRZ to set
     */
    public void setIndexRZ(int indexRZ) {
        _indexRZ = indexRZ;
    }

    /**
     * @param ptarget
     *            the _pTarget to set
     */
    public void setPTarget(Constants.Point ptarget) {
        _pTarget = ptarget;
    }

    /**
     * @param readingMotion
     *            the _readingMotion to set
     */
    public void setReadingMotion(ReadingMotion readingMotion) {
        _readingMotion = readingMotion;
    }
}
