/*
 * Describes a color picker element: a source image, a color channel number and whether it updates
 * continuously. The image is only set through setImage.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

public class LEColorPickerDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 3526816321587290928L;

    private FileSource _image;

    private int _colorChannel;

    private boolean _continuouslyUpdated;

    /**
     * Leaves the channel at 0, continuous updating off and the image null.
     */
    public LEColorPickerDescription() {

    }

    /**
     * Sets channel and update mode; the image still has to be supplied through setImage.
     */
    public LEColorPickerDescription(int channel, boolean continuouslyUpdated) {
        _colorChannel = channel;
        _continuouslyUpdated = continuouslyUpdated;
    }

    public int getColorChannel() {
        return _colorChannel;
    }

    public FileSource getImage() {
        return _image;
    }

    public boolean isContinuouslyUpdated() {
        return _continuouslyUpdated;
    }

    public void setColorChannel(int colorChannel) {
        _colorChannel = colorChannel;
    }

    public void setContinuouslyUpdated(boolean cu) {
        _continuouslyUpdated = cu;
    }

    public void setImage(FileSource image) {
        _image = image;
    }

}
