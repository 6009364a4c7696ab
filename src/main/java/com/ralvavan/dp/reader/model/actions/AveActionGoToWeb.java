/*
 * Action of type ACTION_TYPE_GOTOWEB holding a URL, an extern-mode flag, a local flag, and the
 * title, message and button labels of a confirmation dialog; the factory builds it for "goToWeb"
 * or "800".
 */
package com.ralvavan.dp.reader.model.actions;

public class AveActionGoToWeb extends AveActionDescription
{
	private String url;
	private boolean externMode;
	private boolean isLocal;
	private String warningTitle;
	private String warningMessage;
	private String cancelLabel;
	private String validLabel;

	/**
	 * Defaults: no URL, extern mode on, not local, and English dialog texts; each setter replaces
	 * one default with no check, so null can be stored.
	 */
	public AveActionGoToWeb()
	{
		super(ACTION_TYPE_GOTOWEB);
		url = null;
		externMode = true;
		isLocal = false;
		warningTitle = "External link";
		warningMessage = "Do you want to open the web browser to see this link?";
		cancelLabel = "Cancel";
		validLabel = "OK";
	}

	public String getCancelLabel()
	{
		return cancelLabel;
	}

	public String getUrl()
	{
		return url;
	}

	public String getValidLabel()
	{
		return validLabel;
	}

	public String getWarningMessage()
	{
		return warningMessage;
	}

	public String getWarningTitle()
	{
		return warningTitle;
	}

	public boolean isExternMode()
	{
		return externMode;
	}

	public boolean isLocal()
	{
		return isLocal;
	}

	public void setCancelLabel(String cancelLabel)
	{
		this.cancelLabel = cancelLabel;
	}

	/**
	 * The getter for this flag is isExternMode, while the local flag uses the setLocal/isLocal
	 * pair.
	 */
	public void setExternMode(boolean isExternMode)
	{
		this.externMode = isExternMode;
	}

	public void setLocal(boolean isLocal)
	{
		this.isLocal = isLocal;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setValidLabel(String validLabel)
	{
		this.validLabel = validLabel;
	}

	public void setWarningMessage(String warningMessage)
	{
		this.warningMessage = warningMessage;
	}

	public void setWarningTitle(String warningTitle)
	{
		this.warningTitle = warningTitle;
	}

	private static final long serialVersionUID = 127L;
}
