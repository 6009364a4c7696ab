package com.ralvavan.dp.reader;

import android.os.Bundle;

import com.ralvavan.dp.reader.model.IssueData;
import com.ralvavan.dp.reader.model.UserData;
import com.ralvavan.dp.reader.model.annotations.settings.AnnotationsSettings;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzTestConnectionData;

/**
 * The extra options that can be passed to the reader.
 */
public class ReaderExtraOptions {
	private boolean _logEnable = false;
	private boolean _sublayoutScrollBarsEnable = false;
	private boolean _sublayoutScrollBarsAlwaysVisible = false;
	private boolean _richTextScrollBarAlwaysVisible = false;
	private boolean _allowsPinchToZoom = true;
	private boolean _displayLoadingErrors = true;
    private boolean _isReflowEnable = true;
	private String _logFileName = null;
    private String _guiXmlPath = null;
    private int _helpDrawable = -1;
	private int _loadingLayout = -1;
	private boolean _displayGlassPan = true;
	private static ReaderExtraOptions _instance;
	private AnnotationsSettings _annotationsSettings;
    private QuizzConnectionData _quizzConnectionData;
    private UserData _userData;
	private IssueData _issueData;
    private boolean _fitInBestLayout = true;
	/** If true the PDF annotation WILL be enabled, otherwise the PDF annotation WILL NOT be enabled **/
	private boolean _enablePdfAnnotation = true;

	public static ReaderExtraOptions getInstance()
	{
		if (_instance == null)
		{
			_instance = new ReaderExtraOptions();
		}

		return _instance;
	}

    public boolean displayGlassPan() {
        return _displayGlassPan;
    }

    /**
	 * @return If the loading error images must be displayed in the pages when they can't be retrieved.
	 */
	public boolean displayLoadingErrors() {
		return _displayLoadingErrors;
	}

	public AnnotationsSettings getAnnotationsData() {
		return _annotationsSettings;
	}

    public String getGuiXmlPath() {
        return _guiXmlPath;
    }

    public int getHelpDrawable() {
		return _helpDrawable;
	}

	public IssueData getIssueData() {
		return _issueData;
	}

	public int getLoadingLayout() {
		return _loadingLayout;
	}

	/**
	 * @return The name of the log file.
	 */
	public String getLogFileName() {
		return _logFileName;
	}

	public QuizzConnectionData getQuizzConnectionData() {
		return _quizzConnectionData;
	}

	public UserData getUserData() {
		return _userData;
	}

	/**
	 * @return If the user can use the "pinch to zoom" feature.
	 */
	public boolean isAllowedPinchToZoom() {
		return _allowsPinchToZoom;
	}

	/**
	 * @return If pdf annotation feature should be displayed
	 */
    public boolean isEnablePdfAnnotation() {
        return _enablePdfAnnotation;
    }

	public boolean isFitInBestLayout() {
		return _fitInBestLayout;
	}

	/**
	 * @return True if log are enabled, false otherwise.
	 */
	public boolean isLogEnable() {
		return _logEnable;
	}

    public boolean isReflowEnable() {
        return _isReflowEnable;
    }

    public boolean isRichTextScrollBarAlwaysVisible() {
		return _richTextScrollBarAlwaysVisible;
	}

	/**
	 * @return True if the sub-layouts scroll bar must always be visible, false
	 *         otherwise.
	 */
	public boolean isSublayoutScrollBarsAlwaysVisible() {
		return _sublayoutScrollBarsAlwaysVisible;
	}

	/**
	 * @return True if the sub-layouts scroll bar are enabled, false otherwise.
	 */
	public boolean isSublayoutScrollBarsEnable() {
		return _sublayoutScrollBarsEnable;
	}

    public void readExtras(Bundle extras)
    {
        _logEnable = extras.getBoolean("ExtraOptionLogEnable", false);
        _logFileName = extras.getString("ExtraOptionLogFile");
        _sublayoutScrollBarsEnable = extras.getBoolean("ExtraOptionSubLayoutScrollBarEnable", false);
        _sublayoutScrollBarsAlwaysVisible = extras.getBoolean("ExtraOptionSubLayoutScrollBarAlwaysVisible", false);
        _richTextScrollBarAlwaysVisible = extras.getBoolean("ExtraOptionRichTextScrollBarAlwaysVisible", false);
        _allowsPinchToZoom = extras.getBoolean("ExtraOptionUserScalable", true);
        _displayLoadingErrors = extras.getBoolean("ExtraOptionDisplayloadingErrors", true);
        setReflowEnable(extras.getBoolean("ExtraOptionReflowOuestFrance", false));
        _guiXmlPath = extras.getString("ExtraOptionGui");
        _helpDrawable = extras.getInt("ExtraOptionHelp", -1);
        _loadingLayout = extras.getInt("ExtraOptionLoading", -1);
        _displayGlassPan = extras.getBoolean("ExtraOptionDisplayGlassPan", true);
        _fitInBestLayout = extras.getBoolean("ExtraOptionFitInBestLayout", true);
        _quizzConnectionData = (QuizzConnectionData) extras.getSerializable("ExtraQuizzConnectionModel");
        _annotationsSettings = (AnnotationsSettings) extras.getSerializable("ExtraAnnotationConnectionModel");
        _userData = (UserData) extras.getSerializable("ExtraUserData");
        _issueData = (IssueData) extras.getSerializable("ExtraIssueData");
		_enablePdfAnnotation = extras.getBoolean("PdfAnnotationEnable", false);

        if (_quizzConnectionData == null) {
            _quizzConnectionData = new QuizzTestConnectionData();
        }
    }

	public void setAllowsPinchToZoom(boolean allowsPinchToZoom) {
		this._allowsPinchToZoom = allowsPinchToZoom;
	}

	public void setAnnotationData(AnnotationsSettings annotationsSettings) {
		this._annotationsSettings = annotationsSettings;
	}

	public void setDisplayGlassPan(boolean displayGlassPan) {
		this._displayGlassPan = displayGlassPan;
	}

	public void setDisplayLoadingErrors(boolean displayLoadingErrors) {
		this._displayLoadingErrors = displayLoadingErrors;
	}

	/**
	 * Set the pdf annotation feature
	 * @param enable
	 *            If true the PDF annotation WILL be enabled, otherwise the PDF annotation WILL NOT be enabled.
	 */
    public void setEnablePdfAnnotation(boolean enable) {
        this._enablePdfAnnotation = enable;
    }

	public void setFitInBestLayout(boolean fitInBestLayout) {
		this._fitInBestLayout = fitInBestLayout;
	}

    public void setGuiXmlPath(String guiXmlPath) {
        _guiXmlPath = guiXmlPath;
    }

    public void setHelpDrawable(int drawableHelp) {
        _helpDrawable = drawableHelp;
    }

	public void setIssueData(IssueData issueData) {
		this._issueData = issueData;
	}

	public void setLoadingLayout(int loadingLayout) {
		this._loadingLayout = loadingLayout;
	}

	/**
	 * @param logEnabled
	 *            True to enable logs, false otherwise.
	 */
	public void setLogEnable(boolean logEnabled) {
		_logEnable = logEnabled;
	}

	public void setLogFileName(String logFileName) {
		this._logFileName = logFileName;
	}

    public void setQuizzConnectionData(QuizzConnectionData quizzConnectionData) {
        this._quizzConnectionData = quizzConnectionData;
    }

    public void setReflowEnable(boolean _isReflowEnable) {
        this._isReflowEnable = _isReflowEnable;
    }

    public void setRichTextScrollBarAlwaysVisible(boolean richTextScrollBarAlwaysVisible) {
		this._richTextScrollBarAlwaysVisible = richTextScrollBarAlwaysVisible;
	}

	public void setSublayoutScrollBarsAlwaysVisible(boolean sublayoutScrollBarsAlwaysVisible) {
		this._sublayoutScrollBarsAlwaysVisible = sublayoutScrollBarsAlwaysVisible;
	}

    /**
     * @param enabled
     *            True to enable sub-layouts scroll bars, false otherwise.
     */
    public void setSublayoutScrollBarsEnable(boolean enabled) {
        _sublayoutScrollBarsEnable = enabled;
    }

	public void setUserData(UserData userData) {
		this._userData = userData;
	}
}
