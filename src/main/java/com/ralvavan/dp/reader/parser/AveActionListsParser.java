/*
 * Reads a block of named action lists into a map from list id to action descriptions, as one link
 * in a ParserChainElement chain. The first tag seen becomes the root, and a depth count of tags
 * with that name tells the caller through isDone when the block has closed. Each actionList tag
 * opens an AVEActionsParser that receives every tag inside it; when the list closes, that parser's
 * actions are stored under the list id and the parser is dropped.
 */
package com.ralvavan.dp.reader.parser;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AveActionListsParser extends DefaultHandler implements ParserChainElement
{
    private Map<String, List<AveActionDescription>> _actionLists;
    private AVEDocument _aveDocument;
    /**
     * Depth of open tags whose name equals the root element's name; it is 1 while only the root is
     * open.
     */
    private int _rootElementInc;
    private String _rootElement;

    private StringBuilder _currentListId;

    private AVEActionsParser<?> _actionsParser;

    protected ParserChainElement _parentParser;
    protected AveActionDescription.TriggerType _actionTriggerType = AveActionDescription.TriggerType.Click;

    private StringBuilder _captionBuilder;

    public AveActionListsParser(AVEDocument aveDocument, ParserChainElement parentParser)
    {
        _currentListId = new StringBuilder();
        _captionBuilder = new StringBuilder();
        _aveDocument = aveDocument;

        _actionLists = new HashMap<String, List<AveActionDescription>>();

        _parentParser = parentParser;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        super.characters(ch, start, length);

        if (_actionsParser != null)
        {
            _actionsParser.characters(ch, start, length);
        }

        // All text is gathered here, including text outside action lists, and the builder is never
        // cleared in this class.
        _captionBuilder.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);

        // Every end tag named like the root lowers the depth, so a nested tag of the same name
        // keeps isDone false until the outer one closes.
        if (_rootElement.contentEquals(localName))
        {
            _rootElementInc--;
        }

        // End of an action list: store its actions under the list id
        if (localName.contentEquals("actionList"))
        {
            // The closing tag reaches the actions parser before its results are taken; a second
            // list with the same id replaces the first in the HashMap.
            _actionsParser.endElement(uri, localName, qName);

            _actionLists.put(_currentListId.toString(), _actionsParser.getAveActions());
            _actionsParser = null;
        }
        else if (_actionsParser != null)
        {
            _actionsParser.endElement(uri, localName, qName);
        }
    }

    public Map<String, List<AveActionDescription>> getLists()
    {
        return _actionLists;
    }

    @Override
    public ParserChainElement getParentParser()
    {
        return _parentParser;
    }

    @Override
    public ParserChainElement getRootParser()
    {
        ParserChainElement rootParser = this;
        // Follows parent links until one has no parent, which is the root of the chain.
        for (; rootParser.getParentParser() != null; rootParser = rootParser.getParentParser())
        {
            ;
        }

        return rootParser;
    }

    public boolean isDone()
    {
        // False before any tag has been seen, since _rootElement is still null then.
        return _rootElementInc == 0 && _rootElement != null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);

        // The very first tag becomes the root and sets the depth to 1; later tags with the same
        // name raise it further.
        if (_rootElement != null && _rootElement.contentEquals(localName))
            _rootElementInc++;

        if (_rootElement == null)
        {
            _rootElement = localName;
            _rootElementInc++;
        }

        // Outside a list, tags other than actionList are ignored; a missing id attribute is
        // appended as the text "null", which then becomes the list key.
        if (_actionsParser == null)
        {
            if (localName.contentEquals("actionList"))
            {
                _currentListId.setLength(0);
                _currentListId.append(attributes.getValue("id"));
            }
            else
            {
                return;
            }

            if (_actionsParser == null)
            {
                _actionsParser = new AVEActionsParser<>(_aveDocument, this);
            }
        }

        // The actionList opening tag itself is forwarded, so the actions parser sees its own root.
        _actionsParser.startElement(uri, localName, qName, attributes);
    }
}
