/*
 * Builds an LEFrameDescription from SAX events, reading all of its settings from the attributes of
 * the frame tag after LEParser has seen the event; a frame never reports a child layout element.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEFrameDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parse layoutElement frame
 */
public class LEFrameParser extends LEParser<LEFrameDescription> {

    public LEFrameParser(AVEDocument pDocument) {

        super(pDocument);
    }

    @Override
    public LEFrameDescription getLayoutElementDescription() {

        if (_layoutElementDescription == null) {
            _layoutElementDescription = new LEFrameDescription();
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

        if (pLocalName.contentEquals("frame")) {

            // Each color is optional. When it is absent, the matching setter is not called and the
            // description keeps its own value. When it is present, it goes through
            // Constants.RGBAtoARGB and Color.parseColor into a color int.
            String color = pAttributes.getValue("color");
            if(color != null) {
                _layoutElementDescription.setColor(Color.parseColor(Constants.RGBAtoARGB(color)));
            }

            String color1 = pAttributes.getValue("color1");
            if(color1 != null) {
                _layoutElementDescription.setColor1(Color.parseColor(Constants.RGBAtoARGB(color1)));
            }

            String color2 = pAttributes.getValue("color2");
            if(color2 != null) {
                _layoutElementDescription.setColor2(Color.parseColor(Constants.RGBAtoARGB(color2)));
            }

            // Unlike the colors, the gradient direction is passed on even when the attribute is
            // absent, so the setter can receive null.
            _layoutElementDescription.setGradientDirection(pAttributes.getValue("gradientDirection"));

            // The colors attribute is stored as the raw string, without any color parsing.
            String colors = pAttributes.getValue("colors");
            if(colors != null) {
                _layoutElementDescription.setColors(colors);
            }
        }
    }

}
