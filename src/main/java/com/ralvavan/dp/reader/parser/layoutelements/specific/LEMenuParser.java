/*
 * Builds an LEMenuDescription from a menubayard element. It reads only the element's type
 * attribute, decoded as a BayardType; everything else is left to LEParser.
 */
package com.ralvavan.dp.reader.parser.layoutelements.specific;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.specific.BayardType;
import com.ralvavan.dp.reader.model.layoutelements.specific.LEMenuDescription;
import com.ralvavan.dp.reader.parser.layoutelements.LEParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEMenuParser extends LEParser<LEMenuDescription> {

	public LEMenuParser(AVEDocument aveDocument) {
		super(aveDocument);
	}

	@Override
	public LEMenuDescription getLayoutElementDescription() {
		// Created lazily with a unique id from the document, so repeated calls share one
		// description.
		if (_layoutElementDescription == null) {
			_layoutElementDescription = new LEMenuDescription();
			_layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
		}
		return _layoutElementDescription;

	}

	@Override
	public boolean isParsingChildLayoutElement() {
		return false;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// A missing type attribute is parsed as 0 before decoding.
		if (localName.contentEquals("menubayard")){
			_layoutElementDescription.setType(BayardType.decode(Constants.parseInt(attributes.getValue("type"), 0)));
		}
	}

}
