package com.ralvavan.dp.reader.parser.gallery;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.gallery.AVEGalleryDescription;
import com.ralvavan.dp.reader.model.gallery.AVEGalleryGroup;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse information to create a {@link AVEGalleryGroup}.
 *
 */
public class AVEGalleryGroupParser extends DefaultHandler {

    /** The parent parser for this group **/
    private AVEGalleryDescriptionParser _parentParser;

    /** the current group to complete **/
    private AVEGalleryGroup _currentGroup;

    /** the description to be completed **/
    private AVEGalleryDescription _galleryDescription;

    /**
     * Private variables to verify if the root element is parsed
     */
    private int _elementsInc = 0;
    /**
     * Set when _elementsInc returns to zero, and cleared when a new top-level element starts.
     */
    private boolean _rootElementParsed = false;

    public AVEGalleryGroupParser(AVEGalleryDescription description) {
        _galleryDescription = description;
        // A default group, so getGalleryGroup never returns null, even before any group element.
        _currentGroup = new AVEGalleryGroup();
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
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Decrements first. Zero means the outermost element seen by this parser has closed.
        if(--_elementsInc == 0) {
            _rootElementParsed = true;
        }

        super.endElement(uri, localName, qName);
    }

    public AVEGalleryGroup getGalleryGroup() {
        return _currentGroup;
    }

    /**
     * Return the parent gallery parser.
     * @return the parent gallery parser
     */
    public AVEGalleryDescriptionParser getParentParser() {
        return _parentParser;
    }

    /**
     * Return the root parser for the document.
     * @return the root parser for the document
     */
    public AVEGalleryDescriptionParser getRootDocumentParser() {
        return _parentParser;
    }

    /**
     * If the end of the root element is found in the {@link AVEGalleryDescription} file parsed.
     * @return <b>true</b> if the end of the root element is found in the {@link AVEGalleryDescription} file parsed
     */
    public boolean isDone() {
        return _rootElementParsed;
    }

    public void setGalleryGroup(AVEGalleryGroup galleryGroup) {
        _currentGroup = galleryGroup;
    }

    /**
     * Set the parent parser for the group.
     * @param parentParser the parent parser for the group
     */
    public void setParentParser(AVEGalleryDescriptionParser parentParser) {
        _parentParser = parentParser;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // A new top-level start clears the done state.
        if(_elementsInc == 0) {
            _rootElementParsed = false;
        }
        ++_elementsInc;

        if (localName.contentEquals("group")) {
            // Each group element replaces the current group, so an earlier one is lost unless it
            // was retrieved first.
            _currentGroup = new AVEGalleryGroup();

            String value = attributes.getValue("color");
            if (value != null) {
                // Converts RGBA to ARGB for Color.parseColor, which throws on an unknown format.
                _currentGroup.setColor(Color.parseColor(Constants.RGBAtoARGB(value)));
            }

            // Image and separator paths are relative to the description's folder, which must
            // already be set.
            value = attributes.getValue("image");
            if (value != null) {
                _currentGroup.setImage(_galleryDescription.getFolder() + File.separator + value);
            }

            value = attributes.getValue("separator");
            if (value != null) {
                _currentGroup.setSeparator(_galleryDescription.getFolder() + File.separator + value);
            }

            value = attributes.getValue("textColor");
            if (value != null) {
                _currentGroup.setTextColor(Color.parseColor(Constants.RGBAtoARGB(value)));
            }
        }
    }
}
