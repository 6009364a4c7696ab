/*
 * Builds an LEImageCollectionDescription from SAX events and gives each contained image its own
 * LEImageParser. Once an image tag opens, every later start, end and character event goes to that
 * child parser. This lasts until the child reports done on an image end; then its description is
 * added to the collection and delegation stops. Collection settings come from the imageCollection,
 * kenBurns and slideshow tags. When imageCollection closes, those kenBurns values and the
 * slideshow image duration are pushed down to every collected image.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Color;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * LayoutElement Parser to parse the imageCollection element.
 *
 */
public class LEImageCollectionParser extends LEParser<LEImageCollectionDescription>
{
    /**
     * True while a child LEImageParser is active; it decides whether events are forwarded, and
     * isParsingChildLayoutElement reports it to callers.
     */
    private boolean _parseLayoutElementImage = false;
    private LEImageParser _layoutElementImageParser = null;

    /**
     * Public constructor
     * @param pAveDocument the document parent
     */
    public LEImageCollectionParser(AVEDocument pAveDocument)
    {
        super(pAveDocument);
    }

    @Override
    public void characters(char[] pChar, int pM, int pEnd) throws SAXException {

        super.characters(pChar, pM, pEnd);

        // Text inside an image belongs to the child parser, so it is forwarded only while a child
        // is active.
        if (_parseLayoutElementImage) {
            _layoutElementImageParser.characters(pChar, pM, pEnd);
        }
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {

        super.endElement(pUri, pLocalName, pQName);

        if (_parseLayoutElementImage) {
            // The child gets the closing tag before the done check below, so it can mark itself
            // done on its own image end.
            _layoutElementImageParser.endElement(pUri, pLocalName, pQName);
        }

        // Only an image end that the child reports as done completes the image; an image end
        // nested deeper keeps delegation running.
        if (pLocalName.contentEquals("image") && _layoutElementImageParser != null && _layoutElementImageParser.isDone()) {

            _layoutElementDescription.addLayoutElementImageDescription(_layoutElementImageParser.getLayoutElementDescription());
            _layoutElementImageParser = null;
            _parseLayoutElementImage = false;
        } else if (pLocalName.contentEquals("imageCollection")) {
            //Apply the collection's ken burns settings to the images that don't define their own.
            List<LEImageDescription> images = _layoutElementDescription.getLayoutElementsImageDescription();
            // For each setting, 0 on the image means unset, and the collection value is copied
            // only when it is nonzero. For example, an image with duration 0 in a collection with
            // duration 8 gets 8.
            for (LEImageDescription image : images) {
                LEImageDescription.KenBurnsDescription ken = image.getKenBurnsDescription();
                if (ken == null) {
                    ken = image.new KenBurnsDescription();
                    image.setKenBurnsDescription(ken);
                }

                if (ken.getKenBurnsDelay() == 0 && _layoutElementDescription.getKenBurnsDelay() != 0) {
                    ken.setKenBurnsDelay(_layoutElementDescription.getKenBurnsDelay());
                }

                if (ken.getKenBurnsDuration() == 0 && _layoutElementDescription.getKenBurnsDuration() != 0) {
                    ken.setKenBurnsDuration(_layoutElementDescription.getKenBurnsDuration());
                }
                
                // The cap applies after inheritance and to an image's own duration too. With a
                // slideshow imageDuration of 5, a duration of 8 becomes 5; an imageDuration of 0
                // disables the cap.
                if (_layoutElementDescription.getSlideshowImageDuration() > 0 && ken.getKenBurnsDuration() > _layoutElementDescription.getSlideshowImageDuration()) {
                    ken.setKenBurnsDuration(_layoutElementDescription.getSlideshowImageDuration());
                }

                // An empty or missing collection mode leaves the image mode untouched.
                if (ken.getKenBurnsMode() == 0 && !TextUtils.isEmpty(_layoutElementDescription.getKenBurnsMode())) {
                    ken.setKenBurnsMode(_layoutElementDescription.getKenBurnsMode());
                }

                if (ken.getKenBurnsAmplitude() == 0 && _layoutElementDescription.getKenBurnsAmplitude() != 0) {
                    ken.setKenBurnsAmplitude(_layoutElementDescription.getKenBurnsAmplitude());
                }
            }
        }

    }

    @Override
    public LEImageCollectionDescription getLayoutElementDescription() {

        if (_layoutElementDescription == null) {
            _layoutElementDescription = new LEImageCollectionDescription();
            _layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
        }
        return _layoutElementDescription;
    }

    @Override
    public boolean isParsingChildLayoutElement() {
        return _parseLayoutElementImage;
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {

        super.startElement(pUri, pLocalName, pQName, pAttributes);

        // While a child is active, the tags below are not inspected here, so kenBurns or slideshow
        // tags inside an image reach only the image parser.
        if (_parseLayoutElementImage) {
            //If we have started to parse a LEImage finish parsing when its done.
            _layoutElementImageParser.startElement(pUri, pLocalName, pQName, pAttributes);
            return;
        }

        if (pLocalName.contentEquals("imageCollection"))
        {
            _layoutElementDescription.setFullScreen(Constants.parseBoolean(pAttributes.getValue("fullScreen")));
            _layoutElementDescription.setShowPageControl(Constants.parseBoolean(pAttributes.getValue("showPageControl")));
            _layoutElementDescription.setShowPageControlFullScreen(Constants.parseBoolean(pAttributes.getValue("showPageControlFullScreen")));
            _layoutElementDescription.setShowCaption(Constants.parseBoolean(pAttributes.getValue("showCaption"), true)); // Default value is true
            _layoutElementDescription.setShowCaptionFullScreen(Constants.parseBoolean(pAttributes.getValue("showCaptionFullScreen")));
            _layoutElementDescription.setCanScroll(Constants.parseBoolean(pAttributes.getValue("canScroll"), true)); // Default value is true
            _layoutElementDescription.setCanScrollFullScreen(Constants.parseBoolean(pAttributes.getValue("canScrollFullScreen"), true)); // Default value is true
            _layoutElementDescription.setStartIndex(Constants.parseInt(pAttributes.getValue("startIndex"), 0));

            // Absent colors are set to 0, which Android treats as fully transparent, rather than
            // being left at the description's own value.
            String value = pAttributes.getValue("cellBackgroundColor");
            if(value != null) {
                _layoutElementDescription.setCellBackgroundColor(Color.parseColor(Constants.RGBAtoARGB(value)));
            } else {
                _layoutElementDescription.setCellBackgroundColor(0);
            }
            
            value = pAttributes.getValue("backgroundColor");
            if(value != null) {
                _layoutElementDescription.setBackgroundColor(Color.parseColor(Constants.RGBAtoARGB(value)));
            } else {
                _layoutElementDescription.setBackgroundColor(0);
            }
            _layoutElementDescription.setHidden(Constants.parseBoolean(pAttributes.getValue("hidden")));
        } else if (pLocalName.contentEquals("kenBurns"))
        {
            // These collection-level values are only defaults; they reach the images when
            // imageCollection closes.
            _layoutElementDescription.setKenBurnsDelay(Constants.parseFloat(pAttributes.getValue("delay")));
            _layoutElementDescription.setKenBurnsDuration(Constants.parseFloat(pAttributes.getValue("duration")));
            _layoutElementDescription.setKenBurnsMode(pAttributes.getValue("kenBurnsMode"));
            _layoutElementDescription.setKenBurnsAmplitude(Constants.parseFloat(pAttributes.getValue("amplitude")));

        } else if (pLocalName.contentEquals("slideshow"))
        {
            _layoutElementDescription.setSlideshowTransitionDuration(Constants.parseFloat(pAttributes.getValue("transitionDuration")));
            // imageDuration also caps each image's kenBurns duration at the end of
            // imageCollection.
            _layoutElementDescription.setSlideshowImageDuration(Constants.parseFloat(pAttributes.getValue("imageDuration")));
            _layoutElementDescription.setSlideshowEffect(pAttributes.getValue("effect"));
            _layoutElementDescription.setSlideshowLoop(Constants.parseBoolean(pAttributes.getValue("loop"), true));
        } else if (pLocalName.contentEquals("image") && !_parseLayoutElementImage) {
            // The child is linked to this parser and given this start tag directly, because the
            // delegation check above only forwards later events.
            _parseLayoutElementImage = true;
            _layoutElementImageParser = new LEImageParser(_aveDocument);
            _layoutElementImageParser.setParentParser(this);
            // The image parser also needs its own opening tag
            _layoutElementImageParser.startElement(pUri, pLocalName, pQName, pAttributes);
        }
    }
}
