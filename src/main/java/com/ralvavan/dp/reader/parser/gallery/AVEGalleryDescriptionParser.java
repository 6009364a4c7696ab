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
 * Extends the {@link DefaultHandler} to read and parse the description file of the {@link AVEGallery}.
 *
 */
public class AVEGalleryDescriptionParser extends DefaultHandler {
	
	/** the parent parser for the description **/
	private AVEGalleryParser _parentParser;

    /** information collected **/
    private AVEGalleryDescription _galleryDescription;

	/**
	 * Private variables to verify if the root element is parsed
	 */
	private int _elementsInc = 0;
	/**
	 * Set once _elementsInc returns to zero, and reset when a new top-level element starts.
	 */
	private boolean _rootElementParsed = false;

	/** current group which is parse and add the the {@link AVEGalleryDescription} **/
    private AVEGalleryGroupParser _groupParser;

    /**
     * Base folder for every image and css path built below.
     */
    private String _folderPath;
	
	/**
	 * Create a new instance with the folder path.
	 * @param folderPath the folder path of the {@link AVEGalleryDescription} file
	 */
	public AVEGalleryDescriptionParser(String folderPath) {
		_galleryDescription = new AVEGalleryDescription();

        _folderPath = folderPath;
        // The folder is also stored on the description, because the group parser builds its paths
        // from it.
        _galleryDescription.setFolder(folderPath);
	}

    /**
     * Adds the group to the description currently held, which setGalleryDescription can replace.
     */
    protected void addGroupToDescription(AVEGalleryGroup aveGalleryGroup) {
        _galleryDescription.addAveGroup(aveGalleryGroup);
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
		// Decrements before anything else. Reaching zero means the outermost element counted here
		// has closed.
		if(--_elementsInc == 0) {
			_rootElementParsed = true;
		}
		
		super.endElement(uri, localName, qName);
		
		
		// Relies on _groupParser having been created at the matching group start.
		if (localName.contentEquals("group")) {
			_galleryDescription.addAveGroup(_groupParser.getGalleryGroup());
			_groupParser = null;
		}
	}

    /**
     * @return the _folderPath
     */
    public String getFolderPath() {
        return _folderPath;
    }

    public AVEGalleryDescription getGalleryDescription() {
        return _galleryDescription;
    }

    /**
	 * Return the parent gallery parser.
	 * @return the parent gallery parser
	 */
	public AVEGalleryParser getParentParser() {
		return _parentParser;
	}
	
	/**
	 * Return the root parser for the document.
	 * @return the root parser for the document
	 */
	public AVEGalleryParser getRootDocumentParser() {
		return _parentParser;
	}

	/**
	 * If the end of the root element is found in the {@link AVEGalleryDescription} file parsed.
	 * @return <b>true</b> if the end of the root element is found in the {@link AVEGalleryDescription} file parsed
	 */
	public boolean isDone() {
		return _rootElementParsed;
	}

    public void setGalleryDescription(AVEGalleryDescription aveGalleryDescription) {
        _galleryDescription = aveGalleryDescription;
    }
	
	/**
	 * Set the parent parser for the description.
	 * @param parentParser the parent parser for the description
	 */
	public void setParentParser(AVEGalleryParser parentParser) {
		_parentParser = parentParser;
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		// A new top-level start after completion clears the done state again.
		if(_elementsInc == 0) {
			_rootElementParsed = false;
		}
		++_elementsInc;

        if (localName.contentEquals("background")) {
            String value = attributes.getValue("color");

            if (value != null) {
                // RGBA values are reordered to ARGB before Color.parseColor, which throws
                // IllegalArgumentException on a format it does not know.
                _galleryDescription.setBackgroundColor(Color.parseColor(Constants.RGBAtoARGB(value)));
            }

            // The path is built even when the attribute is absent, and Java concatenates a null
            // value as the text null.
            _galleryDescription.setBackgroundImage(_folderPath + File.separator + attributes.getValue("image"));

        } else if (localName.contentEquals("slider")) {

            _galleryDescription.setSliderWidth(Constants.parseInt(attributes.getValue("width")));

            _galleryDescription.setSliderImageLeft(_folderPath + File.separator + attributes.getValue("imageLeft"));

            _galleryDescription.setSliderImageRight(_folderPath + File.separator + attributes.getValue("imageRight"));

            _galleryDescription.setSliderImageCursor(_folderPath + File.separator + attributes.getValue("imageCursor"));

        } else if (localName.contentEquals("sortButton")) {

            String value = attributes.getValue("textColor");

            if (value != null) {
                _galleryDescription.setTextColorSortButton(Color.parseColor(Constants.RGBAtoARGB(value)));
            }

            _galleryDescription.setImageSortButton(_folderPath + File.separator + attributes.getValue("image"));

        } else if (localName.contentEquals("fullscreenBackground")) {

            String value = attributes.getValue("color");

            if (value != null) {
                _galleryDescription.setFullScreenBackgroundColor(Color.parseColor(Constants.RGBAtoARGB(value)));
            }

        } else if (localName.contentEquals("fullscreenButton")) {
            _galleryDescription.setFullScreenButtonImage(_folderPath + File.separator + attributes.getValue("image"));

        } else if (localName.contentEquals("detailButton")) {
            _galleryDescription.setImageDetailButton(_folderPath + File.separator + attributes.getValue("image"));

        } else if (localName.contentEquals("galleryButton")) {
            _galleryDescription.setImageGalleryButton(_folderPath + File.separator + attributes.getValue("image"));

        } else if (localName.contentEquals("quitButton")) {
            _galleryDescription.setImageQuitButton(_folderPath + File.separator + attributes.getValue("image"));

        } else if (localName.contentEquals("fullscreenCaption")) {

            String value = attributes.getValue("color");

            if (value != null) {
                _galleryDescription.setFullScreenCaptionColor(Color.parseColor(Constants.RGBAtoARGB(value)));
            }

            _galleryDescription.setFullscreenCaptionCSS(_folderPath + File.separator + attributes.getValue("css"));

        } else if (localName.contentEquals("groups")) {
            _galleryDescription.setGroupsHeight(Constants.parseInt(attributes.getValue("height")));


        } else if (localName.contentEquals("group")) {

            // The group parser receives only this start event, so it reads just the group
            // element's attributes.
            _groupParser = new AVEGalleryGroupParser(_galleryDescription);
            _groupParser.startElement(uri, localName, qName, attributes);

        }
    }
	
}
