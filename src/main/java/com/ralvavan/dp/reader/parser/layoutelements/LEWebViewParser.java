/*
 * Builds one LEWebViewDescription from the SAX events of a web view element, whose name is held in
 * _tagName. The root element's attributes give the source rectangles and the display flags. The
 * url and richText children are read through the _currentAction state, with their text gathered in
 * one shared builder. Alternate images and webActions are handed to nested parsers, which receive
 * events until they report done. At the end of the root element the background is marked
 * transparent when its colour is almost fully transparent.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.parser.AveActionListsParser;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEWebViewParser extends LEParser<LEWebViewDescription>
{

    /**
     * Possible values of _currentAction: default, collecting a url, collecting rich text, and
     * inside a span within rich text; characters are kept only in the url and span states.
     */
    private static final String ACTION_DEFAULT = "defaultAction";
    private static final String ACTION_PARSE_URL = "urlAction";
    private static final String ACTION_PARSE_RICHTEXT = "richTextAction";
    private static final String ACTION_PARSE_RICHTEXT_SPAN = "richTextActionInSpan";
    
    /**
     * Shared by url and richText, and each resets it at its start, so only one of them can be
     * collected at a time.
     */
    private StringBuilder _stringBuilder;
    private String _currentAction;

    private boolean _parsingAlternateImage;
    private LEImageParser _imageParser = null;
    /**
     * Nested parser for a webActions block; it is null outside that block.
     */
    private AveActionListsParser _actionListsParser;

    /**
     * Root element name matched by both the start and end handlers; because it is protected, a
     * subclass can set another.
     */
    protected String _tagName = "webView";

    public LEWebViewParser(AVEDocument aveDocument)
    {
        super(aveDocument);
        _parsingAlternateImage = false;
        _currentAction = "";
        _stringBuilder = new StringBuilder();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, name, attributes);

        // Nested parsers take precedence, the image parser first and then the action lists parser,
        // and the element is not otherwise handled.
        if (_imageParser != null)
        {
            _imageParser.startElement(uri, localName, name, attributes);
            return;
        }
        
        if (_actionListsParser != null)
        {
            _actionListsParser.startElement(uri, localName, name, attributes);
            return;
        }

        if (localName.contentEquals(_tagName))
        {
            float relativeX = Constants.parseFloat(attributes.getValue("relativeX"));
            float relativeY = Constants.parseFloat(attributes.getValue("relativeY"));
            float relativeW = Constants.parseFloat(attributes.getValue("relativeWidth"));
            float relativeH = Constants.parseFloat(attributes.getValue("relativeHeight"));
            _layoutElementDescription.setSrcRectRelative(new Constants.Rect(relativeX, relativeY, relativeW, relativeH));
            
            float x = Constants.parseFloat(attributes.getValue("x"));
            float y = Constants.parseFloat(attributes.getValue("y"));
            float width = Constants.parseFloat(attributes.getValue("width"));
            float height = Constants.parseFloat(attributes.getValue("height"));
            _layoutElementDescription.setSrcRect(new Constants.Rect(x, y, width, height));

            _layoutElementDescription.setContentOnline(Constants.parseBoolean(attributes.getValue("online")));
            
            // canScroll and canScale default to true when absent, while backgroundTransparent uses
            // the one-argument form.
            _layoutElementDescription.setCanScroll(Constants.parseBoolean(attributes.getValue("canScroll"), true));
            _layoutElementDescription.setCanScale(Constants.parseBoolean(attributes.getValue("canScale"), true));
            _layoutElementDescription.setBackgroundTransparent(Constants.parseBoolean(attributes.getValue("backgroundTransparent")));

            // Scrolling inside the content needs both canScroll and hasScrollableZones, each false
            // when absent; canScroll alone turns on view scrolling but not this.
            boolean enableScrollContent = Constants.parseBoolean(attributes.getValue("canScroll"), false)
                    && Constants.parseBoolean(attributes.getValue("hasScrollableZones"), false);
            _layoutElementDescription.enableScrollContent(enableScrollContent);
            
            _layoutElementDescription.setRequestedPreload(Constants.parseBoolean(attributes.getValue("preload"), false));
            
            // interaction is applied only when present; otherwise the description keeps its
            // default.
            if(attributes.getValue("interaction") != null){
            	_layoutElementDescription.setUserInteractionEnable(Constants.parseBoolean(attributes
            			.getValue("interaction")));
            }
        }
        else if (localName.contentEquals("fileSource") && isDirectChildNodeParsing())
        {
            // The first direct fileSource wins and later ones are ignored.
            if (_layoutElementDescription.getFileSource() == null)
            {
                _layoutElementDescription.setFileSource(parserFileSource(attributes));
            }

        }
        else if (localName.contentEquals("url"))
        {
            // Reuses the file source from a fileSource child when there is one, so the url text
            // later overwrites its type and paths.
            FileSource fileSource = _layoutElementDescription.getFileSource();
            if (fileSource == null)
            {
                fileSource = new FileSource();
            }
            // A Flux source keeps its settings: the state stays unchanged and the url text is not
            // collected.
            if (fileSource.getType() == Constants.FileSourceType.Flux)
            {
                return;
            }
            _layoutElementDescription.setFileSource(fileSource);
            _currentAction = ACTION_PARSE_URL;
            _stringBuilder.setLength(0);
        }
        else if (localName.contentEquals("richText"))
        {
            _currentAction = ACTION_PARSE_RICHTEXT;
            _stringBuilder.setLength(0);
        }
        else if (localName.contentEquals("span") && _currentAction.contentEquals(ACTION_PARSE_RICHTEXT))
        {
            // Each span is rebuilt as HTML text with its attributes copied unescaped, e.g.
            // class="a" gives <span class="a"  >, and the span's text follows it.
            _stringBuilder.append( "<span" );
            for( int i= 0; i< attributes.getLength(); i ++){
                _stringBuilder.append(" "+attributes.getLocalName(i) +"=\""+attributes.getValue(i)+"\" ");
            }
            _stringBuilder.append(" >");            
            _currentAction = ACTION_PARSE_RICHTEXT_SPAN;
        }
        else if (localName.contentEquals("br") && _currentAction.contentEquals(ACTION_PARSE_RICHTEXT))
        {
            // A br directly in rich text becomes <br/>; inside a span the state is different, so a
            // br there is not appended.
            _stringBuilder.append( "<br/>" );
        }
        else if (localName.contentEquals("alternateImage"))
        {
            _parsingAlternateImage = true;
        }
        else if (localName.contentEquals("image") && _parsingAlternateImage)
        {
            // Only the first image under alternateImage starts a nested parser, which gets its own
            // start tag replayed; its parent is set to this parser's parent, not to this parser.
            if (_imageParser == null)
            {
                _imageParser = new LEImageParser(_aveDocument);
                _imageParser.setParentParser(_parentParser);
                _imageParser.startElement(uri, localName, name, attributes);
            }
        }
        else if (localName.contentEquals("webActions") && _actionListsParser == null)
        {
            // The webActions start tag is replayed so the lists parser sees its root element;
            // later events reach it through the delegation above.
            _actionListsParser = new AveActionListsParser(_aveDocument, this);
            _actionListsParser.startElement(uri, localName, name, attributes);
        }
        else if (localName.contentEquals("scrollableZone"))
        {
            _layoutElementDescription.addScrollableZone(LEWebViewDescription.ScrollableZone.createFromAttributes(attributes));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // Text directly inside richText but outside a span is not collected, because only the url
        // and span states append.
        if( _currentAction.contentEquals( ACTION_PARSE_URL ) 
                || _currentAction.contentEquals( ACTION_PARSE_RICHTEXT_SPAN ) )
        {
            _stringBuilder.append( ch, start, length );
        }
        // Text goes to the action lists parser as well as to the collection above.
        if (_actionListsParser != null)
        {
            _actionListsParser.characters(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException
    {
        // Here the base class sees the end event first, before this parser's state changes.
        super.endElement(uri, localName, name);
        // Only a url whose start was accepted is finished here; a Flux url leaves the state
        // unchanged and skips this branch.
        if (localName.contentEquals("url") && _currentAction.contentEquals(ACTION_PARSE_URL))
        {
            FileSource fileSource = _layoutElementDescription.getFileSource();
            String path = _stringBuilder.toString();
            String absolutePath = _stringBuilder.toString();
            // Online content uses the text as both paths; offline content is resolved against the
            // document folder, e.g. "web/index.html" becomes documentPath + separator +
            // "web/index.html".
            if (_layoutElementDescription.isContentOnline())
            {
                fileSource.setType(Constants.FileSourceType.URL);
            }
            else
            {
                fileSource.setType(Constants.FileSourceType.File);
                absolutePath = _aveDocument.getDocumentPath() + File.separator + path;
            }
            fileSource.setRelativePath(path);
            fileSource.setAbsoluteFilePath(absolutePath);
            _currentAction = ACTION_DEFAULT;
        }
        else if( localName.contentEquals( "span" ) && _currentAction.contentEquals( ACTION_PARSE_RICHTEXT_SPAN) )
        {
            // Closes the rebuilt span and returns to the plain rich text state, so the spans and
            // br tags that follow are handled.
            _stringBuilder.append( "</span>" );
            _currentAction = ACTION_PARSE_RICHTEXT;
        }
        else if(localName.contentEquals( "richText" ))
        {
            // Stores the rebuilt markup; the state is not reset here and stays at rich text until
            // a url starts.
            _layoutElementDescription.setHtmlContent(_stringBuilder.toString());
        }
        else if (_imageParser != null)
        {
            // End tags go to the nested image parser until it reports done; its description then
            // becomes the alternate image.
            _imageParser.endElement(uri, localName, name);
            if (_imageParser.isDone())
            {
                _layoutElementDescription.setAlternateImageDescription(_imageParser.getLayoutElementDescription());
                _imageParser = null;
            }
        }
        else if (localName.contentEquals("webActions") && _actionListsParser != null)
        {
            // The lists are taken only when the parser reports done after a webActions end tag.
            _actionListsParser.endElement(uri, localName, name);
            if (_actionListsParser.isDone())
            {
                _layoutElementDescription.addAveActionsLists(_actionListsParser.getLists());
                _actionListsParser = null;
            }
        }
        else if (_actionListsParser != null)
        {
            // Any other end tag inside webActions belongs to the lists parser.
            _actionListsParser.endElement(uri, localName, name);
        }
        else if (localName.contentEquals(_tagName))
        {
            // Color.alpha gives 0 to 255, and an alpha of 0 to 4 forces transparency, e.g.
            // 0x03FFFFFF has alpha 3.
            if (Color.alpha(_layoutElementDescription.getBackgroundColor()) < 5)
            {
                _layoutElementDescription.setBackgroundTransparent(true);
            }
        }
    }

    @Override
    public LEWebViewDescription getLayoutElementDescription()
    {
        // Created on first use with a unique id taken from the document, so the handlers always
        // have a description to fill.
        if (_layoutElementDescription == null)
        {
            _layoutElementDescription = new LEWebViewDescription();
            _layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
        }

        return _layoutElementDescription;
    }

    @Override
    public boolean isParsingChildLayoutElement()
    {
        return false;
    }

}
