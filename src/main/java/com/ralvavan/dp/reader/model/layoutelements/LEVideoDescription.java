package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementStatus;
import com.ralvavan.dp.reader.model.Status;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Video element. It inherits the sound fields, such as file source, channel, autoplay, loop and
 * activity data.
 */
public class LEVideoDescription extends LESoundDescription {

    private static final long serialVersionUID = 1L;

    private LEImageDescription _alternateImageDescription = null;
    private FileSource _alternateImageFileSource = null;

    /**
     * Defaults are: full screen allowed but not forced, control bar shown, no close at end.
     */
    private boolean _canGoFullScreen = true;
    private boolean _fullScreenOnly = false;
    private boolean _hiddenControlBar;
    private boolean _closeAtEnd = false;

    /**
     * Getter for alternateImageDescription
     *
     * @return the alternateImageDescription
     */
    public LEImageDescription getAlternateImageDescription() {
        return _alternateImageDescription;
    }

    /**
     * Getter for alternateImageFileSource
     *
     * @return the alternateImageFileSource
     */
    public FileSource getAlternateImageFileSource() {
        return _alternateImageFileSource;
    }

    /**
     * Depends only on the alternate image description. Setting only an alternate file source
     * leaves this false.
     */
    public boolean isAlternativeImageEnabled() {
        return _alternateImageDescription != null;
    }


    public boolean isCanGoFullScreen() {
        return _canGoFullScreen;
    }

    /**
     * Getter for closeAtEnd
     *
     * @return the closeAtEnd
     */
    public boolean isCloseAtEnd() {
        return _closeAtEnd;
    }

    /**
     * Getter for fullScreenOnly
     *
     * @return true if fullScreenOnly
     */
    public boolean isFullScreenOnly() {
        return _fullScreenOnly;
    }

    /**
     * Getter for hiddenControlBar
     *
     * @return true if hiddenControlBar
     */
    public boolean isHiddenControlBar() {
        return _hiddenControlBar;
    }


    /**
     * Setter for alternateImageDescription
     *
     * @param alternateImageDescription the alternateImageDescription to set
     */
    public void setAlternateImageDescription(LEImageDescription alternateImageDescription) {
        // Each non-null call adds a new listener and none is removed. A previously set image keeps
        // forwarding its changes, and setting null only clears the field.
        _alternateImageDescription = alternateImageDescription;
        if (_alternateImageDescription != null) {
            // Mirrors the image's load state and memory size into this video's status. getStatus()
            // here resolves to the video's own method, since the listener has none.
            _alternateImageDescription.getStatus().addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    /* update Status of video */
                    if (evt.getPropertyName().equals(LayoutElementStatus.Properties.STATE.toString())) {
                        // The event's new value must be a Status.LoadState, or the cast throws
                        // ClassCastException.
                        Status.LoadState imageLoadState = (Status.LoadState) evt.getNewValue();
                        getStatus().setState(imageLoadState);
                    }
                    if (evt.getPropertyName().equals(LayoutElementStatus.Properties.MEMORY.toString())) {
                        // The memory event must carry a Long, or the cast throws
                        // ClassCastException.
                        Long newValue = (Long) evt.getNewValue();
                        getStatus().setMemorySize(newValue);
                    }

                }
            });
        }
    }

    /**
     * Setter for alternateImageFileSource
     *
     * @param alternateImageFileSource the alternateImageFileSource to set
     */
    public void setAlternateImageFileSource(FileSource alternateImageFileSource) {
        _alternateImageFileSource = alternateImageFileSource;
    }

    public void setCanGoFullScreen(boolean canGoFullScreen) {
        _canGoFullScreen = canGoFullScreen;
    }

    /**
     * Setter for closeAtEnd
     *
     * @param closeAtEnd the closeAtEnd to set
     */
    public void setCloseAtEnd(boolean closeAtEnd) {
        _closeAtEnd = closeAtEnd;
    }

    /**
     * Setter for fullScreenOnly
     *
     * @param fullScreenOnly the fullScreenOnly to set
     */
    public void setFullScreenOnly(boolean fullScreenOnly) {
        _fullScreenOnly = fullScreenOnly;
    }

    /**
     * Setter for hiddenControlBar
     *
     * @param hiddenControlBar the hiddenControlBar to set
     */
    public void setHiddenControlBar(boolean hiddenControlBar) {
        _hiddenControlBar = hiddenControlBar;
    }
}
