/*
 * Action of type ACTION_TYPE_SHOWOVERLAYFULLSCREEN holding two image descriptions, _imageV and
 * _imageH, both null until set. The factory builds it for "showOverlayFullScreen" or "806".
 */
package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

public class AveActionShowOverlayFullScreen extends AveActionDescription
{
	private LEImageDescription _imageV;
	private LEImageDescription _imageH;

	public AveActionShowOverlayFullScreen()
	{
		super(AveActionDescription.ACTION_TYPE_SHOWOVERLAYFULLSCREEN);
		_imageV = null;
		_imageH = null;
	}

	public LEImageDescription getImageH()
	{
		return _imageH;
	}

	public LEImageDescription getImageV()
	{
		return _imageV;
	}
	
	public void setImageH(LEImageDescription imageH)
	{
		_imageH = imageH;
	}
	
	public void setImageV(LEImageDescription imageV)
	{
		_imageV = imageV;
	}

	private static final long serialVersionUID = 6786105266422897278L;
}
