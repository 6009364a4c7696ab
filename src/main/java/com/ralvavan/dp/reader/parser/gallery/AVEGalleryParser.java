/*
 * Parses a gallery XML file into an AVEGallery with SAX, acting as the root of a chain of
 * handlers. parseDocument() opens the file, and startDocument creates the gallery. On a layout,
 * sort or image tag, startElement creates a child parser and sets a flag, and later events are
 * routed to each flagged child. On the matching closing tag, once that child reports isDone, its
 * result is handed to the gallery. A fixed 768 by 1024 page and zero indices are exposed through
 * accessors.
 */
package com.ralvavan.dp.reader.parser.gallery;

import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.parser.ParserChainElement;
import com.ralvavan.dp.reader.parser.layoutelements.LEImageParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AVEGalleryParser extends DefaultHandler implements ParserChainElement {

	private AVEDocument _document;

	/**
	 * Replaced by a new gallery in startDocument, so it is null until parsing begins; this is the
	 * object parseDocument returns.
	 */
	protected AVEGallery _aveGallery;
	
	private String _documentXMLPath;
	
	/**
	 * Base folder that each layout tag's folder attribute is appended to.
	 */
	protected String _documentPath;
	
	/**
	 * Layout element parser necessary for LE Elements
	 */
	private LEImageParser _layoutElementImageParser;
	
	/**
	 * Gallery Layout parser necessary for the LEGallery Element
	 */
	private AVEGalleryDescriptionParser _descriptionParser;
	
	/**
	 * Gallery Sort parser necessary for the LEGallery Element
	 */
	private AVEGallerySortParser _sortParser;
	
	private Page _currentPage;
	
	/**
	 * While true, SAX events are forwarded to the image parser. The three flags are checked
	 * independently in endElement, not as exclusive states.
	 */
	private boolean _imageIsParse = false;
	
	private boolean _descriptionIsParse = false;
	
	private boolean _sortParse = false;
	
    /**
     * Constructor of the parser for the LEGallery.
     * @param document   the {@link AVEDocument} used by the layout element parsers
     * @param documentPath the base folder path of the gallery resources
     * @param xmlPath the path of the file to parse
     */
    public AVEGalleryParser(AVEDocument document, String documentPath, String xmlPath) {
        _document = document;
        _currentPage = new Page();
        // The page size is set once here and never changed while parsing.
        _currentPage.setSize(new Constants.Size(768.0, 1024.0));
        _documentPath = documentPath;
        _documentXMLPath = xmlPath;
    }
    
    /**
     * Parse a {@link InputStream}.
     * @param inStream the {@link InputStream} to parse
     */
    private AVEGallery parseDocument(InputStream inStream) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// The handlers match element names on localName, which only a namespace-aware parser
		// fills in.
		spf.setNamespaceAware(true);
		// Do not resolve external entities
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignored) {
		}
		// Any parse failure is logged and swallowed, so the returned gallery may hold only what
		// was read before the error, or be null if startDocument never ran.
		try {
			SAXParser sp = spf.newSAXParser();
			sp.parse(inStream, this);
		} catch (Exception e) {
			Log.e("AVEDocumentParser", "Parse error : " + e.toString());
			e.printStackTrace();
		}
		
		return _aveGallery;

	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		
		if(_imageIsParse) {
			_layoutElementImageParser.characters(ch, start, length);
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		
		// Each active child gets the closing tag before its isDone is checked below, so the check
		// sees the child's count after this tag.
		if (_imageIsParse) {
			_layoutElementImageParser.endElement(uri, localName, qName);
		}
		
		if (_descriptionIsParse) {
			_descriptionParser.endElement(uri, localName, qName);
		}
		
		if (_sortParse) {
			_sortParser.endElement(uri, localName, qName);
		}
		
		if (localName.contentEquals("layout")) {
            // Without a finished description parser the flag stays set, and later events keep
            // going to it.
            if(_descriptionParser != null && _descriptionParser.isDone()) {
                _aveGallery.setGalleryDescription(_descriptionParser.getGalleryDescription());
                _descriptionParser = null;
                _descriptionIsParse = false;
            }
		}
		
		if (localName.contentEquals("sort")) {
            if(_sortParser != null && _sortParser.isDone()) {
                // Only the flag is cleared here; _sortParser keeps its reference until the next
                // sort tag replaces it.
                _sortParse = false;
                _aveGallery.addSort(_sortParser.getGallerySort());
            }
		}
		
		if (localName.contentEquals("image")) {
            if(_layoutElementImageParser != null && _layoutElementImageParser.isDone()) {
                _aveGallery.addImageDescription(_layoutElementImageParser.getLayoutElementDescription());
                _layoutElementImageParser = null;
                _imageIsParse = false;
            }
		}
	}
	
	/**
	 * Returns a constant 0 rather than a tracked position, like getCurrentPageInArticleIndex.
	 */
	public int getCurrentArticleIndex() {
		return 0;
	}

	public Page getCurrentPage() {
		return _currentPage;
	}

	public int getCurrentPageInArticleIndex() {
		return 0;
	}

	@Override
	public ParserChainElement getParentParser() {
		// No parent: this parser is the top of the chain, so getRootParser returns itself.
		return null;
	}

	@Override
	public ParserChainElement getRootParser() {
		return this;
	}

	/**
	 * Returns null when the file cannot be opened; otherwise it returns whatever gallery was
	 * built. The stream is closed in every case.
	 */
	public AVEGallery parseDocument() {
		InputStream  inputStream = null;
		try {
			inputStream = new FileInputStream(_documentXMLPath);
			return parseDocument(inputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e("AVEDocumentParser", "FileNotFoundException : " + _documentXMLPath);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		_aveGallery = new AVEGallery(_documentXMLPath);
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		// This check stands apart from the chain below, so the tag can also reach the description
		// or sort parser.
		if (_imageIsParse) {
			_layoutElementImageParser.startElement(uri, localName, qName, attributes);
		} 
		
		if (_descriptionIsParse) {
			_descriptionParser.startElement(uri, localName, qName, attributes);
		} 
		
		else if (_sortParse) {
			_sortParser.startElement(uri, localName, qName, attributes);
		}
		
		else {

			if (localName.contentEquals("layout")) {
				
				if (!_descriptionIsParse) {
					_descriptionIsParse = true;
                    // The folder is built by joining documentPath and the folder attribute, e.g.
                    // "/data/gal" and "look" give "/data/gal/look". The layout tag itself is not
                    // forwarded, so the description parser counts only the elements nested inside
                    // it.
                    _descriptionParser = new AVEGalleryDescriptionParser(_documentPath + File.separator + attributes.getValue("folder"));
					_descriptionParser.setParentParser(this);
				}
				
			} else if (localName.contentEquals("sort")) {
				
				if (!_sortParse) {
					_sortParse = true;
					_sortParser = new AVEGallerySortParser();
					// Unlike layout, the sort and image parsers are fed their own opening tag, so
					// their element counts include it.
					_sortParser.startElement(uri, localName, qName, attributes);
				}
			}
			
			else if (localName.contentEquals("image")) {
				if (!_imageIsParse) {
					_imageIsParse = true;
					_layoutElementImageParser = new LEImageParser(_document);
					_layoutElementImageParser.setParentParser(this);
					_layoutElementImageParser.startElement(uri, localName, qName, attributes);
				}
			}
		}
	}
	

}
