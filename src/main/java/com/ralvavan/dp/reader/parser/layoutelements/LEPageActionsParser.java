/*
 * Collects the actions declared in pageDidAppears blocks into an LEPageActionsDescription. A
 * pageDidAppears start creates an AVEActionsParser and feeds it that tag, and from then on every
 * start, end and text event goes to it. When a pageDidAppears end leaves that parser done, its
 * actions are added to the description and the parser is dropped, so the next block starts with a
 * new one.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.layoutelements.LEPageActionsDescription;
import com.ralvavan.dp.reader.parser.AVEActionsParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEPageActionsParser extends LEParser<LEPageActionsDescription>
{
    /**
     * Non-null only while a pageDidAppears block is being read.
     */
    private AVEActionsParser<LEPageActionsDescription> _actionsParser;

    public LEPageActionsParser(AVEDocument aveDocument)
    {
        super(aveDocument);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        super.characters(ch, start, length);
        if (_actionsParser != null)
        {
            _actionsParser.characters(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // If the parser is not done after this closing tag, it stays active and keeps receiving
        // events.
        if (localName.contentEquals("pageDidAppears") && _actionsParser != null)
        {
            _actionsParser.endElement(uri, localName, qName);
            if (_actionsParser.isDone())
            {
                _layoutElementDescription.addPageAppearsActions(_actionsParser.getAveActions());
                _actionsParser = null;
            }
        }
        else if (_actionsParser != null)
        {
            _actionsParser.endElement(uri, localName, qName);
        }

        // The base class sees the end tag only after the actions parser, the reverse of
        // startElement, where super runs first.
        super.endElement(uri, localName, qName);
    }

    @Override
    public LEPageActionsDescription getLayoutElementDescription()
    {
        if (_layoutElementDescription == null)
        {
            _layoutElementDescription = new LEPageActionsDescription();
            _layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
        }
        return _layoutElementDescription;
    }

    @Override
    public boolean isParsingChildLayoutElement()
    {
        return false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);
        if (_actionsParser == null && localName.contentEquals("pageDidAppears"))
        {
            if (_actionsParser == null)
            {
                _actionsParser = new AVEActionsParser<>(_aveDocument, this);
                _actionsParser.startElement(uri, localName, qName, attributes);
            }
        }
        else if (_actionsParser != null)
        {
            _actionsParser.startElement(uri, localName, qName, attributes);
        }
    }
}
