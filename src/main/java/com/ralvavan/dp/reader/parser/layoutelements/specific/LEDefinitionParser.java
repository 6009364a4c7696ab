/*
 * Builds an LEDefinitionDescription from a definition element. The first definition start tag is
 * the root, and its attributes give the type and the image settings. Word and nested definition
 * tags then open StringBuilders that gather the text from characters(). The matching end tag
 * stores that text and clears the builder.
 */
package com.ralvavan.dp.reader.parser.layoutelements.specific;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.specific.BayardType;
import com.ralvavan.dp.reader.model.layoutelements.specific.LEDefinitionDescription;
import com.ralvavan.dp.reader.parser.layoutelements.LEParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEDefinitionParser extends LEParser<LEDefinitionDescription> {

	private StringBuilder _sbWord;
	private StringBuilder _sbDefinition;
	/**
	 * True until the first definition start tag has been read; after that, any definition tag is
	 * treated as a text block.
	 */
	private boolean _onRoot;

	public LEDefinitionParser(AVEDocument aveDocument) {
		super(aveDocument);
		_onRoot = true;
		_sbWord = null;
		_sbDefinition = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// The definition text takes precedence, so while both builders are open, the text goes
		// only to the definition.
		if (_sbDefinition != null) {
			_sbDefinition.append(ch, start, length);
		}
		else if (_sbWord != null) {
			_sbWord.append(ch, start, length);
		}
	}

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Only a nested definition stores text, because the root never opens _sbDefinition.
        if (localName.contentEquals("definition") && !_onRoot) {
            if (_sbDefinition != null) {
                _layoutElementDescription.setDefintion(_sbDefinition.toString());
                _sbDefinition = null;
            }
        } else if (localName.contentEquals("word")){
            if (_sbWord != null) {
                _layoutElementDescription.setWord(_sbWord.toString());
                _sbWord = null;
            }
        }
    }

    @Override
	public LEDefinitionDescription getLayoutElementDescription() {
		// Created lazily on first call with a fresh unique id; later calls return the same
		// instance.
		if (_layoutElementDescription == null) {
			_layoutElementDescription = new LEDefinitionDescription();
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

        if (localName.contentEquals("definition")) {
            if (_onRoot) {
                // A missing type attribute falls back to 0 before decoding, and imagePosition does
                // the same.
                _layoutElementDescription.setType(BayardType.decode(Constants.parseInt(attributes.getValue("type"), 0)));
                _layoutElementDescription.setImageEnabled(Constants.parseBoolean(attributes.getValue("imageEnable"), false));
                // The image path is relative to the document, so a document path "/doc" and
                // imagePath "img.png" give "/doc/img.png".
                _layoutElementDescription.setImagePath(_aveDocument.getDocumentPath() + "/" + attributes.getValue("imagePath"));
                _layoutElementDescription.setImagePosition(LEDefinitionDescription.ImagePosition.decode(Constants.parseInt(attributes.getValue("imagePosition"), 0)));
                _onRoot = false;
            }
			else {
				_sbDefinition = new StringBuilder();
			}
		} else if (localName.equals("word")) {
			_sbWord = new StringBuilder();
		}
	}

}
