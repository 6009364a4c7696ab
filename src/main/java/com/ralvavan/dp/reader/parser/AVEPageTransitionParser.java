/*
 * Collects the attributes of a transition element and of its type child into a single
 * PageTransition created by the constructor. The host parser forwards opening tags while a
 * transition is open and reads the result after it closes; characters and endElement ignore their
 * input.
 */
package com.ralvavan.dp.reader.parser;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.PageTransition;

import org.xml.sax.Attributes;

public class AVEPageTransitionParser
{
    private static String LOG_TAG = "AVEPageTransitionParser";

    private PageTransition _pageTransition = null;

    public AVEPageTransitionParser()
    {
        _pageTransition = new PageTransition();
    }

    public void characters(char[] ch, int start, int length)
    {
    }

    public void endElement(String uri, String localName, String qName)
    {
    }

    public PageTransition getPageTransition()
    {
        return _pageTransition;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        // Only attributes that are present overwrite the transition's values, so absent ones keep
        // whatever the new PageTransition started with.
        if (_pageTransition != null && localName.equalsIgnoreCase("transition"))
        {
            if (attributes.getValue("duration") != null)
                _pageTransition.setDuration(Constants.parseFloat(attributes.getValue("duration")));
            if (attributes.getValue("id") != null)
                _pageTransition.setId(attributes.getValue("id"));
        }
        else if (_pageTransition != null && localName.equalsIgnoreCase("type"))
        {
            if (attributes.getValue("useFade") != null)
                _pageTransition.setUseFade(Constants.parseBoolean(attributes.getValue("useFade")));
            if (attributes.getValue("parallaxType") != null)
                _pageTransition.setParallaxType(PageTransition.ParallaxType.getParallaxType(Constants.parseInt(attributes.getValue("parallaxType"))));
            if (attributes.getValue("parallaxAmplitude") != null)
                _pageTransition.setParallaxAmplitude(Constants.parseFloat(attributes.getValue("parallaxAmplitude")));
            if (attributes.getValue("typeId") != null)
                _pageTransition.setType(PageTransition.TransitionType.getTransitionType(attributes.getValue("typeId")));
        }
    }
}
