/*
 * Parses a sub-layout exactly as LESubLayoutParser does, but the description it builds is an
 * LEScrollDescription.
 */
package com.ralvavan.dp.reader.parser.layoutelements.specific;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.layoutelements.specific.LEScrollDescription;
import com.ralvavan.dp.reader.parser.layoutelements.LESubLayoutParser;

public class LEScrollParser extends LESubLayoutParser {

	public LEScrollParser(AVEDocument aveDocument) {
		super(aveDocument);
	}

	@Override
	public LESubLayoutDescription getLayoutElementDescription() {
		// Created lazily with a unique id; this is the only point where the scroll subtype is
		// chosen.
		if (_layoutElementDescription == null) {
			_layoutElementDescription = new LEScrollDescription();
			_layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
		}
		return _layoutElementDescription;
	}	

}
