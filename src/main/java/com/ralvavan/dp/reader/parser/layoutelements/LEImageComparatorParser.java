/*
 * Builds an LEImageComparatorDescription that holds a before list and an after list of images.
 * Flags mark whether parsing is inside comparatorBefore, comparatorAfter or alternate. An image
 * tag creates an Image, and its fileSource and thumbSource fill it unless they are inside
 * alternate. The image end then adds it to the before or after list.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEImageComparatorDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEImageComparatorParser extends LEParser<LEImageComparatorDescription> {

    /**
     * Each flag is set on the start and cleared on the end of its tag. Together they decide which
     * list a finished image joins and whether sources are skipped.
     */
    private boolean _parseComparatorBefore;
    private boolean _parseComparatorAfter;
    private boolean _parseAlternateSource;

    private LEImageComparatorDescription.Image _currentImage;

    public LEImageComparatorParser(AVEDocument pAveDocument) {
        super(pAveDocument);

    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {

        super.endElement(pUri, pLocalName, pQName);

        if (pLocalName.contentEquals("comparatorBefore")) {
            _parseComparatorBefore = false;
        } else if (pLocalName.contentEquals("comparatorAfter")) {
            _parseComparatorAfter = false;
        } else if (pLocalName.contentEquals("alternate")) {
            _parseAlternateSource = false;
        } else if (pLocalName.equals("image")) {
            // Before wins if both flags are set, and an image outside both sections is discarded.
            // The current image is cleared either way, so later sources are not attached to it.
            if(_parseComparatorBefore) {
                _layoutElementDescription.addBeforeImage(_currentImage);
            } else if(_parseComparatorAfter) {
                _layoutElementDescription.addAfterImage(_currentImage);
            }
            _currentImage = null;
        }
    }

    @Override
    public LEImageComparatorDescription getLayoutElementDescription() {
        if (_layoutElementDescription == null) {
            _layoutElementDescription = new LEImageComparatorDescription();
            _layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
        }

        return _layoutElementDescription;
    }

    @Override
    public boolean isParsingChildLayoutElement() {
        return false;
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
        super.startElement(pUri, pLocalName, pQName, pAttributes);

        if (pLocalName.contentEquals("imageComparator")) {
            // fullScreen and showLabels are read with false as the fallback value.
            _layoutElementDescription.setFullScreenable(Constants.parseBoolean(pAttributes.getValue("fullScreen"), false));
            _layoutElementDescription.setCaptionShown(Constants.parseBoolean(pAttributes.getValue("showLabels"), false));
            _layoutElementDescription.setBeforeCaption(pAttributes.getValue("beforeText"));
            _layoutElementDescription.setAfterCaption(pAttributes.getValue("afterText"));
        } else if (pLocalName.contentEquals("comparatorBefore")) {
            _parseComparatorBefore = true;
        } else if (pLocalName.contentEquals("alternate")) {
            _parseAlternateSource = true;
        } else if (pLocalName.contentEquals("comparatorAfter")) {
            _parseComparatorAfter = true;
        } else if (pLocalName.contentEquals("image")) {
            // Image is an inner class, so each one is created through the description instance.
            _currentImage = _layoutElementDescription.new Image();
        } else if (!_parseAlternateSource && pLocalName.contentEquals("fileSource")) {
            if (_currentImage != null) {
                _currentImage.setImage(parserFileSource(pAttributes));
            }
        } else if (!_parseAlternateSource && pLocalName.contentEquals("thumbSource")) {
            if (_currentImage != null) {
                _currentImage.setThumbnail(parserFileSource(pAttributes));
            }
        }
    }

}
