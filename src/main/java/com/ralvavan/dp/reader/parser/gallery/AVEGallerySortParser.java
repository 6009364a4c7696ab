package com.ralvavan.dp.reader.parser.gallery;

import com.ralvavan.dp.reader.model.gallery.AVEGallerySort;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Parser for Gallery Sort.
 */
public class AVEGallerySortParser extends DefaultHandler {
	
	/**
	 * Inc that compute the number of elements that we have in the parser
	 */
	private int _elementsInc;
	
	/**
	 * Result Gallery Sort
	 */
	private AVEGallerySort _currentSort;

    /**
     * Descriptor gallery which contains the parser which has created this parser.
     */
    private AVEGalleryParser _parentParser;
    
    /**
     * Indicate if we have finish to parse the root Element.
     */
    private boolean _rootElementParsed;
	
	/**
	 * Create a new gallery sort parser.
	 */
	public AVEGallerySortParser() {
        super();
        _elementsInc = 0;
        _rootElementParsed = false;
		// The sort exists from the start so startElement can fill it without a null check;
		// setGallerySort replaces it.
		_currentSort = new AVEGallerySort();
	}

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Depth drops by one per closing tag. Reaching zero means the element that opened at depth
        // zero has closed, which isDone then reports.
        super.endElement(uri, localName, name);

        // Autho-decrement the Inc by 1
        -- _elementsInc;
        // If the inc is at 0, it means that we have an end for the root element
        if (_elementsInc == 0)
            _rootElementParsed = true;
    }
    
    /**
     * Set the AveGallerySort
     * @param avegallerysort
     */
    public void setGallerySort(AVEGallerySort avegallerysort) {
		_currentSort = avegallerysort;
	}
	
	/**
	 * @return The AveGallerySort
	 */
	public AVEGallerySort getGallerySort() {
		return _currentSort;
	}
	
	/**
	 * @return the Parent parser
	 */
	public AVEGalleryParser getParentParser() {
		return _parentParser;
	}
	
    /**
     * @return the Root document parser
     */
    public AVEGalleryParser getRootDocumentParser() {
        // Returns the same parent parser as getParentParser.
        return _parentParser;
    }
	
    /**
     * @return true once the root element has been fully parsed
     */
    public boolean isDone() {
        return _rootElementParsed;
    }
    
	/**
	 * Set the parent parser.
	 * @param parentParser - a {@link AVEGalleryParser}.
	 */
	public void setParentParser(AVEGalleryParser parentParser) {
		this._parentParser = parentParser;
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		
        // At depth zero a new root element is starting, so the done flag is cleared again and one
        // instance can parse several roots in turn.
        if (_elementsInc == 0)
            _rootElementParsed = false;
        
        // Autho-Incrementation of the Inc
        ++ _elementsInc;
		
		// Only "sort" elements fill the sort; every other element just counts toward depth. A
		// repeated "sort" overwrites the earlier values, and an absent attribute is stored as
		// null.
		if (localName.contentEquals("sort")) {
			_currentSort.setSort(attributes.getValue("sort"));
			_currentSort.setGroup(attributes.getValue("group"));
			_currentSort.setName(attributes.getValue("name"));
		}
	}
}
