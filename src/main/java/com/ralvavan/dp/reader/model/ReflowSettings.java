/*
 * Plain holder of reflow display options. It has flags for scene highlighting, the page overlay, a
 * menu bar button, an article label, chained scenes and a zoomed PDF mode, plus two color ints and
 * a reading mode number. Values pass only through the setters and getters, and nothing checks them
 * or ties one to another. A new instance has every flag false, both colors 0 and reading mode 0.
 */
package com.ralvavan.dp.reader.model;

public class ReflowSettings
{
    /**
     * These mode numbers are static and not final. REFLOW_MODE starts at 1, and
     * GUIDED_NAVIGATION_MODE has no initializer, so it starts at 0. Reassigning either changes it
     * for every class that reads it.
     */
    public static int REFLOW_MODE = 1;
    public static int GUIDED_NAVIGATION_MODE;

    private boolean _isChainedSceneUsed;

    private boolean _isSceneHighlightEnabled;
    private boolean _isPageOverlayEnabled;
    private boolean _isMenuBarButtonEnabled;
    private boolean _isArticleLabelEnabled;
    private boolean _isReflowToPDFZoomedEnabled;

    private int _pageOverlayColor;
    private int _sceneHighlightColor;
    /**
     * setReadingMode accepts any int without checking it. The default 0 equals
     * GUIDED_NAVIGATION_MODE's initial value.
     */
    private int _readingMode;

    public ReflowSettings()
    {
        // Only Object's constructor runs, so every field keeps its Java default.
        super();
    }

    public boolean isChainedSceneUsed()
    {
        return _isChainedSceneUsed;
    }

    public boolean isSceneHighlightEnabled()
    {
        return _isSceneHighlightEnabled;
    }

    public boolean isPageOverlayEnabled()
    {
        return _isPageOverlayEnabled;
    }

    public boolean isMenuBarButtonEnabled()
    {
        return _isMenuBarButtonEnabled;
    }

    public boolean isArticleLabelEnabled()
    {
        return _isArticleLabelEnabled;
    }

    public int getPageOverlayColor()
    {
        return _pageOverlayColor;
    }

    public int getSceneHighlightColor()
    {
        return _sceneHighlightColor;
    }

    public int getReadingMode()
    {
        return _readingMode;
    }

    public boolean isReflowToPDFZoomedEnabled()
    {
        return _isReflowToPDFZoomedEnabled;
    }

    public void setChainedSceneUsed(boolean isChainedSceneUsed)
    {
        this._isChainedSceneUsed = isChainedSceneUsed;
    }

    public void setSceneHighlightEnabled(boolean isSceneHighlightEnabled)
    {
        this._isSceneHighlightEnabled = isSceneHighlightEnabled;
    }

    public void setPageOverlayEnabled(boolean isPageOverlayEnabled)
    {
        this._isPageOverlayEnabled = isPageOverlayEnabled;
    }

    public void setMenuBarButtonEnabled(boolean isMenuBarButtonEnabled)
    {
        this._isMenuBarButtonEnabled = isMenuBarButtonEnabled;
    }

    public void setArticleLabelEnabled(boolean isArticleLabelEnabled)
    {
        this._isArticleLabelEnabled = isArticleLabelEnabled;
    }

    public void setPageOverlayColor(int pageOverlayColor)
    {
        this._pageOverlayColor = pageOverlayColor;
    }

    public void setSceneHighlightColor(int sceneHighlightColor)
    {
        this._sceneHighlightColor = sceneHighlightColor;
    }

    public void setReadingMode(int readingMode)
    {
        this._readingMode = readingMode;
    }

    public void setReflowToPDFZoomedEnabled(boolean isReflowToPDFZoomedEnabled)
    {
        this._isReflowToPDFZoomedEnabled = isReflowToPDFZoomedEnabled;
    }

    @Override
    public String toString()
    {
        // Lists every instance field with its value; the two static mode numbers are left out.
        return "ReflowSettings [_isMenuBarButtonEnabled=" + _isMenuBarButtonEnabled + ", _isSceneHighlightEnabled=" + _isSceneHighlightEnabled + ", _sceneHighlightColor="
            + _sceneHighlightColor + ", _isChainedSceneUsed=" + _isChainedSceneUsed + ", _isPageOverlayEnabled=" + _isPageOverlayEnabled + ", _pageOverlayColor="
            + _pageOverlayColor + ", _isArticleLabelEnabled=" + _isArticleLabelEnabled + ", _readingMode=" + _readingMode + ", _isReflowToPDFZoomedEnabled="
            + _isReflowToPDFZoomedEnabled + "]";
    }

}
