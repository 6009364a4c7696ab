/*
 * Supplies an action-frame description, created on first request with a unique id from the
 * document, and reports that it never parses child layout elements; all other SAX handling is
 * inherited from LEParser.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.layoutelements.LEActionFrameDescription;

/**
 * Parser for a layout element 
 */
public class LEActionFrameParser extends LEParser<LEActionFrameDescription> {
	
	/**
	 * Create a new instance of layout element parser
	 * @param aveDocument
	 */
	public LEActionFrameParser(AVEDocument aveDocument) {
		super(aveDocument);
	}
	
	@Override
	public LEActionFrameDescription getLayoutElementDescription() {
		if (_layoutElementDescription == null) {
			_layoutElementDescription = new LEActionFrameDescription();
			_layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
		}
		return _layoutElementDescription;
	}

	@Override
	public boolean isParsingChildLayoutElement() {
		return false;
	}
}
