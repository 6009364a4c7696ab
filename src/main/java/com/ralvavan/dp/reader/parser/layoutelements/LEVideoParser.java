/*
 * Builds one LEVideoDescription from the SAX events of a video element and its children.
 * Attributes of the video element fill the playback settings at start, and text gathered between
 * events fills the caption and the activity description. The image inside an alternateImage child
 * is handed to a nested LEImageParser, which receives every later event until it reports done. At
 * the end of the video element the description is dropped when no file source was found.
 * getLayoutElementDescription creates the description lazily, so a later call would then supply a
 * fresh empty one.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEVideoParser extends LEParser<LEVideoDescription>
{

    /**
     * Collects character data outside an activity description; it is cleared when a simpleCaption
     * opens and again after the caption is stored, so text from other elements accumulates in
     * between.
     */
    private StringBuilder _captionBuilder = new StringBuilder();
    /**
     * Collects text only while _hasADescription is set; it is replaced by a new builder once the
     * description is stored.
     */
    private StringBuilder _descriptionBuilder = new StringBuilder();
    /**
     * Nested parser for the alternate image; it is non-null only from the image start tag until
     * the end tag on which it reports done.
     */
    private LEImageParser _imageParser = null;

    /**
     * Set when activityDescription opens; it routes characters to _descriptionBuilder and makes
     * the next end tag that matches no other branch store the description.
     */
    private boolean _hasADescription = false;

    /**
     * True from an alternateImage start tag to its end; it decides which image element starts the
     * nested parser and which fileSource is ignored.
     */
    private boolean _parsingAlternateImage;

    public LEVideoParser(AVEDocument aveDocument)
    {
        super(aveDocument);
        _parsingAlternateImage = false;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
    {
        // The base class sees every start event first, even the ones then forwarded to the nested
        // image parser.
        super.startElement(uri, localName, name, attributes);

        // While an alternate image is being parsed, every start tag belongs to it and nothing else
        // is handled.
        if (_imageParser != null)
        {
            _imageParser.startElement(uri, localName, name, attributes);
            return;
        }

        if (localName.contentEquals("video"))
        {
            // These flags count as true only when the value is exactly "1"; when the attribute is
            // absent the setter is not called and the description keeps its default.
            String attribute = attributes.getValue("autoPlay");
            if (attribute != null)
            {
                _layoutElementDescription.setAutoPlay(attribute.equals("1"));
            }

            attribute = attributes.getValue("closeAtEnd");
            if (attribute != null)
            {
                _layoutElementDescription.setCloseAtEnd(attribute.equals("1"));
            }

            attribute = attributes.getValue("fullScreenOnly");
            if (attribute != null)
            {
                _layoutElementDescription.setFullScreenOnly(attribute.equals("1"));
            }

            // The path is resolved against the document folder, e.g. "img/a.png" becomes
            // documentPath + separator + "img/a.png".
            if (attributes.getValue("alternateImage") != null)
            {
                FileSource alternateImageFileSource = new FileSource();
                alternateImageFileSource.setType(Constants.FileSourceType.File);
                alternateImageFileSource.setRelativePath(attributes.getValue("alternateImage"));
                alternateImageFileSource.setAbsoluteFilePath(_aveDocument.getDocumentPath() + File.separator +
                        attributes.getValue("alternateImage"));
                _layoutElementDescription.setAlternateImageFileSource(alternateImageFileSource);
            }

            if (attributes.getValue("fullscreen") != null)
            {
                _layoutElementDescription.setCanGoFullScreen(attributes.getValue("fullscreen").equals("1"));
            }

            // Called even when the attribute is absent, passing null; a non-empty simpleCaption
            // child replaces this value later.
            _layoutElementDescription.setCaption(attributes.getValue("caption"));

            if (attributes.getValue("autoPlayDelay") != null)
            {
                // Seconds in the file become milliseconds in the model, so "1.5" gives 1500; a
                // non-numeric value throws NumberFormatException out of the handler.
                float autoPlayDelay = Float.parseFloat(attributes.getValue("autoPlayDelay"));
                _layoutElementDescription.setAutoPlayDelay((long)(autoPlayDelay * 1000));
            }

            boolean hiddenControlBar = false;
            if (attributes.getValue("hiddenControlBar") != null)
            {
                hiddenControlBar = Constants.parseBoolean(attributes.getValue("hiddenControlBar"));
            }
            _layoutElementDescription.setHiddenControlBar(hiddenControlBar);

            // Only "1" turns looping on; any other value leaves the default untouched.
            if (attributes.getValue("loop") != null)
            {
                if (attributes.getValue("loop").equals("1"))
                {
                    _layoutElementDescription.setLoop(true);
                }
            }

            if (attributes.getValue("channel") != null)
            {
                _layoutElementDescription.setChannel(Integer.parseInt(attributes.getValue("channel")));
            }

            // A missing duration is stored as 0.
            long duration = 0;
            String durationString = attributes.getValue("duration");
            if (durationString != null)
            {
                duration = Long.parseLong(durationString);
            }
            _layoutElementDescription.setDuration(duration);
        }
        else if (localName.contentEquals("fileSource") && isDirectChildNodeParsing() && !_parsingAlternateImage)
        {
            if (_actionParser == null)
            {
                _layoutElementDescription.setFileSource(parserFileSource(attributes));
            }
        }
        else if (localName.contentEquals("simpleCaption"))
        {
            _captionBuilder.setLength(0);
        }
        else if (localName.contentEquals("alternateImage"))
        {
            _parsingAlternateImage = true;
        }
        else if (localName.contentEquals("image") && (_parsingAlternateImage))
        {
            // Only the first image inside alternateImage starts a nested parser, and its own start
            // tag is replayed so the nested parser sees its root element.
            if (_imageParser == null)
            {
                _imageParser = new LEImageParser(_aveDocument);
                _imageParser.setParentParser(this);
                _imageParser.startElement(uri, localName, name, attributes);
            }
        }
        else if (localName.contentEquals("tincanAccess"))
        {
            _layoutElementDescription.setActivityId(attributes.getValue("activityId"));
            _layoutElementDescription.setActivityName(attributes.getValue("activityName"));
            _layoutElementDescription.setTincanActivated(Constants.parseBoolean(attributes.getValue("activated")));
        }
        else if (localName.contentEquals("activityDescription"))
        {
            _hasADescription = true;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        super.characters(ch, start, length);
        // Text that arrives while the inherited _actionParser is set is not collected here.
        if (_actionParser != null)
        {
            return;
        }
        if (_hasADescription)
        {
            _descriptionBuilder.append(ch, start, length);
        }
        else
        {
            _captionBuilder.append(ch, start, length);
        }

    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException
    {
        // An empty simpleCaption keeps the caption attribute's value, and its end tag then falls
        // through to the checks below.
        if (localName.equals("simpleCaption") && _captionBuilder.length() > 0)
        {
            _layoutElementDescription.setCaption(_captionBuilder.toString());
            _captionBuilder.setLength(0);
        }
        else if (_imageParser != null)
        {
            _imageParser.endElement(uri, localName, name);
            // The description is taken only once the nested parser reports done; until then its
            // end tags keep going to it.
            if (_imageParser.isDone())
            {
                _layoutElementDescription.setAlternateImageDescription(_imageParser.getLayoutElementDescription());
                _imageParser = null;
            }
        }
        else if (localName.equals("video"))
        {
            // A video without a file source is dropped by nulling the field, so a later
            // getLayoutElementDescription call returns a new empty description with a new unique
            // id.
            if (_layoutElementDescription.getFileSource() == null)
            {
                Log.w("DEBUG", "LEVideo parsing critical error: no fileSource!");
                _layoutElementDescription = null;
            }
        }
        else if (_hasADescription)
        {
            // Reached on the first end tag that matches none of the branches above while the flag
            // is set.
            _layoutElementDescription.setActivityDescription(_descriptionBuilder.toString());
            _descriptionBuilder = new StringBuilder();
            _hasADescription = false;
        }

        // The flag is kept while the nested parser is still open, so an alternateImage end tag met
        // inside the image does not end the state.
        if (localName.equals("alternateImage") && _imageParser == null)
        {
            _parsingAlternateImage = false;
        }

        // Unlike in startElement, the base class sees the end event last, after this parser's own
        // state is updated.
        super.endElement(uri, localName, name);
    }

    @Override
    public LEVideoDescription getLayoutElementDescription()
    {
        // Created on first use with a unique id taken from the document, so the handlers above
        // always have a description to fill.
        if (_layoutElementDescription == null)
        {
            _layoutElementDescription = new LEVideoDescription();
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
