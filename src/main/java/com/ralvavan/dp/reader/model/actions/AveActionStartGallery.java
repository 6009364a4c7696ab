package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.gallery.AVEGallery;

/**
 * Describe a start gallery action.
 */
public class AveActionStartGallery extends AveActionDescription {

    /**
     * default version UID
     */
    private static final long serialVersionUID = 1L;
    /**
     * default type id of the action
     */
    private String _typeId = "action.showGallery";
    /**
     * Id of the image to start at.
     */
    private String _imageStarter = null;
    /**
     * Gallery used by the action.
     */
    private AVEGallery _gallery = null;
    /**
     * mode of display.
     */
    private int _mode = 0;

    /**
     * Constructor
     */
    public AveActionStartGallery() {
        super(825);
    }

    /**
     * get the gallery used by the action.
     * @return
     *          Return the Gallery
     */
    public AVEGallery getGallery() {
        return _gallery;
    }

    /**
     * get the image name to start with.
     * @return
     *          Return the image name
     */
    public String getImageStarter() {
        // Null until setImageStarter is called, which leaves no starting image named.
        return _imageStarter;
    }

    /**
     * Get the mode of image display for the gallery
     * @return
     *          the display mode
     */
    public int getMode() {
        return _mode;
    }

    /**
     * The type id is kept per instance and starts as "action.showGallery", so setTypeId changes
     * only this action.
     */
    @Override
    public String getTypeId() {
        return _typeId;
    }

    /**
     * set the gallery used by the action.
     * @param gallery
     *          The gallery to set
     */
    public void setGallery(AVEGallery gallery) {
        _gallery = gallery;
    }

    /**
     * set the name of the image the gallery have to start at
     * @param imageStarter
     *          The name of the image
     */
    public void setImageStarter(String imageStarter) {
        _imageStarter = imageStarter;
    }

    /**
     * set the mode of display
     * @param mode
     *          the display mode
     */
    public void setMode(int mode) {
        // Stored as given with no check against any set of modes; the mode is 0 until set.
        _mode = mode;
    }

    @Override
    public void setTypeId(String typeId) {
        _typeId = typeId;
    }

}
