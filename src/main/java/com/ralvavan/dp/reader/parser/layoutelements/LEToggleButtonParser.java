/*
 * Builds a toggle button description from SAX events: the toggleButton attributes, a selectedState
 * block, a defaultImage block and an optional colorOverlay. Two flags and a temporary overlay
 * record which block is open, so a nested fileSource tag is stored as the selected image, the
 * overlay image or the default image. While the inherited _actionParser is set, both handlers
 * return early after the base class call and leave the tags to it.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEToggleButtonDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEToggleButtonParser extends LEParser<LEToggleButtonDescription> {
    
    /**
     * Is parsing selected state
     */
    private boolean _parsingSelectedState = false;
    
    private boolean _parsingDefaultState = false;
    
    private LEToggleButtonDescription.ColorOverlay _tmpOverlay = null;

    /**
     * Constructor
     * @param AVEDocument  aveDocument
     */
    public LEToggleButtonParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    public void endElement(String uri,String localName,String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Tags inside an action are left to the base class, so they do not reset the flags or the
        // overlay.
        if (this._actionParser != null)
        {
                return;
        }
        if((localName.contentEquals("selectedState"))){
            _parsingSelectedState = false;
        }
        else if((localName.contentEquals("colorOverlay"))){
            // The overlay is stored only at its end tag, after a nested fileSource may have set
            // its image.
            this._layoutElementDescription.setColorOverlay(_tmpOverlay);
            _tmpOverlay = null;
        }
        else if((localName.contentEquals("defaultImage"))){
            _parsingDefaultState = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public LEToggleButtonDescription getLayoutElementDescription() {
        if (_layoutElementDescription == null) {
            _layoutElementDescription = new LEToggleButtonDescription();
            _layoutElementDescription.setUniqueID(this._aveDocument.createUniqueId());
        }
        return _layoutElementDescription;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isParsingChildLayoutElement() {
        return false;
    }

    /**
     * A seven-character string is parsed as it is; a nine-character one is first converted with
     * Constants.RGBAtoARGB; any other length gives black. Color.parseColor throws
     * IllegalArgumentException for a string it cannot read.
     */
    protected int parseColor(String colorStr) {
        int colorInt = Color.BLACK;
        if (colorStr.length() == 7) {
            colorInt = Color.parseColor(colorStr);
        } else if (colorStr.length() == 9) {
            colorInt = Color.parseColor(Constants.RGBAtoARGB(colorStr));
        }
        return colorInt;
    }

    public void startElement(String uri,String localName,String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (this._actionParser != null) {
            return;
        }
        if ((localName.contentEquals("toggleButton"))) {
            String value = attributes.getValue("touchType");
            if (value != null) {
                // The value must be an integer; Integer.parseInt throws NumberFormatException
                // otherwise.
                _layoutElementDescription.setTouchType(LEToggleButtonDescription.LEToggleTouchType.getTouchType(Integer.parseInt(value)));
            }
            value = attributes.getValue("grayedWhenPressed");
            if (value != null) {
                // Only the exact string "1" gives true; any other value gives false.
                _layoutElementDescription.setGrayedWhenPressed(value.contentEquals("1"));
            }
          
            boolean needHighlight = Constants.parseBoolean(attributes.getValue("needHighlight"), false);
            _layoutElementDescription.setNeedHighlight(needHighlight);
        }
        else if ((localName.contentEquals("selectedState"))){
            String value = attributes.getValue("selected");
            if (value != null) {
                _layoutElementDescription.setInitialySelected(value.contentEquals("1"));
            }
            value = attributes.getValue("exclusionChannel");
            if (value != null) {
                // The channel must be an integer, or Integer.parseInt throws
                // NumberFormatException.
                _layoutElementDescription.setChannel(Integer.parseInt(value));
            }

            _parsingSelectedState = true;
        }
        else if(localName.contentEquals("fileSource") && ((_parsingSelectedState) || (_tmpOverlay != null) || (_parsingDefaultState))){
            if(_parsingSelectedState){
                _layoutElementDescription.setSelectedImage(this.parserFileSource(attributes));
            }
            else if(_tmpOverlay != null){
                _tmpOverlay.setOverlay(this.parserFileSource(attributes));
            }
            else{
                _layoutElementDescription.setDefaultImage(this.parserFileSource(attributes));
            }
        }
        else if(localName.contentEquals("colorOverlay")){
            _tmpOverlay = this._layoutElementDescription.new ColorOverlay();
            // blendMode and colorChannel are required: Integer.parseInt throws
            // NumberFormatException when the attribute is missing.
            int blendMode = Integer.parseInt(attributes.getValue("blendMode"));
            _tmpOverlay.setBlendMode(blendMode);
            int color = this.parseColor(attributes.getValue("color"));
            _tmpOverlay.setColor(color);
            int colorChannel = Integer.parseInt(attributes.getValue("colorChannel"));
            _tmpOverlay.setColorChannel(colorChannel);
        }
        else if((localName.contentEquals("defaultImage"))){
            _parsingDefaultState = true;
        }
    }
}
