/*
 * Collects the action descriptions found under one XML element into a sorted set. The first start
 * tag fixes the root element name, and a counter of open elements with that name tells when the
 * root has closed, which isDone reports. Each action tag starts a fresh AVEActionParser. That
 * parser receives every start, end and character event until it reports done, and then its action
 * joins the set when it is not null. Other tags outside an action are ignored.
 */
package com.ralvavan.dp.reader.parser;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AVEActionsParser<T extends LayoutElementDescription> extends DefaultHandler implements ParserChainElement {

    private AveActionDescription _actionDescription;

    private AveActionDescription.TriggerType _actionTriggerType;

    private AVEActionParser _actionParser;

    protected T _layoutElementDescription;

    protected ParserChainElement _parentParser;

    /**
     * A TreeSet keeps the actions in their natural order and drops any that compare equal to one
     * already held.
     */
    private SortedSet<AveActionDescription> _actionsDescription;

    // tracks the root element of this parser and its nesting depth
    private String _rootElement;
    /**
     * Counts open elements named like the root, so inner tags with the same name do not end this
     * parser early; for example open root, open root, close, close gives 1, 2, 1, 0.
     */
    private int _rootElementInc = 0;

    private String contentID;

    private Integer score;

    private Integer timeLeft;

    private AVEDocument _aveDocument;

    public AVEActionsParser(AVEDocument aveDocument, ParserChainElement parentParser) {
        this._aveDocument = aveDocument;

        _actionsDescription = new TreeSet<AveActionDescription>();
        _parentParser = parentParser;
    }

    /**
     * setLayoutElementDescription must have been called first.
     */
    protected void addActionToLayoutElement(AveActionDescription actionDescription) {
        _layoutElementDescription.addAveAction(actionDescription);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // Text belongs to the action being parsed; between actions it is dropped.
        if (_actionParser != null)
            _actionParser.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // handle nested tags with the same name: <tag1><tag1></tag1></tag1>
        // only take into account the root level
        if (_rootElement.contentEquals(localName)) {
            _rootElementInc--;
        }

        if (localName.contentEquals("action") && _actionParser != null) {
            _actionParser.endElement(uri, localName, qName);
            // The current action parser is kept until it reports done, so a closing action tag
            // that it does not treat as its last leaves it active.
            if (_actionParser.isDone()) {
                _actionDescription = _actionParser.getAction();

                if (_actionDescription != null)
                    _actionsDescription.add(_actionDescription);

                _actionParser = null;
            }
        } else if (localName.contentEquals("actions") || localName.contentEquals("scrollActions")) {
            // Closing an actions or scrollActions block resets the trigger type to Click.
            _actionTriggerType = AveActionDescription.TriggerType.Click;
        }

        // Action end tags were already forwarded above, so this forwards only the other end tags
        // inside an action and none is delivered twice.
        if (_actionParser != null && !localName.contentEquals("action"))
            _actionParser.endElement(uri, localName, qName);

    }

    public List<AveActionDescription> getAveActions() {
        // Returns a new list in the set's order, so callers cannot change the set through it.
        return new ArrayList<>(_actionsDescription);
    }

    /**
     * @return parent parser for the current parser
     */
    @Override
    public ParserChainElement getParentParser() {
        return _parentParser;
    }

    @Override
    public ParserChainElement getRootParser() {
        // Follows parent links up to the parser that has no parent.
        ParserChainElement r = this;
        while (r.getParentParser() != null) {
            r = r.getParentParser();
        }
        return r;
    }

    public boolean isDone() {
        return (_rootElementInc == 0 && _rootElement != null);
    }

    public void setLayoutElementDescription(T layoutElementDescription) {
        _layoutElementDescription = layoutElementDescription;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // add the first tag encountered to the list
        if (_rootElement == null) {
            _rootElement = localName;
        }

        // the rootElement of actions is the same as the rootElement of the parent
        // parser Ex : scrollDescription tag inside hotSpotDescription
        // so we have to take it into account
        if (_rootElement != null && _rootElement.contentEquals(localName)) {
            _rootElementInc++;
        }

        // no action is currently being parsed
        if (_actionParser == null) {
            if (localName.contentEquals("action") && _actionParser == null) {
                _actionParser = new AVEActionParser(_aveDocument);
                // The action parser is chained to this parser's parent, not to this parser.
                _actionParser.setParentParser(_parentParser);
            } else {
                return;
            }
        }
        _actionParser.startElement(uri, localName, qName, attributes);

    }

}
