/*
 * Reads a color-picker description: the colorPicker start sets the channel and continuous-update
 * flag. A fileSource is taken as the picker image only while inside colorPicker, tracked by a flag
 * that the matching end clears.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEColorPickerDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for a color picker as a description object.
 */
public class LEColorPickerParser extends LEParser<LEColorPickerDescription> {

	/**
	 * True between the colorPicker start and end; it keeps fileSource elements outside the picker
	 * from setting the image.
	 */
	private boolean _parsingPickerElement;
	
	/**
	 * Create a new instance of a parser for a color picker description.
	 */
	public LEColorPickerParser(AVEDocument aveDocument) {
		super(aveDocument);
		_parsingPickerElement = false;
	}
	
	/**
	 * @see LEParser#getLayoutElementDescription()
	 */
	@Override
	public LEColorPickerDescription getLayoutElementDescription() {
		// Created on the first call with a document unique id; later calls reuse it.
		if (_layoutElementDescription == null) {
			_layoutElementDescription = new LEColorPickerDescription();
			_layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
		}
		return _layoutElementDescription;
	}

	@Override
	public boolean isParsingChildLayoutElement() {
		return false;
	}
	
    /**
     * @see LEParser#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		
		if (_parsingPickerElement && localName.contentEquals("colorPicker")) {
			_parsingPickerElement = false;
		}
	}

	/**
	 * @see LEParser#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		
		if (localName.contentEquals("colorPicker")) {
			_parsingPickerElement = true;
			
			// A missing channel gives 0 and a missing update attribute gives false.
			_layoutElementDescription.setColorChannel(Constants.parseInt(attributes.getValue("channel"), 0));
			_layoutElementDescription.setContinuouslyUpdated(Constants.parseBoolean(attributes.getValue("continuslyUpdate"), false));
		} else if (_parsingPickerElement && localName.contentEquals("fileSource")) {
			// Several fileSource elements inside one picker each overwrite the image, so the last
			// one wins.
			_layoutElementDescription.setImage(parserFileSource(attributes));
		}
	}
}
