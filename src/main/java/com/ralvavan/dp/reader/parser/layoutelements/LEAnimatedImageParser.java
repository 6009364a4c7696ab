/*
 * Fills an animated-image description from SAX start events. Playback flags come from
 * animatedImage, scroll or autoAnimation, and a later element overwrites loop and autoPlay set by
 * an earlier one. File sources go to a single slot or, once a fileSources element has opened, to a
 * list.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for an image as layout element description
 */
public class LEAnimatedImageParser extends LEParser<LEAnimatedImageDescription> {
	
	/**
	 * Indicate if we're parsing a list of file-source element 
	 */
	private boolean _parsingMultipleFileSources;
	
	/**
	 * Create a new instance
	 * @param aveDocument
	 */
	public LEAnimatedImageParser(AVEDocument aveDocument) {
		super(aveDocument);
		_parsingMultipleFileSources = false;
	}

	/**
	 * @see LEParser#getLayoutElementDescription()
	 */
	@Override
	public LEAnimatedImageDescription getLayoutElementDescription() {
		// Created once with a document unique id; later calls reuse the same instance.
		if (_layoutElementDescription == null) {
			_layoutElementDescription = new LEAnimatedImageDescription();
			_layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
		}
		return _layoutElementDescription;
	}

	/**
	 * @see LEParser#isParsingChildLayoutElement()
	 */
	@Override
	public boolean isParsingChildLayoutElement() {
		return false;
	}

	/**
	 * @see LEParser#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		// The description must already exist here; every branch below dereferences it without a
		// null check.
		if (localName.contentEquals("animatedImage")) {
			_layoutElementDescription.setLoop(Constants.parseBoolean(attributes.getValue("loop"), false));
			_layoutElementDescription.setAutoPlay(Constants.parseBoolean(attributes.getValue("autoPlay"), false));
			// animDuration is divided by 1000 and the cast drops the fraction: 2500 gives 2.5 and
			// then 2, and any value under 1000 gives 0.
			_layoutElementDescription.setDuration((long) (Constants.parseFloat(attributes.getValue("animDuration")) / 1000));
		} else if (localName.contentEquals("scroll")) {
			// scroll reads loop with the same false default, so whichever of these elements comes
			// last decides the loop flag.
			_layoutElementDescription.setLoop(Constants.parseBoolean(attributes.getValue("loop"), false));
            _layoutElementDescription.setDirection(Constants.parseInt(attributes.getValue("direction")));
            _layoutElementDescription.setScrollStepSize(Constants.parseFloat(attributes.getValue("scrollFrameSize")));
            _layoutElementDescription.setIndicatorStyle(Constants.parseInt(attributes.getValue("indicatorStyle")));
		} else if (localName.contentEquals("fileSources")) {
			// The flag is not cleared on any closing tag, so every fileSource after the first
			// fileSources start in this parser is appended and never set as the single source.
			_parsingMultipleFileSources = true;
		} else if (localName.contentEquals("fileSource")) {
			if (_parsingMultipleFileSources)
				_layoutElementDescription.addFileSource(parserFileSource(attributes));
			else
				_layoutElementDescription.setFileSource(parserFileSource(attributes));
        } else if (localName.contentEquals("autoAnimation")) {
        	_layoutElementDescription.setLoop(Constants.parseBoolean(attributes.getValue("loop"), false));
        	_layoutElementDescription.setAnimationFrameRate(Constants.parseFloat(attributes.getValue("frameRate")));
        	// autoAnimation always turns autoPlay on, overriding a false read earlier from
        	// animatedImage.
        	_layoutElementDescription.setAutoPlay(true);
		}
	}
	
}
