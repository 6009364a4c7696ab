/*
 * Builds a quiz description from its XML subtree through SAX callbacks. After the base class reads
 * the root frame and common attributes, this parser adds the quiz settings, collects ids of the
 * referenced layout elements and attempt boxes, and gathers the success, bad-try and fail action
 * lists. Boolean flags track nesting through elementsList, element and frame so only references
 * inside a frame count as quiz elements. While an action list is open, every start event goes to a
 * nested actions parser.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEQuizzDescription;
import com.ralvavan.dp.reader.parser.AVEActionsParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEQuizzParser extends LEParser<LEQuizzDescription>
{
    /**
     * Name of the action list being parsed, used as the key when its actions are stored.
     */
    protected String                  _quizEndActionName = "";
    protected AVEActionsParser<?>     _actionsParser = null;
    /**
     * The three nesting flags are set in order, each only while the enclosing one is set: frame
     * needs element, and element needs elementsList.
     */
    protected boolean                 _isParsingElementList;
    protected boolean                 _isParsingElement;
    protected boolean                 _isParsingFrame;
    /**
     * True inside attemptBoxesList, where object references name attempt boxes.
     */
    protected boolean                 _attemptBoxFound = false;

    public LEQuizzParser(AVEDocument aveDocument)
    {
        super(aveDocument);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // The base class runs first so it counts depth and reads the root frame and common
        // attributes before the quiz settings.
        super.startElement(uri, localName, qName, attributes);

        if (_actionsParser != null)
        {
            _actionsParser.startElement(uri, localName, qName, attributes);
            // Returns so tags inside an action list are not read as quiz structure.
            return;
        }

        if (localName.contentEquals("quizz"))
        {
            _layoutElementDescription.setAutoSave(Constants.parseBoolean(attributes.getValue("autoSave"), false));
            _layoutElementDescription.setActivityId(attributes.getValue("activity_id"));
            _layoutElementDescription.setActivityDescription(attributes.getValue("activity_description"));
            _layoutElementDescription.setActivityName(attributes.getValue("activity_name"));
            _layoutElementDescription.setMaxAttempt(Constants.parseInt(attributes.getValue("maxAttempt")));
            _layoutElementDescription.setMaxScore(Constants.parseInt(attributes.getValue("maxScore")));
            _layoutElementDescription.setPassScore(Constants.parseInt(attributes.getValue("passScore")));
            _layoutElementDescription.setUseTincan(Constants.parseBoolean(attributes.getValue("useTincan"), false));
        }
        else if (localName.contentEquals("elementsList"))
        {
            _isParsingElementList = true;
        }
        else if (localName.contentEquals("element") && _isParsingElementList)
        {
            _isParsingElement = true;
        }
        else if (localName.contentEquals("frame") && _isParsingElement)
        {
            _isParsingFrame = true;
        }
        else if (localName.contentEquals("objectReference") && _isParsingFrame)
        {
            // Object references inside a frame name layout elements; this branch comes before the
            // attempt box one, so a frame reference is never taken as an attempt box.
            _layoutElementDescription.addLayoutElementId(attributes.getValue("id"));
        }
        else if (localName.contentEquals("attemptBoxesList"))
        {
            _attemptBoxFound = true;
        }
        else if (_attemptBoxFound && localName.contentEquals("objectReference"))
        {
            _layoutElementDescription.addAttemptBoxId(attributes.getValue("id"));
        }
        else if ((localName.contentEquals("successActions") || localName.contentEquals("badTryActions") || localName
            .contentEquals("failActions")) && _actionsParser == null)
        {
            // The tag name doubles as the list key, for example failActions.
            _quizEndActionName = localName;
            _actionsParser = new AVEActionsParser(_aveDocument, this);
            _actionsParser.startElement(uri, localName, qName, attributes);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // The base end handler runs first, lowering the depth count and marking the parser done
        // when the root closes.
        super.endElement(uri, localName, qName);

        if (localName.contentEquals("elementsList"))
        {
            // Leaving the list clears only its own flag; element and frame flags are cleared by
            // their own closing tags.
            _isParsingElementList = false;
        }
        else if (localName.contentEquals("element") && _isParsingElementList)
        {
            _isParsingElement = false;
        }
        else if (localName.contentEquals("frame") && _isParsingElement)
        {
            _isParsingFrame = false;
        }
        else if (localName.contentEquals("attemptBoxesList"))
        {
            _attemptBoxFound = false;
        }
        else if ((localName.contentEquals("successActions") || localName.contentEquals("badTryActions") || localName
            .contentEquals("failActions")) && _actionsParser != null)
        {
            // The list's own closing tag ends the nested parser directly, without waiting for it
            // to report done.
            _actionsParser.endElement(uri, localName, qName);
            // Each closed list is stored under its name; the actions of a failActions block go
            // under failActions.
            _layoutElementDescription.addAveActionDescriptions(_quizEndActionName, _actionsParser.getAveActions());
            _actionsParser = null;
        }
        else if (_actionsParser != null)
        {
            // Closing tags of the structure names above are checked before this forwarding, so
            // only other tags reach the nested parser here.
            _actionsParser.endElement(uri, localName, qName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        super.characters(ch, start, length);
        if (_actionsParser != null)
        {
            // Text inside an open action list goes to the nested parser, after the base class has
            // passed it to any single-action parser.
            _actionsParser.characters(ch, start, length);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isParsingChildLayoutElement()
    {
        // This parser never holds nested layout elements, so the base class keeps handling root,
        // animation and action events.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.ralvavan.dp.reader.parser.layoutelements.LEParser#
     * getLayoutElementDescription()
     */
    @Override
    public LEQuizzDescription getLayoutElementDescription()
    {
        // Called from the base constructor, so the description exists before the first SAX event;
        // the null check keeps a later call from replacing it.
        if (_layoutElementDescription == null)
        {
            _layoutElementDescription = new LEQuizzDescription();
            _layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
        }
        return _layoutElementDescription;
    }
}
