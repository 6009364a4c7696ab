package com.ralvavan.dp.reader.parser.layoutelements;

import android.text.TextUtils;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.AnimationDescription;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.parser.AVEActionParser;
import com.ralvavan.dp.reader.parser.AVEAnimationParser;
import com.ralvavan.dp.reader.parser.AVEDocumentParser;
import com.ralvavan.dp.reader.parser.ParserChainElement;
import com.ralvavan.utils.StringUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Layout element parser base class.
 * @param <T> The type of {@link LayoutElementDescription} to parse.
 */
public abstract class LEParser<T extends LayoutElementDescription> extends DefaultHandler implements ParserChainElement
{
    /**
     * Depth of open elements, counted from this parser's root element. 0 means no root is open;
     * with the root and one child open the value is 2.
     */
    protected int                        _elementsInc = 0;
    protected AVEAnimationParser         _animationParser;
    /**
     * Local name of the first element seen. Once set, later elements are never read as the root
     * again.
     */
    private String                       _rootElement = null;
    protected AVEActionParser            _actionParser;
    /** Represents if the root element of this parser is parsed. */
    private boolean                      _rootElementParsed = false;

    /**
     * Trigger type given to each completed action. "actions" and "scrollActions" change it, and it
     * goes back to Click when they close.
     */
    protected AveActionDescription.TriggerType _actionTriggerType = AveActionDescription.TriggerType.Click;

    /**
     * Kept separate from the frame given to the description, so it holds the raw root x, y, width
     * and height.
     */
    private Constants.Rect               _absoluteBounds;
    protected AVEDocument                _aveDocument;
    protected T                          _layoutElementDescription;
    protected ParserChainElement         _parentParser;

    public LEParser(AVEDocument aveDocument) {
        this._aveDocument = aveDocument;
        // Called here so the description exists before any SAX callback arrives. This runs before
        // subclass field initializers, so an override may only assign fields of this base class.
        // It also relies on _aveDocument already being set.
        getLayoutElementDescription();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ralvavan.dp.reader.parser.ParserChainElement#getParentParser()
     */
    @Override
    public ParserChainElement getParentParser()
    {
        return _parentParser;
    }

    /**
     * Specifies the parent parser of this parser.
     * @param parser The parent parser.
     */
    public void setParentParser(ParserChainElement parser)
    {
        this._parentParser = parser;

    }

    /**
     * Get the status of the parsing of the root element of this parser.
     * @return <code>true</code> if the root element is parsed.
     */
    public boolean isDone()
    {
        return _rootElementParsed;
    }

    /**
     * Get this LEParser description. The description is actually created only in
     * this method.
     * @return The description of this LEParser.
     */
    public abstract T getLayoutElementDescription();

    /**
     * Specifies this LEParser current description.
     * @param layoutElementDescription A LEParser, or subclass, description.
     */
    public void setLayoutElementDescription(T layoutElementDescription) {
        this._layoutElementDescription = layoutElementDescription;
    }

    /**
     * Get the absolute Bounds of this layout element.
     * @return The bounds read from the root node.
     */
    public Constants.Rect getAbsoluteBounds()
    {
        return _absoluteBounds;
    }

    /**
     * Called when a sax start element is called. The root node of every
     * sublayout.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);

        // A new root node starts, reset the flag.
        if (_elementsInc == 0)
        {
            _rootElementParsed = false;
        }

        // Counted before the child check so the depth stays right while a child layout element
        // consumes events.
        _elementsInc++;

        // While a child layout element is open, this parser only tracks depth and leaves the event
        // to the child.
        if (isParsingChildLayoutElement())
        {
            return;
        }

        // Elements are read here only when no animation or action sub-parser is open. Otherwise
        // they are forwarded below, with animation taking precedence.
        if (_animationParser == null && _actionParser == null)
        {
            // This is the root node : get the Bounds
            if (_rootElement == null)
            {
                // Parsing parameters
                float x = Constants.parseFloat(attributes.getValue("x"));
                float y = Constants.parseFloat(attributes.getValue("y"));
                float width = Constants.parseFloat(attributes.getValue("width"));
                float height = Constants.parseFloat(attributes.getValue("height"));

                _absoluteBounds = new Constants.Rect(x, y, width, height);

                Constants.Rect bounds = new Constants.Rect(x, y, width, height);
                // Set the description values
                _layoutElementDescription.setFrame((Constants.Rect) bounds.clone(), getParentSize());
                _layoutElementDescription.setId(attributes.getValue("id"));
                // keepPagePreview defaults to false and userInteractionEnabled to true when
                // absent.
                _layoutElementDescription.setKeepPagePreview(Constants.parseBoolean(attributes.getValue("keepPagePreview"), false));

                String backgroundColor = attributes.getValue("backgroundColor");
                if (!TextUtils.isEmpty(backgroundColor))
                {
                    _layoutElementDescription.setBackgroundColorFromRGBA(backgroundColor);
                }

                _layoutElementDescription.setTypeID(attributes.getValue("typeId"));
                _layoutElementDescription.setDisplayName(attributes.getValue("_displayName"));
                _layoutElementDescription.setHidden(Constants.parseBoolean(attributes.getValue("hidden")));
                _layoutElementDescription.setUserInteractionEnable(Constants.parseBoolean(attributes.getValue("userInteractionEnabled"), true));
                _layoutElementDescription.setPersistent((Constants.parseBoolean(attributes.getValue("isPersistent"))));

                String statsInfo = attributes.getValue("statsInfo");

                // The "stat" attribute is used only when "statsInfo" is absent.
                if (statsInfo == null)
                {
                    statsInfo = attributes.getValue("stat");
                }
                _layoutElementDescription.setStatTag(statsInfo);

                String groupIds = attributes.getValue("groupIds");
                if (groupIds != null)
                {
                    _layoutElementDescription.addGroupIDs(groupIds);
                }

                String channel = attributes.getValue("channel");
                if (!TextUtils.isEmpty(channel))
                {
                    // An absent or empty channel is skipped; a non-numeric value throws
                    // NumberFormatException.
                    _layoutElementDescription.setChannel(Integer.parseInt(channel));
                }

                _rootElement = localName;
            }
            else if (localName.contentEquals("animation"))
            {
                if (_animationParser == null)
                {
                    _animationParser = new AVEAnimationParser();
                }

                _animationParser.startElement(uri, localName, qName, attributes);
            }
            else if (localName.contentEquals("action"))
            {
                // Create the parser if necessary
                _layoutElementDescription.setUserInteractionEnable(Constants.parseBoolean(attributes.getValue("userInteractionEnabled"), true));
                if (_actionParser == null)
                {
                    _actionParser = new AVEActionParser(_aveDocument);
                    _actionParser.setParentParser(this);
                    // The action parser receives its own opening element, so its depth starts at
                    // this tag.
                    _actionParser.startElement(uri, localName, qName, attributes);
                }

            }
            else if (localName.contentEquals("actions"))
            {
                final String id = attributes.getValue("id");
                // Only id "finished" selects FinishedMedia; any other or missing id means Click.
                if (id != null && id.contentEquals("finished"))
                {
                    _actionTriggerType = AveActionDescription.TriggerType.FinishedMedia;
                }
                else
                {
                    _actionTriggerType = AveActionDescription.TriggerType.Click;
                }
            }
            else if (localName.contentEquals("scrollActions"))
            {
                _actionTriggerType = AveActionDescription.TriggerType.Scroll;
            }
        }
        else if (_animationParser != null)
        {
            _animationParser.startElement(uri, localName, qName, attributes);
        }
        else if (_actionParser != null)
        {
            _actionParser.startElement(uri, localName, qName, attributes);
        }
    }

    /**
     * Called when a sax end element is called. The root node of every sublayout.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Decremented first so that isDone() is already true when the root's own end tag is
        // handled below.
        _elementsInc--;

        // If the parsing element counter is back to 0,
        // the root element of this parser is now parsed.
        if (_elementsInc == 0)
        {
            _rootElementParsed = true;
        }

        if (!isParsingChildLayoutElement())
        {
            // Closing "animation" hands the animation to the description and drops the parser, so
            // the next animation gets a fresh one.
            if (localName.contentEquals("animation") && _animationParser != null)
            {
                _animationParser.endElement(uri, localName, qName);
                AnimationDescription animationDescription = _animationParser.getAnimation();
                _layoutElementDescription.setAnimation(animationDescription);
                _animationParser = null;
            }
            else if (localName.contentEquals("action") && _actionParser != null)
            {
                _actionParser.endElement(uri, localName, qName);
                // A nested "action" end tag can arrive before the outer action is complete; only a
                // finished action is kept.
                if (_actionParser.isDone())
                {
                    AveActionDescription action = _actionParser.getAction();
                    // The trigger type is the one in effect when the action closes, not when it
                    // opened.
                    action.setTriggerType(_actionTriggerType);
                    this.addActionToLayoutElement(action);
                    _actionParser = null;
                }
            }
            else if (_animationParser != null)
            {
                _animationParser.endElement(uri, localName, qName);
            }
            else if (_actionParser != null)
            {
                _actionParser.endElement(uri, localName, qName);
            }
            else if (localName.contentEquals("actions") || localName.contentEquals("scrollActions"))
            {
                // Reached only with no sub-parser open, so an actions tag closing inside an action
                // does not reset the trigger.
                _actionTriggerType = AveActionDescription.TriggerType.Click;
            }
        }
        super.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        super.characters(ch, start, length);
        // Only the action parser receives text; the animation parser never gets character data.
        if (_actionParser != null)
        {
            _actionParser.characters(ch, start, length);
        }
    }

    /**
     * Get the root parser of the current Parser.
     * @return The topmost parser of the parser chain.
     */
    @Override
    public ParserChainElement getRootParser()
    {
        ParserChainElement currentElement = this;
        // Walks parent links to the top; a cycle in the chain would never end.
        while (currentElement.getParentParser() != null)
        {
            currentElement = currentElement.getParentParser();
        }
        return currentElement;
    }

    /**
     * Get the size of the page of the parent of current LEParser. If the parent is another {@link LEParser},
     * the current page of the root parser is used.
     * @return {@link Constants.Size} of the parent of current LEParser.
     */
    protected com.ralvavan.dp.reader.model.Constants.Size getParentSize()
    {
        Page parentPage = null;
        ParserChainElement parentParserChainElement = _parentParser;
        if (parentParserChainElement instanceof AVEDocumentParser)
        {
            parentPage = ((AVEDocumentParser) parentParserChainElement).getCurrentPage();
        }
        else if (parentParserChainElement instanceof LESubLayoutParser)
        {
            parentPage = ((LESubLayoutParser) parentParserChainElement).getCurrentPage();
        }
        else if (parentParserChainElement instanceof LEParser)
        {
            // For an LEParser parent, the root of the chain must be an AVEDocumentParser; any
            // other root throws ClassCastException.
            ParserChainElement rootParserChainElement = getRootParser();
            parentPage = ((AVEDocumentParser) rootParserChainElement).getCurrentPage();
        }
        else
        {
            // With no parent, or a parent of another type, there is no size.
            return null;
        }
        return parentPage.getSize();
    }

    /**
     * Check if the current {@link LEParser} subclass parse a direct child {@link LEParser}.
     * @return <code>true</code> if the current {@link LEParser} is parsing a direct child
     */
    protected boolean isDirectChildNodeParsing()
    {
        // 2 means the root and one direct child are open, as right after a child of the root
        // starts.
        return _elementsInc == 2;
    }

    /**
     * Get the status if the current {@link LEParser} subclass is currently parsing a child {@link LEParser}.
     * @return <code>true</code> if the {@link #isDone()} of the child {@link LEParser} is still on false.
     * <code>false</code> otherwise.
     */
    public abstract boolean isParsingChildLayoutElement();

    /**
     * Add a {@link AveActionDescription} to this layout element.
     * @param action An {@link AveActionDescription}.
     */
    protected void addActionToLayoutElement(AveActionDescription action)
    {
        _layoutElementDescription.addAveAction(action);
    }

    /**
     * Parse a {@link FileSource} from the provided {@link Attributes}.
     * @param attributes The {@link Attributes} to parse the {@link FileSource}.
     * @return The parsed {@link FileSource}.
     */
    protected FileSource parserFileSource(Attributes attributes)
    {
        FileSource source = new FileSource();
        source.setRelativePath(attributes.getValue("path"));

        // Without "dataprovider" the source is a plain File.
        Constants.FileSourceType fileSourcetype = Constants.FileSourceType.File;

        if (attributes.getValue("dataprovider") != null)
        {
            String temp = attributes.getValue("dataprovider");
            int type = -1;
            // Numeric values are used as they are. Otherwise the names FILE, URL and MEDIALIST map
            // to 851, 853 and 852, and an unknown name keeps -1.
            if (StringUtils.isNumeric(temp))
            {
                type = Constants.parseInt(temp);
            }
            if (type == -1)
            {
                if (attributes.getValue("dataprovider").contentEquals("FILE"))
                    type = 851;
                else if (attributes.getValue("dataprovider").contentEquals("URL"))
                    type = 853;
                else if (attributes.getValue("dataprovider").contentEquals("MEDIALIST"))
                    type = 852;
            }

            fileSourcetype = Constants.FileSourceType.getFileSourceType(type);
        }

        source.setType(fileSourcetype);

        String absolutePathForFileSource = this._aveDocument.getPathForFileSource(source);
        // Null when the document cannot resolve a path, so callers must handle a null source.
        if (absolutePathForFileSource == null)
        {
            return null;
        }
        source.setAbsoluteFilePath(absolutePathForFileSource);
        return source;
    }
}
