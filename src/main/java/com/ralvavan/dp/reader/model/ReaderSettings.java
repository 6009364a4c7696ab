/*
 * Mutable holder for reader display and behaviour settings, shared by reference among the code
 * that reads it. The setters tied to a Properties constant report each change through
 * PropertyChangeSupport; a listener can watch one property by name or watch all of them. Setters
 * without a Properties constant change their field silently. getPagingMode resolves a -1 paging
 * mode from the document type on its first call, so the document type must be set before that
 * call. Only some accessors are synchronized, and those use the instance as the lock.
 */
package com.ralvavan.dp.reader.model;

import android.graphics.Color;
import android.graphics.Point;

import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.utils.web.server.WebServerControllerListener;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class ReaderSettings
{
    private boolean _skipPreviews;
    /**
     * Created in the constructor with this object as the event source for every change fired
     * below.
     */
    private PropertyChangeSupport _changeSupport;

    private boolean _noGlasspanPreview = false;

    private boolean _pdfAnnotationEnabled;

    /**
     * Starts as opaque white; setBackgroundColor changes it without firing an event.
     */
    private int _backgroundColor = Color.WHITE;

    /**
     * Created eagerly so getLinkHighlighter returns an object until a setter replaces it.
     */
    private LinkHighlighter _linkHighlighter = new LinkHighlighter();

    private SearchSettings _searchSettings = new SearchSettings();
    /**
     * Each constant matches exactly one firing setter, and its toString gives the name used both
     * to register listeners and to fire events.
     */
    public enum Properties
    {
        ZOOMMAX("zoomMax"),
        CANZOOM("canZoom"),
        PAGEDISPLAY("pageDisplay"),
        SNAPACTIVATED("snapActivated"),
        DOCUMENTTYPE("documentType"),
        PAGINGMODE("pagingMode"),
        TRANSITIONTYPE("transitionType"),
        GUIDEDNAVIGATIONACTIVATED("guidedNavigationActivated"),
        READINVERSED("readInverse"),
        RMDETECTORACTIVATED("rmDetectorActivated"),
        PAGECAPTIONSUMMARY("pageCaptionSummary");

        private final String _text;

        private Properties(String text)
        {
            this._text = text;
        }

        /**
         * Returns the camel-case name rather than the constant name, e.g. READINVERSED gives
         * "readInverse", so listeners must be registered through the enum and not by typing the
         * constant name.
         */
        @Override
        public String toString()
        {
            return this._text;
        }
    }

    /**
     * Stays null until setDocumentType is called; getPagingMode and isFitInBestLayout both read
     * it.
     */
    private Constants.AVEDocumentType _documentType;
    private float _zoomMax;
    private boolean _canZoom;
    private Constants.PageDisplay _pageDisplay;
    private boolean _isReadInversed;
    private boolean _isSnapActivated;
    /**
     * The value -1 means not yet resolved; getPagingMode replaces it on first read.
     */
    private int _pagingMode;
    private PageTransition.TransitionType _transitionType;
    private boolean _isGuidedNavigationActivated;
    private boolean _isRMDetectorActivated;
    private Constants.PageCaptionSummary _pageCaptionSummary;

    /**
     * Fields declared further down are assigned here, which Java allows for instance fields.
     * Fields not set here stay at their defaults: the document type, caption summary, issue, user
     * and quiz data, and the web server listener stay null, and the boolean flags stay false.
     */
    public ReaderSettings()
    {
        _zoomMax = 1.0f;
        _canZoom = true;
        _pageDisplay = Constants.PageDisplay.PageDisplayDefault;
        _changeSupport = new PropertyChangeSupport(this);
        _isSnapActivated = true;
        _pagingMode = -1;
        _transitionType = PageTransition.TransitionType.SCROLL;
        _isGuidedNavigationActivated = true;
        _isRMDetectorActivated = true;
        _isSubLayoutScrollBarsEnable = false;
        _isSubLayoutScrollBarsAlwaysVisible = false;
        _isFitInBestLayout = true;
        _reflowSettings = new ReflowSettings();
        _hasGlassPan = true;
        _glassPanTimeOut = 2000;
        _previewsResolution = null;
    }

    /**
     * Checks for a duplicate by reference identity, and only among listeners already registered
     * under this property's name, so adding the same listener twice for one property still gives
     * one event per change.
     */
    public synchronized void addPropertyChangeListener(Properties pType, PropertyChangeListener pPropertyChangeListener)
    {
        PropertyChangeListener[] listenerTmp = _changeSupport.getPropertyChangeListeners(pType.toString());
        boolean contains = false;
        for (PropertyChangeListener propertyChangeListener : listenerTmp)
        {
            if (propertyChangeListener == pPropertyChangeListener)
            {
                contains = true;
                break;
            }
        }

        if (contains == false)
        {
            _changeSupport.addPropertyChangeListener(pType.toString(),pPropertyChangeListener);
        }
    }

    /**
     * The no-argument getPropertyChangeListeners also returns named registrations wrapped in
     * PropertyChangeListenerProxy objects. The identity test never matches those wrappers, so it
     * only detects an earlier registration for all properties.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener pPropertyChangeListener)
    {
        PropertyChangeListener[] listenerTmp = _changeSupport.getPropertyChangeListeners();
        boolean contains = false;
        for (PropertyChangeListener propertyChangeListener : listenerTmp)
        {
            if (propertyChangeListener == pPropertyChangeListener)
            {
                contains = true;
                break;
            }
        }

        if (contains == false)
        {
            _changeSupport.addPropertyChangeListener(pPropertyChangeListener);
        }
    }

    public boolean canZoom()
    {
        return _canZoom;
    }

    /**
     * Returns the flag that disableGlasspanPreview sets; it is false until that method is called
     * with true.
     */
    public boolean ignoreGlasspanPreview()
    {
        return _noGlasspanPreview;
    }

    public void disableGlasspanPreview(boolean b)
    {
        _noGlasspanPreview = b;
    }

    public int getBackgroundColor()
    {
        return _backgroundColor;
    }

    public synchronized Constants.AVEDocumentType getDocumentType()
    {
        return _documentType;
    }

    private IssueData _issueData;

    /**
     * Contains the issue data structure loaded, the readers informations
     *
     * @return Equals to {@code null} if no {@link IssueData} has been set
     */
    public IssueData getIssueData()
    {
        return _issueData;
    }

    public LinkHighlighter getLinkHighlighter()
    {
        return _linkHighlighter;
    }

    public Constants.PageCaptionSummary getPageCaptionSummary()
    {
        return _pageCaptionSummary;
    }

    public synchronized Constants.PageDisplay getPageDisplay()
    {
        return _pageDisplay;
    }

    /**
     * Lazily resolves the unset mode. If the document type is Mag the mode becomes 0; otherwise,
     * including a null document type, it becomes 1. The result is written back without firing an
     * event, so a later document type change does not re-resolve it. Calling setPagingMode(-1)
     * makes the next call resolve it again.
     */
    public synchronized int getPagingMode()
    {
        if (_pagingMode == -1)
        {
            // Set default mode
            _pagingMode = 1;

            // Calls the synchronized getter while already holding the same monitor, which Java
            // allows because its locks are reentrant.
            if (getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypeMag)
            {
                _pagingMode = 0;
            }
        }
        return _pagingMode;
    }

    /**
     * Null unless setPreviewsResolution has stored a point; the constructor sets null explicitly.
     */
    private Point _previewsResolution;

    public Point getPreviewsResolution()
    {
        return _previewsResolution;
    }

    /**
     * Null until setQuizzConnectionData is called.
     */
    private QuizzConnectionData _quizzConnectionData;

    public QuizzConnectionData getQuizzConnectionData()
    {
        return _quizzConnectionData;
    }

    private ReflowSettings _reflowSettings;

    public ReflowSettings getReflowSettings()
    {
        return _reflowSettings;
    }

    public SearchSettings getSearchSettings()
    {
        return _searchSettings;
    }

    public PageTransition.TransitionType getTransitionType()
    {
        return _transitionType;
    }

    private UserData _userData;
    public UserData getUserData()
    {
        return _userData;
    }

    public WebServerControllerListener getWebServerControllerListener()
    {
        return _webServerControllerListener;
    }

    public synchronized float getZoomMax()
    {
        return _zoomMax;
    }

    /**
     * Defaults to true in the constructor; setDisplayGlasspan changes it silently.
     */
    private boolean _hasGlassPan;

    public boolean displayGlassPan()
    {
        return _hasGlassPan;
    }

    /**
     * Set to 2000 by the constructor and returned unchanged by getGlassPanTimeOut.
     */
    private int _glassPanTimeOut;

    public int getGlassPanTimeOut()
    {
        return _glassPanTimeOut;
    }

    private boolean _isFitInBestLayout;

    public boolean isFitInBestLayout()
    {
        // The stored flag is ignored for PDF documents. For example, a flag of true with a Pdf
        // type gives false, and the same flag with a Mag or null type gives true.
        return _isFitInBestLayout && _documentType != Constants.AVEDocumentType.AVEDocumentTypePdf;
    }

    public boolean isGuidedNavigationActivated()
    {
        return _isGuidedNavigationActivated;
    }

    /**
     * @return {@code true} if PDF annotation is enabled, {@code false} otherwise
     */
    public boolean isPDFAnnotationEnabled()
    {
        return _pdfAnnotationEnabled;
    }

    public boolean isRMDetectorActivated()
    {
        return _isRMDetectorActivated;
    }

    public boolean isReadInversed()
    {
        return _isReadInversed;
    }

    public boolean isSkipPreviews()
    {
        return _skipPreviews;
    }

    public synchronized boolean isSnapActivated()
    {
        return _isSnapActivated;
    }

    private boolean _isSubLayoutScrollBarsAlwaysVisible;

    public boolean isSubLayoutScrollBarsAlwaysVisible()
    {
        return _isSubLayoutScrollBarsAlwaysVisible;
    }

    private boolean _isSubLayoutScrollBarsEnable;

    public boolean isSubLayoutScrollBarsEnable()
    {
        return _isSubLayoutScrollBarsEnable;
    }

    /**
     * Removes only a registration made under this property's name; a listener added for all
     * properties is unaffected.
     */
    public synchronized void removePropertyChangeListener(Properties pType, PropertyChangeListener pPropertyChangeListener)
    {
        _changeSupport.removePropertyChangeListener(pType.toString(), pPropertyChangeListener);
    }

    /**
     * Removes only a registration made for all properties. A listener that was never added is
     * ignored by PropertyChangeSupport.
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener pPropertyChangeListener)
    {
        _changeSupport.removePropertyChangeListener(pPropertyChangeListener);
    }

    public void setBackgroundColor(int pColor)
    {
        _backgroundColor = pColor;
    }

    /**
     * Passes the old and new values to PropertyChangeSupport, which fires nothing when they are
     * equal and non-null. For example, setCanZoom(true) when zoom is already enabled notifies no
     * one.
     */
    public synchronized void setCanZoom(boolean pCanZoom)
    {
        boolean oldValue = _canZoom;
        _canZoom = pCanZoom;

        _changeSupport.firePropertyChange(Properties.CANZOOM.toString(), oldValue, _canZoom);
    }

    public void setDisplayGlasspan(boolean hasGlassPan)
    {
        _hasGlassPan = hasGlassPan;
    }

    /**
     * The first call fires even when the new value equals the default, because an old value of
     * null always produces an event. Changing the type later does not re-resolve a paging mode
     * that getPagingMode has already fixed.
     */
    public synchronized void setDocumentType(Constants.AVEDocumentType pDocumentType)
    {
        Constants.AVEDocumentType oldValue = _documentType;
        _documentType = pDocumentType;

        _changeSupport.firePropertyChange(Properties.DOCUMENTTYPE.toString(), oldValue, _documentType);
    }

    public void setFitInBestLayout(boolean fitInBestLayout)
    {
        _isFitInBestLayout = fitInBestLayout;
    }

    public void setGlassPanTimeOut(int glassPanTimeOut)
    {
        // Stored as given, with no range check.
        _glassPanTimeOut = glassPanTimeOut;
    }

    /**
     * The boolean is boxed, so an event fires only when the value actually flips.
     */
    public void setGuidedNavigationActivated(final boolean p_guidedNavigationActivated)
    {
        boolean oldValue = _isGuidedNavigationActivated;
        _isGuidedNavigationActivated = p_guidedNavigationActivated;

        _changeSupport.firePropertyChange(Properties.GUIDEDNAVIGATIONACTIVATED.toString(), oldValue, _isGuidedNavigationActivated);

    }

    /**
     * Contains the issue data structure loaded, the Readers informations.
     *
     * @param issueData
     *            The issue data
     */
    public void setIssueData(IssueData issueData)
    {
        this._issueData = issueData;
    }

    public void setLinkHighlighter(LinkHighlighter linkHighlighter)
    {
        _linkHighlighter = linkHighlighter;
    }


    /**
     * Change the PDF annotation's state.
     *
     * @param isEnabled
     *            true if it enabled, false otherwise
     */
    public void setPDFAnnotationEnabled(final boolean isEnabled)
    {
        _pdfAnnotationEnabled = isEnabled;
    }

    public synchronized void setPageCaptionSummary(Constants.PageCaptionSummary captionSummary)
    {
        Constants.PageCaptionSummary oldValue = _pageCaptionSummary;
        _pageCaptionSummary = captionSummary;

        _changeSupport.firePropertyChange(Properties.PAGECAPTIONSUMMARY.toString(), oldValue, _pageCaptionSummary);
    }

    public synchronized void setPageDisplay(Constants.PageDisplay pPageDisplay)
    {
        Constants.PageDisplay oldValue = _pageDisplay;
        _pageDisplay = pPageDisplay;

        _changeSupport.firePropertyChange(Properties.PAGEDISPLAY.toString(), oldValue, _pageDisplay);
    }

    public synchronized void setPagingMode(int pPagingMode)
    {
        int oldValue = _pagingMode;
        _pagingMode = pPagingMode;

        // If getPagingMode has never been called, the old value reported to listeners is -1.
        _changeSupport.firePropertyChange(Properties.PAGINGMODE.toString(), oldValue, _pagingMode);
    }

    public void setPreviewsResolution(Point defaultResolution)
    {
        _previewsResolution = defaultResolution;
    }

    public void setQuizzConnectionData(QuizzConnectionData quizzConnectionData)
    {
        _quizzConnectionData = quizzConnectionData;
    }

    public void setRMDetectorActivated(final boolean p_rmDetectorActivated)
    {
        boolean oldValue = _isRMDetectorActivated;
        _isRMDetectorActivated = p_rmDetectorActivated;

        _changeSupport.firePropertyChange(Properties.RMDETECTORACTIVATED.toString(), oldValue, _isRMDetectorActivated);
    }

    public void setReadInversed(final boolean p_isReadInverse)
    {
        boolean oldValue = _isReadInversed;
        _isReadInversed = p_isReadInverse;

        _changeSupport.firePropertyChange(Properties.READINVERSED.toString(), oldValue, _isReadInversed);
    }

    public void setReflowSettings(ReflowSettings reflowSettings)
    {
        // Replaces the ReflowSettings object created in the constructor; holders of the previous
        // object keep the old instance.
        _reflowSettings = reflowSettings;
    }

    public void setSearchSettings(SearchSettings searchSettings)
    {
        _searchSettings = searchSettings;
    }

    public void setSkipPreviews(boolean skip)
    {
        _skipPreviews = skip;
    }

    public synchronized void setSnapActivated(final boolean p_snapActivated)
    {
        boolean oldValue = _isSnapActivated;
        _isSnapActivated = p_snapActivated;

        _changeSupport.firePropertyChange(Properties.SNAPACTIVATED.toString(), oldValue, _isSnapActivated);

    }

    public void setSubLayoutScrollBarsAlwaysVisible(boolean isSubLayoutScrollBarsAlwaysVisible)
    {
        this._isSubLayoutScrollBarsAlwaysVisible = isSubLayoutScrollBarsAlwaysVisible;
    }

    public void setSubLayoutScrollBarsEnable(boolean isSubLayoutScrollBarsEnable)
    {
        this._isSubLayoutScrollBarsEnable = isSubLayoutScrollBarsEnable;
    }

    public void setTransitionType(final PageTransition.TransitionType p_transitionType)
    {
        PageTransition.TransitionType oldValue = _transitionType;
        _transitionType = p_transitionType;

        // Listeners receive the TransitionType constants themselves as old and new values, so they
        // compare by identity as well as by equality.
        _changeSupport.firePropertyChange(Properties.TRANSITIONTYPE.toString(), oldValue, _transitionType);
    }

    public void setUserData(UserData userData)
    {
        _userData = userData;
    }

    /**
     * Null until setWebServerControllerListener is called; the getter returns it as stored.
     */
    private WebServerControllerListener _webServerControllerListener;

    public void setWebServerControllerListener(WebServerControllerListener p_WebServerControllerListener)
    {
        _webServerControllerListener = p_WebServerControllerListener;
    }

    public synchronized void setZoomMax(float pZoomMax)
    {
        float oldValue = _zoomMax;
        _zoomMax = pZoomMax;

        // Boxing through Float.valueOf lets PropertyChangeSupport compare the values with equals.
        // Setting the same maximum again, such as 1.0 over the default 1.0, fires nothing.
        _changeSupport.firePropertyChange(Properties.ZOOMMAX.toString(), Float.valueOf(oldValue), Float.valueOf(_zoomMax));
    }
}
