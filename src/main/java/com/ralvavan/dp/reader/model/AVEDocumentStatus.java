/*
 * Tracks whether a document's resources are available and how far their download has progressed.
 * Each change is announced through a PropertyChangeSupport whose event source is the document.
 * Setters store the new value first and fire an event only when it differs from the old one, using
 * the names defined by the Properties enum.
 */
package com.ralvavan.dp.reader.model;

import java.beans.PropertyChangeSupport;

public class AVEDocumentStatus extends Status
{
    // ==========================================================================================
    // Constants
    // ==========================================================================================

    private static final long serialVersionUID = -7132563103092056585L;

    // ==========================================================================================
    // Enumeration
    // ==========================================================================================

    public enum Properties {
        /**
         * Each constant's text is the exact property name put on fired events; listeners filtering
         * by name should compare against Properties.X.toString() rather than the constant's name.
         */
        RESOURCESAVAILABLE("resoucesAvailable"),
        RESOURCESPROGRESS("resourcesProgress");

        private final String _text;

        private Properties(String text)
        {
            this._text = text;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString()
        {
            return this._text;
        }
    }

    // ==========================================================================================
    // Members
    // ==========================================================================================

    private int _resourceProgress;

    private boolean _resourcesAvailable;

    public AVEDocumentStatus(AVEDocument document)
    {
        super();
        // Assigned after super() so the change support in place once construction ends reports the
        // AVEDocument, not this status, as the source of every event.
        _changeSupport = new PropertyChangeSupport(document);
    }
    
    // ==========================================================================================
    // Getters
    // ==========================================================================================

    /**
     * Get document's resources download progress.
     * 
     * @return An integer describing download progress.
     */
    public int getResourcesProgress()
    {
        return _resourceProgress;
    }

    /**
     * Get document's resources availability.
     * 
     * @return {@code true} if resources are available. Otherwise {@code false}.
     */
    public boolean isResourcesAvailable()
    {
        return _resourcesAvailable;
    }

    // ==========================================================================================
    // Setters
    // ==========================================================================================

    /**
     * Set document's resources availability and notify property change.
     * 
     * @param resourcesAvailable Resources availability.
     */
    public void setResourcesAvailable(boolean resourcesAvailable)
    {
        boolean oldResourceAvailable = _resourcesAvailable;

        // The field is updated before firing because PropertyChangeSupport calls listeners
        // synchronously, so a listener reading isResourcesAvailable already sees the new value.
        _resourcesAvailable = resourcesAvailable;

        // Setting the same value again fires nothing; e.g. false to true fires (false, true),
        // while true to true is silent.
        if (oldResourceAvailable != resourcesAvailable)
        {
            _changeSupport.firePropertyChange(Properties.RESOURCESAVAILABLE.toString(), oldResourceAvailable, _resourcesAvailable);
        }
    }

    /**
     * Set document's resources download progress and notify property change.
     * 
     * @param resourcesProgress Resources download progress.
     */
    public void setResourcesProgress(int resourcesProgress)
    {
        int oldResourceProgress = _resourceProgress;

        // No range is enforced: any int, including negative values or values above 100, is stored
        // and reported as given.
        _resourceProgress = resourcesProgress;

        // e.g. 40 to 75 fires an event with old 40 and new 75; calling again with 75 fires
        // nothing.
        if (oldResourceProgress != _resourceProgress)
        {
            _changeSupport.firePropertyChange(Properties.RESOURCESPROGRESS.toString(), oldResourceProgress, _resourceProgress);
        }
    }

}
