/*
 * Builds a motion composer description from SAX events: the element's frame rectangles and flags,
 * the HTML file or URL it shows, optional rich text rebuilt as HTML, an alternate image, and two
 * action lists. _currentAction is a small state that tells characters which text to collect into
 * the shared _stringBuilder. startElement and endElement move that state between the url, richText
 * and span states. While an alternate image or an action list is open, events are forwarded to a
 * nested LEImageParser or AveActionListsParser, and its result is stored when it reports done.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LEMotionComposerDescription;
import com.ralvavan.dp.reader.parser.AveActionListsParser;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEMotionComposerParser extends LEParser<LEMotionComposerDescription>
{
    /**
     * Values of _currentAction; characters collects text only in the url and span states.
     */
    private static final String ACTION_DEFAULT = "defaultAction";

    private static final String ACTION_PARSE_URL = "urlAction";

    private static final String ACTION_PARSE_RICHTEXT = "richTextAction";

    private static final String ACTION_PARSE_RICHTEXT_SPAN = "richTextActionInSpan";

    /**
     * Non-null while compositionActions or willAppearActions is open; startElement then forwards
     * everything to it.
     */
    private AveActionListsParser _actionListsParser;

    private String _currentAction = "";

    /**
     * Shared buffer for url text and rich-text HTML; cleared when a url or richText element
     * starts.
     */
    private StringBuilder _stringBuilder;

    /**
     * Set by alternateImage so that a following image element starts the nested image parser.
     */
    private boolean _parsingAlternateImage = false;

    /**
     * Nested parser for the alternate image; while it is non-null it takes every start tag.
     */
    private LEImageParser _imageParser = null;

    public LEMotionComposerParser(AVEDocument aveDocument)
    {
        super(aveDocument);
        _stringBuilder = new StringBuilder();
    }

    /**
     * Counts directory depth over the path parts, splitting on either slash; a .. that would go
     * above the starting folder returns false, and empty and . parts are skipped. Example:
     * a/../../b goes 1, 0, -1 and fails, while a/./b/../c goes 1, 1, 2, 1, 2 and passes.
     */
    private static boolean isWithinDocumentFolder(String relativePath)
    {
        int depth = 0;
        for (String part : relativePath.split("[/\\\\]"))
        {
            if (part.equals(".."))
            {
                if (--depth < 0)
                    return false;
            }
            else if (!part.isEmpty() && !part.equals("."))
            {
                depth++;
            }
        }
        return true;
    }

    private void addFileNameToFileSource(FileSource fileSource)
    {
        // Returns early when the file name is already present, so a second call does not append it
        // again.
        if (fileSource.getAbsoluteFilePath().endsWith("motionComposerElement.html"))
            return;

        String absolutePath = fileSource.getAbsoluteFilePath();
        String relativePath = fileSource.getRelativePath();
        // A separator is added only if missing. Example: relative path media/comp becomes
        // media/comp/motionComposerElement.html.
        if (!absolutePath.endsWith("/"))
            absolutePath += "/";
        if (!relativePath.endsWith("/"))
            relativePath += "/";
        absolutePath += "motionComposerElement.html";
        relativePath += "motionComposerElement.html";
        fileSource.setRelativePath(relativePath);
        fileSource.setAbsoluteFilePath(absolutePath);
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        // Text inside a span goes into the HTML as it is; text in the richText state outside a
        // span is not appended.
        if (_currentAction.contentEquals(ACTION_PARSE_URL) || _currentAction.contentEquals(ACTION_PARSE_RICHTEXT_SPAN))
        {
            _stringBuilder.append(ch, start, length);
        }

        if (_actionListsParser != null)
        {
            try
            {
                // The nested parser's exception is caught and printed because this override
                // declares no SAXException.
                _actionListsParser.characters(ch, start, length);
            }
            catch (SAXException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String name) throws SAXException
    {
        super.endElement(namespaceURI, localName, name);

        if (localName.contentEquals("url"))
        {
            // A url end tag seen outside the url state, for example after a Flux source skipped
            // it, leaves the file source untouched.
            if (!_currentAction.contentEquals(ACTION_PARSE_URL))
                return;
            _currentAction = ACTION_DEFAULT;

            FileSource fileSource = _layoutElementDescription.getFileSource();
            String relativePath = _stringBuilder.toString();
            String absolutePath = _stringBuilder.toString();

            // Online content uses the collected text as both paths; offline content is resolved
            // against the document folder.
            if (_layoutElementDescription.isContentOnline())
            {
                fileSource.setType(Constants.FileSourceType.URL);
            }
            else
            {
                if (!isWithinDocumentFolder(relativePath))
                {
                    // A path that climbs out of the document folder is dropped, and the file
                    // source keeps its earlier type and paths.
                    return;
                }
                fileSource.setType(Constants.FileSourceType.File);
                // Example: document path /data/doc and text media/a.html give
                // /data/doc/media/a.html where the separator is a forward slash.
                absolutePath = _aveDocument.getDocumentPath() + File.separator + relativePath;
            }

            fileSource.setRelativePath(relativePath);
            fileSource.setAbsoluteFilePath(absolutePath);
        }
        else if (localName.contentEquals("span") && _currentAction.contentEquals(ACTION_PARSE_RICHTEXT_SPAN))
        {
            // Closing a span returns to the richText state, so a following span or br is
            // recognised.
            _currentAction = ACTION_PARSE_RICHTEXT;

            _stringBuilder.append("</span>");
        }
        else if (localName.contentEquals("richText"))
        {
            _layoutElementDescription.setHtmlContent(_stringBuilder.toString());
        }
        else if (_imageParser != null)
        {
            _imageParser.endElement(namespaceURI, localName, name);
            // When the image parser finishes, its description becomes the alternate image and the
            // parser is dropped, so later start tags are matched here again.
            if (_imageParser.isDone())
            {
                _layoutElementDescription.setAlternateImageDescription(_imageParser.getLayoutElementDescription());
                _imageParser = null;
            }
        }
        else if (localName.contentEquals("compositionActions") && _actionListsParser != null)
        {
            // Forwarded first so the nested parser sees its own closing tag before done is
            // checked.
            _actionListsParser.endElement(namespaceURI, localName, name);

            if (_actionListsParser.isDone())
            {
                _layoutElementDescription.setCompositionActionLists(_actionListsParser.getLists());
                _actionListsParser = null;
            }
        }
        else if (localName.contentEquals("willAppearActions") && _actionListsParser != null)
        {
            _actionListsParser.endElement(namespaceURI, localName, name);

            if (_actionListsParser.isDone())
            {
                _layoutElementDescription.setWillAppearActionLists(_actionListsParser.getLists());
                _actionListsParser = null;
            }
        }
        else if (_actionListsParser != null)
        {
            _actionListsParser.endElement(namespaceURI, localName, name);
        }
        else if (localName.contentEquals("motionComposer"))
        {
            // An alpha below 5 out of 255 marks the background transparent even if
            // backgroundTransparent was false. Example: 0x03FFFFFF has alpha 3 and is marked
            // transparent.
            int backgroundColor = _layoutElementDescription.getBackgroundColor();
            int transparency = Color.alpha(backgroundColor);
            if (transparency < 5)
                _layoutElementDescription.setBackgroundTransparent(true);
        }
    }

    @Override
    public LEMotionComposerDescription getLayoutElementDescription()
    {
        // Created lazily and given a document-wide unique id; the handlers use the field directly,
        // so it must exist before parsing starts.
        if (_layoutElementDescription == null)
        {
            _layoutElementDescription = new LEMotionComposerDescription();
            LEMotionComposerDescription motionComposerDescription = _layoutElementDescription;
            motionComposerDescription.setUniqueID(_aveDocument.createUniqueId());
        }
        return _layoutElementDescription;
    }

    @Override
    public boolean isParsingChildLayoutElement()
    {
        return false;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException
    {
        super.startElement(uri, localName, name, atts);

        // While active, the alternate image parser takes precedence over every other branch.
        if (_imageParser != null)
        {
            _imageParser.startElement(uri, localName, name, atts);
        }
        else if (localName.contentEquals("motionComposer"))
        {
            // A relative frame and an absolute frame are both read from the same element.
            float relativeX = Constants.parseFloat(atts.getValue("relativeX"));
            float relativeY = Constants.parseFloat(atts.getValue("relativeY"));
            float relativeWidth = Constants.parseFloat(atts.getValue("relativeWidth"));
            float relativeHeight = Constants.parseFloat(atts.getValue("relativeHeight"));
            Constants.Rect rectRelative = new Constants.Rect(relativeX, relativeY, relativeWidth, relativeHeight);
            _layoutElementDescription.setSrcRectRelative(rectRelative);

            float x = Constants.parseFloat(atts.getValue("x"));
            float y = Constants.parseFloat(atts.getValue("y"));
            float width = Constants.parseFloat(atts.getValue("width"));
            float height = Constants.parseFloat(atts.getValue("height"));
            Constants.Rect rect = new Constants.Rect(x, y, width, height);
            _layoutElementDescription.setSrcRect(rect);

            _layoutElementDescription.setContentOnline(Constants.parseBoolean(atts.getValue("online")));
            _layoutElementDescription.setCanScroll(Constants.parseBoolean(atts.getValue("canScroll"), false));
            _layoutElementDescription.setCanScale(Constants.parseBoolean(atts.getValue("canScale"), false));
            _layoutElementDescription.setBackgroundTransparent(Constants.parseBoolean(atts.getValue("backgroundTransparent")));
            // interaction is applied only when present, so otherwise the description keeps its
            // default.
            if (atts.getValue("interaction") != null)
            {
                _layoutElementDescription.setUserInteractionEnable(Constants.parseBoolean(atts.getValue("interaction")));
            }
        }
        else if (_actionListsParser == null)
        {
            if (localName.contentEquals("fileSource"))
            {
                // Only the first fileSource is kept; the inherited parserFileSource reads its
                // attributes, and the component file name is then appended to both paths.
                if (_layoutElementDescription.getFileSource() == null)
                {
                    FileSource fileSource = parserFileSource(atts);
                    addFileNameToFileSource(fileSource);
                    _layoutElementDescription.setFileSource(fileSource);
                }
            }
            else if (localName.contentEquals("url"))
            {
                FileSource fileSource = _layoutElementDescription.getFileSource();
                if (fileSource == null)
                {
                    fileSource = new FileSource();
                }
                // A Flux source does not enter the url state, so the url text is ignored.
                if (fileSource.getType() == Constants.FileSourceType.Flux)
                {
                    return;
                }
                // The file source, new or existing, is stored before its text arrives; endElement
                // then fills in its type and paths.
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
                // Rebuilds the opening tag from each attribute, written as a quoted name-value
                // pair with a space on each side, followed by a space and the closing bracket.
                _stringBuilder.append("<span");
                for (int i = 0; i < atts.getLength(); i++)
                {
                    _stringBuilder.append(" " + atts.getLocalName(i) + "=\"" + atts.getValue(i) + "\" ");
                }
                _stringBuilder.append(" >");
                _currentAction = ACTION_PARSE_RICHTEXT_SPAN;
            }
            else if (localName.contentEquals("br") && _currentAction.contentEquals(ACTION_PARSE_RICHTEXT))
            {
                // A br becomes a self-closing line break in the HTML, but only in the richText
                // state.
                _stringBuilder.append("<br/>");
            }
            else if (localName.contentEquals("alternateImage"))
            {
                _parsingAlternateImage = true;
            }
            else if (localName.contentEquals("image") && _parsingAlternateImage)
            {
                // Only one image parser is created at a time, and the opening image tag is
                // forwarded so the nested parser also sees its root element.
                if (_imageParser == null)
                {
                    _imageParser = new LEImageParser(_aveDocument);
                    _imageParser.setParentParser(_parentParser);
                    _imageParser.startElement(uri, localName, name, atts);
                }
            }
            else if (localName.contentEquals("compositionActions") && _actionListsParser == null)
            {
                // Both list kinds use the same nested parser type; the closing tag name chooses
                // which setter receives the result.
                _actionListsParser = new AveActionListsParser(_aveDocument, this);
            }
            else if (localName.contentEquals("willAppearActions") && _actionListsParser == null)
            {
                _actionListsParser = new AveActionListsParser(_aveDocument, this);
            }
            else
            {
                // Unrecognised elements outside an action list are ignored.
                return;
            }

            if (_actionListsParser != null)
            {
                _actionListsParser.startElement(uri, localName, name, atts);
            }
        }
        else
        {
            _actionListsParser.startElement(uri, localName, name, atts);
        }
    }
}
