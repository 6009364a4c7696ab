/*
 * Builds a draw layout description: the draw start sets the tool and canvas options. While inside
 * draw, the color text becomes the default color, each overlay collects an id, an alpha tolerance
 * and two images, and a brush is read by a nested BrushParser. Flags opened in startElement are
 * closed by the matching tag in endElement, and only one branch runs per event. While a
 * BrushParser is active, every start goes to it.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for a draw layout-element. 
 */
public class LEDrawParser extends LEParser<LEDrawDescription> {

    /**
     * Static so the static BrushParser can build absolute paths; each new LEDrawParser overwrites
     * it for all instances, so the last constructed parser's document path is the one used.
     */
    private static String _docPath = "";
    private boolean _parsingDrawElement;
    
    private StringBuilder _defaultColor;
    private LEDrawDescription.Overlay _curOverlay;
    private boolean _parsingDefaultImage;
    
    // brush
    private BrushParser _brushParser;

	
    /**
     * Create a new instance of a draw parser.
     */
    public LEDrawParser(AVEDocument aveDocument) {
        super(aveDocument);
        _parsingDrawElement = false;
        _defaultColor = null;
        _curOverlay = null;
        _brushParser = null;
        _parsingDefaultImage = false;
        _docPath = aveDocument.getDocumentPath();
    }

	/**
	 * @see LEParser#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		
		// Only text between a color start and end is kept; the builder is null elsewhere.
		if (_defaultColor != null)
			_defaultColor.append(ch, start, length);
	}
	
	/**
	 * @see LEParser#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);

        // Ends are never forwarded to BrushParser; the brush end takes its result and clears it.
        if (_brushParser != null && localName.contentEquals("brush")) {
            _layoutElementDescription.setBrush(_brushParser.getResult()); 
            _brushParser = null;

        } else if (_parsingDrawElement && localName.contentEquals("draw")) {
            _parsingDrawElement = false;
        } else if (_defaultColor != null && localName.contentEquals("color")) {
            _layoutElementDescription.setDefaultColor(_defaultColor.toString());
            _defaultColor = null;
        } else if (_curOverlay != null && localName.contentEquals("overlay")) {
            _layoutElementDescription.addOverlay(_curOverlay);
            _curOverlay = null;
        } 
	}
	
	/**
	 * @see LEParser#getLayoutElementDescription()
	 */
	@Override
	public LEDrawDescription getLayoutElementDescription() {
		if (_layoutElementDescription == null) {
			_layoutElementDescription = new LEDrawDescription();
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

        // Every start inside brush, even one named draw or color, is handled by the nested parser.
        if (_brushParser != null) {
            _brushParser.startElement(uri, localName, name, attributes);
        
        } else if (localName.contentEquals("draw")) {
			_parsingDrawElement = true;
			_layoutElementDescription.setColorChannel(Constants.parseInt(attributes.getValue("colorChannel"), 0));
			_layoutElementDescription.setScrollable(Constants.parseBoolean(attributes.getValue("canScroll"), false));
			_layoutElementDescription.setEraseWhenShaked(Constants.parseBoolean(attributes.getValue("eraseWhenShaked"), false));
			_layoutElementDescription.setTool(Constants.parseInt(attributes.getValue("defaultTool"), 0));
		} else if (_parsingDrawElement && localName.contentEquals("color")) {
			_defaultColor = new StringBuilder();
		} else if (_parsingDrawElement && localName.contentEquals("overlay")) {
			// Convert the percentage tolerance to a 0-256 scale
			int alphaTolerance = (int) ((Constants.parseFloat(attributes.getValue("alphaTolerance"), 50) / 100) * 256);
			// The percent tolerance scales to 0 to 256 and the cast truncates: the default 50
			// gives 128, 25 gives 64, 100 gives 256, and 33 gives 84.48 and then 84. The overlay
			// is an inner instance bound to this description.
			_curOverlay = _layoutElementDescription.new Overlay(attributes.getValue("id"), alphaTolerance);
		} else if (_curOverlay != null && localName.contentEquals("overlayImage")) {
			// overlayImage and defaultImage choose which slot the next fileSource fills; the flag
			// starts false, so a fileSource inside neither wrapper sets the overlay image.
			_parsingDefaultImage = false;
		} else if (_curOverlay != null && localName.contentEquals("defaultImage")) {
			_parsingDefaultImage = true;
		} else if (_curOverlay != null && localName.contentEquals("fileSource")) {
			if (_parsingDefaultImage)
			    _curOverlay.setDefaultImage(parserFileSource(attributes));
			else
				_curOverlay.setImage(parserFileSource(attributes));
        } else if (_parsingDrawElement && localName.contentEquals("brush")) {
            // The brush element's own attributes configure the brush at construction, since the
            // nested parser never sees this start tag.
            _brushParser = new BrushParser(_layoutElementDescription, attributes);
		}
	}

    public static class BrushParser extends DefaultHandler {

        private LEDrawDescription.Brush _result;

        public BrushParser(final LEDrawDescription drawDescription, final Attributes attributes) {

            _result = drawDescription.new Brush();
            // Missing attributes fall back to size 25, opacity 1, pixel step 5, and zero or false
            // for the rest.
            _result.setSize(Constants.parseInt(attributes.getValue("brushSize"), 25));
            _result.setSizeScatter(Constants.parseFloat(attributes.getValue("brushSizeScatter"), 0));
            _result.setOpacity(Constants.parseFloat(attributes.getValue("brushOpacity"), 1));
            _result.setOpacityScatter(Constants.parseFloat(attributes.getValue("brushOpacityScatter"), 0));
            _result.setAngle(Constants.parseInt(attributes.getValue("brushAngle"), 0));
            _result.setAngleScatter(Constants.parseFloat(attributes.getValue("brushAngleScatter"), 0));
            _result.setAngleTracked(Constants.parseBoolean(attributes.getValue("brushAngleTracking"), false));
            _result.setStep(Constants.parseInt(attributes.getValue("brushPixelStep"), 5));
            _result.setScatteringRadius(Constants.parseInt(attributes.getValue("brushScatteringRadius"), 0));
            _result.setAssisted(Constants.parseBoolean(attributes.getValue("drawAssistance"), false));
        }

        public LEDrawDescription.Brush getResult() {
            return _result;
        }

        /**
         * @see DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);

            // Each fileSource inside the brush replaces the previous image; the path is joined to
            // the document path with the platform separator, so /docs/book and img/b.png give
            // /docs/book/img/b.png on Unix.
            if (localName.contentEquals("fileSource")) {
                FileSource fileSource = new FileSource();
                fileSource.setRelativePath(attributes.getValue("path"));
                fileSource.setAbsoluteFilePath(_docPath + File.separator + attributes.getValue("path"));

                _result.setImage(fileSource);
            }
        }
    }
}
