package com.ralvavan.dp.reader.model.layoutelements.specific;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * Menu element (menubayard): its style decides the pictures of the menu and its popup.
 */
public class LEMenuDescription extends LayoutElementDescription {
	private static final long serialVersionUID = 1L;

	private BayardType _type = BayardType.JL;

	public BayardType getType() {
		return _type;
	}

	public void setType(BayardType type) {
		_type = type;
	}
}
