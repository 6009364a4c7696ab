/*
 * Builds an image layout element description from SAX callbacks for image or tile elements and
 * their children, reading attributes in startElement and gathered text in endElement. The
 * superclass sees every event first; whenever it then has an _actionParser set, the three
 * overridden callbacks return without doing anything else. Boolean flags track which enclosing
 * element is open: while kenBurns or audioFiles is open, the normal element branches are skipped,
 * and data gates title, author, description and date. Text from characters goes into one shared
 * builder that each caption-like start tag clears and the matching end tag reads.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEImageParser extends LEParser<LEImageDescription>
{
    /**
     * Tag for the cell background color parse failure log; the Ken Burns curve messages use their
     * own literal tag.
     */
    private static final String LOG_TAG = "LEImageParser";

    /**
     * True between the kenBurns start and end tags; while set, startElement only looks at
     * startFrame and endFrame and skips every other branch.
     */
    private boolean _parsingKenBurnsEffet;
    /**
     * True between the audioFiles tags; while set, startElement ignores every child element.
     */
    private boolean _parsingAudioFiles;

    /**
     * True inside a data element; title, author, description and date are treated as metadata only
     * while it is set, in both the start and end handlers.
     */
    private boolean _isDataParsing;

    /**
     * Shared text buffer for every caption-like element. characters appends all text to it, so it
     * also holds whitespace and text from unrelated elements until the next caption-like start tag
     * clears it with setLength(0).
     */
    private StringBuilder _captionBuilder;
    /**
     * These two flags take their values from simpleCaption's attributes in startElement and are
     * applied to the description only when simpleCaption ends.
     */
    private boolean _captionForFullScreen;
    private boolean _captionForPictureInLayout;
    /**
     * Set by each caption-like start branch and cleared by its end branch; the end handlers
     * require it, so only tags opened through those branches store buffer text.
     */
    private boolean _isCaptionParsing;

    /**
     * Starts with an empty buffer and cleared flags; _parsingKenBurnsEffet is not assigned here
     * and relies on the Java default of false.
     */
    public LEImageParser(AVEDocument aveDocument)
    {
        super(aveDocument);
        _captionBuilder = new StringBuilder();
        _captionForFullScreen = false;
        _captionForPictureInLayout = false;
        _isCaptionParsing = false;

        _parsingAudioFiles = false;
        _isDataParsing = false;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // The superclass handles the text first; a non-null _actionParser afterwards means the
        // text is left to it and not buffered here.
        super.characters(ch, start, length);
        if (_actionParser != null)
            return;

        // Appends without checking _isCaptionParsing; SAX may deliver one element's text in
        // several calls, and appending joins them.
        _captionBuilder.append(ch, start, length);
    }

    @SuppressLint("SimpleDateFormat")
	@Override
    public void endElement(String uri, String localName, String name) throws SAXException
    {
        // Same delegation as in characters: the superclass sees the end tag first, and a set
        // _actionParser stops further handling.
        super.endElement(uri, localName, name);
        if (_actionParser != null)
            return;

        // Closing kenBurns or audioFiles lets the normal element branches in startElement run
        // again.
        if (localName.contentEquals("kenBurns"))
        {
            _parsingKenBurnsEffet = false;
        }		
        else if (localName.contentEquals("audioFiles"))
        {
            _parsingAudioFiles = false;
        }		
        else if (localName.equals("simpleCaption") && _isCaptionParsing == true)
        {
            // Both shown flags are stored even when false; the text becomes the layout caption
            // and, only when the full screen flag was true, also the full screen caption.
            _isCaptionParsing = false;

            _layoutElementDescription.setShowedCaption(_captionForPictureInLayout);
            _layoutElementDescription.setShowedCaptionFullScreen(_captionForFullScreen);

            _layoutElementDescription.setCaption(_captionBuilder.toString());
            if(_captionForFullScreen)
                _layoutElementDescription.setFullScreenCaption(_captionBuilder.toString());
        }
        else if (localName.equals("title") &&_isCaptionParsing == true && _isDataParsing == true)
        {
            // These metadata children only store text when they close inside data, matching the
            // guard used when they opened.
            _isCaptionParsing = false;
            _layoutElementDescription.setDataTitle(_captionBuilder.toString());
        }
        else if (localName.equals("author") &&_isCaptionParsing == true && _isDataParsing == true)
        {
            _isCaptionParsing = false;
            _layoutElementDescription.setDataAuthor(_captionBuilder.toString());
        }
        else if (localName.equals("description") &&_isCaptionParsing == true && _isDataParsing == true)
        {
            _isCaptionParsing = false;
            _layoutElementDescription.setDataDescription(_captionBuilder.toString());
        }
        else if (localName.equals("htmlCaption") &&_isCaptionParsing == true)
        {
            _isCaptionParsing = false;
            // htmlCaption is accepted at any depth, not only inside data.
            _layoutElementDescription.setHtmlCaption(_captionBuilder.toString());
        }
        else if (localName.equals("date") &&_isCaptionParsing == true && _isDataParsing == true)
        {		
            // A new SimpleDateFormat with slash-separated year, month and day is built per call;
            // on a ParseException only the stack trace is printed and the data date is not set,
            // while _isCaptionParsing is cleared afterwards in both cases.
            try 
            {
                SimpleDateFormat theDateFormat = new SimpleDateFormat("yyyy/MM/dd");
                _layoutElementDescription.setDataDate(theDateFormat.parse(_captionBuilder.toString()));
            } 
            catch (ParseException e) 
            {
                e.printStackTrace();
            }
            _isCaptionParsing = false;
        }		
        else if (localName.equals("data") && _isDataParsing == true)
        {
            // Closing data ends metadata mode; a title or other such child seen afterwards is
            // ignored by both handlers.
            _isDataParsing = false;
        }

    }

    @Override
    public LEImageDescription getLayoutElementDescription()
    {
        // Created lazily on first request with an id from the document, so later calls return the
        // same instance. startElement uses the field, not this getter, so the description has to
        // exist before startElement runs.
        if (_layoutElementDescription == null)
        {
            _layoutElementDescription = new LEImageDescription();
            _layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
        }
        return _layoutElementDescription;
    }

    @Override
    public boolean isParsingChildLayoutElement()
    {
        // Returns a constant false, so callers never see this parser as handling a child layout
        // element.
        return false;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes)
            throws SAXException
    {
        super.startElement(uri, localName, name, attributes);
        if (_actionParser != null)
            return;		

        // Inside kenBurns only frame elements are read, and the else-if chain keeps every other
        // child from reaching the image, caption or data branches.
        if (_parsingKenBurnsEffet == true)
        {
            if (localName.contentEquals("startFrame"))
            {
                // One of three attribute sets is used, checked in the order x, relativeX,
                // contentX; the first present wins. Absolute values become edges: x=10, y=20,
                // width=100, height=50 gives left 10, top 20, right 110, bottom 70.
                if (attributes.getValue("x") != null)
                {
                    RectF tmpFrame = new RectF();
                    tmpFrame.left = Constants.parseFloat(attributes.getValue("x"));
                    tmpFrame.top = Constants.parseFloat(attributes.getValue("y"));
                    tmpFrame.right = tmpFrame.left + Constants.parseFloat(attributes.getValue("width"));
                    tmpFrame.bottom = tmpFrame.top + Constants.parseFloat(attributes.getValue("height"));
                    _layoutElementDescription.getKenBurnsDescription().setKenBurnsStartFrame(tmpFrame);
                }
                else if (attributes.getValue("relativeX") != null)
                {
                    // Relative offsets are negated before the size is added: relativeX=0.25,
                    // relativeY=0.1, relativeWidth=2, relativeHeight=1.5 gives left -0.25, top
                    // -0.1, right 1.75, bottom 1.4, stored in the separate relative start frame.
                    RectF tmpFrame = new RectF();
                    tmpFrame.left = -1 * Constants.parseFloat(attributes.getValue("relativeX"));
                    tmpFrame.top = -1 * Constants.parseFloat(attributes.getValue("relativeY"));
                    tmpFrame.right = tmpFrame.left + Constants.parseFloat(attributes.getValue("relativeWidth"));
                    tmpFrame.bottom = tmpFrame.top + Constants.parseFloat(attributes.getValue("relativeHeight"));
                    _layoutElementDescription.getKenBurnsDescription().setKenBurnsRelStartFrame(tmpFrame);
                }
                else if (attributes.getValue("contentX") != null)
                {
                    // Content values are negated like the relative ones but go to the same start
                    // frame setter as the absolute case.
                    RectF tmpFrame = new RectF();
                    tmpFrame.left = -1 * Constants.parseFloat(attributes.getValue("contentX"));
                    tmpFrame.top = -1 * Constants.parseFloat(attributes.getValue("contentY"));
                    tmpFrame.right = tmpFrame.left + Constants.parseFloat(attributes.getValue("contentWidth"));
                    tmpFrame.bottom = tmpFrame.top + Constants.parseFloat(attributes.getValue("contentHeight"));
                    _layoutElementDescription.getKenBurnsDescription().setKenBurnsStartFrame(tmpFrame);
                }
            }
            else if (localName.contentEquals("endFrame"))
            {
                // Same three cases as startFrame, in the same order, writing to the end frame
                // setters.
                if (attributes.getValue("x") != null)
                {
                    RectF tmpFrame = new RectF();
                    tmpFrame.left = Constants.parseFloat(attributes.getValue("x"));
                    tmpFrame.top = Constants.parseFloat(attributes.getValue("y"));
                    tmpFrame.right = tmpFrame.left + Constants.parseFloat(attributes.getValue("width"));
                    tmpFrame.bottom = tmpFrame.top + Constants.parseFloat(attributes.getValue("height"));
                    _layoutElementDescription.getKenBurnsDescription().setKenBurnsEndFrame(tmpFrame);
                }
                else if (attributes.getValue("relativeX") != null)
                {
                    RectF tmpFrame = new RectF();
                    tmpFrame.left = -1 * Constants.parseFloat(attributes.getValue("relativeX"));
                    tmpFrame.top = -1 * Constants.parseFloat(attributes.getValue("relativeY"));
                    tmpFrame.right = tmpFrame.left + Constants.parseFloat(attributes.getValue("relativeWidth"));
                    tmpFrame.bottom = tmpFrame.top + Constants.parseFloat(attributes.getValue("relativeHeight"));
                    _layoutElementDescription.getKenBurnsDescription().setKenBurnsRelEndFrame(tmpFrame);
                }
                else if (attributes.getValue("contentX") != null)
                {
                    RectF tmpFrame = new RectF();
                    tmpFrame.left = -1 * Constants.parseFloat(attributes.getValue("contentX"));
                    tmpFrame.top = -1 * Constants.parseFloat(attributes.getValue("contentY"));
                    tmpFrame.right = tmpFrame.left + Constants.parseFloat(attributes.getValue("contentWidth"));
                    tmpFrame.bottom = tmpFrame.top + Constants.parseFloat(attributes.getValue("contentHeight"));
                    _layoutElementDescription.getKenBurnsDescription().setKenBurnsEndFrame(tmpFrame);
                }
            }
        }
        else if (_parsingAudioFiles == true)
        {
            // Parse sur file, mais on ne va pas prendre en charge.
        }				
        else if (localName.contentEquals("image") || localName.contentEquals("tile"))
        {
            // image and tile share these attributes; each is applied only when present, so a
            // missing attribute leaves the description's current value.
            if (attributes.getValue("isButton") != null)
                _layoutElementDescription.setIsButton(Constants.parseBoolean(attributes.getValue("isButton")));

            if (attributes.getValue("fullScreen") != null)
                _layoutElementDescription.setFullScreen(Constants.parseBoolean(attributes.getValue("fullScreen")));			

            if(attributes.getValue("transparentInLayout") != null)
                _layoutElementDescription.setTransparentInLayout(Constants.parseBoolean(attributes.getValue("transparentInLayout")));

            // The setter receives the document path together with the name; a prefix attribute
            // further down replaces this file name.
            if (attributes.getValue("fileName") != null)
                _layoutElementDescription.setFileName(_aveDocument.getDocumentPath(), attributes.getValue("fileName"));

            if (attributes.getValue("_displayName") != null)
                _layoutElementDescription.setDisplayName(attributes.getValue("_displayName"));

            if(attributes.getValue("galleryScale") != null)
            	_layoutElementDescription.setGalleryScale(Constants.parseInt(attributes.getValue("galleryScale")));
            
            // The attribute is reordered from RGBA to ARGB before Color.parseColor; any exception
            // is logged and the color stays unset. Without the attribute, image elements, but not
            // tile, get a dark grey default with alpha 150 of 255.
            String sCellBackgroudColor = attributes.getValue("cellBackgroundColor");
            if (sCellBackgroudColor != null)
            {
                try 
                {
                    _layoutElementDescription.setCellBackgroundColor(Color.parseColor(Constants.RGBAtoARGB(sCellBackgroudColor)));
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Problem color conversion : " + sCellBackgroudColor);
                    e.printStackTrace();
                }
            }
            else if (localName.contentEquals("image"))
            {
                // couleur de fond par defaut des images
                _layoutElementDescription.setCellBackgroundColor(Color.argb(150, 50, 50, 50));
            }

            // panZoom is overwritten only when present, so the check below otherwise uses whatever
            // value the description already holds.
            if(attributes.getValue("panZoom") != null)
            {
                boolean isPanZoom = Constants.parseBoolean(attributes.getValue("panZoom"));
                _layoutElementDescription.setPanZoom(isPanZoom);
            }

            // Generation de tuiles si panZoom pour le layoutElement
            if(_layoutElementDescription.isPanZoom())
            {
                // Tile geometry and formats are read only for pan-zoom elements; realImageFormat
                // also serves as the tile extension fallback below.
                if (attributes.getValue("maxWidth") != null)
                    _layoutElementDescription.setPZMaxWidth(Constants.parseInt(attributes.getValue("maxWidth")));

                if(attributes.getValue("tileWidth") != null)
                    _layoutElementDescription.setPZTileWidth(Constants.parseInt(attributes.getValue("tileWidth")));

                if(attributes.getValue("imageFormat") != null)
                    _layoutElementDescription.setPZImageFormat(attributes.getValue("imageFormat"));

                if(attributes.getValue("realImageFormat") != null)
                    _layoutElementDescription.setPZReelImageFormat(attributes.getValue("realImageFormat"));

                if(attributes.getValue("realWidth") != null)
                    _layoutElementDescription.setPZRealWidth(Constants.parseInt(attributes.getValue("realWidth")));

                if(attributes.getValue("realHeight") != null)
                    _layoutElementDescription.setPZRealHeight(Constants.parseInt(attributes.getValue("realHeight")));
            }

            // The file name becomes prefix.extension, so prefix img_0 with extension jpg gives
            // img_0.jpg, overriding the fileName set above. Without an extension, the stored
            // pan-zoom real image format is used, so it only helps if realImageFormat was read
            // earlier.
            if (attributes.getValue("prefix") != null) // indique que cela est une tuile.
            {
                String sExtension = attributes.getValue("extension");
                if(sExtension == null)
                    sExtension = _layoutElementDescription.getPZReelImageFormat();

                _layoutElementDescription.setTilesExtension(sExtension);
                _layoutElementDescription.setFileName(_aveDocument.getDocumentPath(), attributes.getValue("prefix") + "." + sExtension);
            }
        }
        else if (localName.contentEquals("audioFiles"))
        {
            // Entering audioFiles makes startElement skip all child elements until its end tag.
            _parsingAudioFiles = true;
        }
        else if (localName.contentEquals("kenBurns"))
        {
            // Each kenBurns replaces any previous Ken Burns description with a fresh one, which
            // the frame branch at the top of this method then fills.
            _parsingKenBurnsEffet = true;
            _layoutElementDescription.setKenBurnsDescription(_layoutElementDescription.new KenBurnsDescription());
            _layoutElementDescription.getKenBurnsDescription().setKenBurnsDelay(Constants.parseFloat(attributes.getValue("delay")));
            _layoutElementDescription.getKenBurnsDescription().setKenBurnsDuration(Constants.parseFloat(attributes.getValue("duration")));
            // A curve value the setter rejects with IllegalArgumentException is only logged, so
            // mode and amplitude are still read.
            try
            {
                _layoutElementDescription.getKenBurnsDescription().setKenBurnsCurve(attributes.getValue("curve"));
            }
            catch (IllegalArgumentException e)
            {
                Log.i("ImageLEParse", "KenBurns setCurve() param was : " + attributes.getValue("curve"));
                Log.w("ImageLEParse", "KenBurns setCurve() : " + e.toString());
            }
            _layoutElementDescription.getKenBurnsDescription().setKenBurnsMode(attributes.getValue("kenBurnsMode"));
            _layoutElementDescription.getKenBurnsDescription().setKenBurnsAmplitude(Constants.parseFloat(attributes.getValue("amplitude")));
        }
        else if (localName.contentEquals("fileSource") && isDirectChildNodeParsing() == true)
        {
            // on ne prend que les fileSource enfants directs
            _layoutElementDescription.setFileSource(parserFileSource(attributes));
        }
        else if (localName.contentEquals("thumbSource"))
        {
            // Unlike fileSource, which is taken only as a direct child via
            // isDirectChildNodeParsing, thumbSource is accepted at any depth.
            _layoutElementDescription.setThumbSource(parserFileSource(attributes));
        }
        else if (localName.contentEquals("content"))
        {
            // Builds the relative transform rect with negated offsets: relativeX=0.2,
            // relativeY=0.3, relativeWidth=1.5, relativeHeight=1.5 gives x -0.2, y -0.3, width and
            // height 1.5. A zero or negative width or height falls back to the unit rect (0, 0, 1,
            // 1).
            String sICRectWidth = attributes.getValue("relativeWidth");
            String sICRectHeight = attributes.getValue("relativeHeight");

            float x = -1 * Constants.parseFloat(attributes.getValue("relativeX"));
            float y = -1 * Constants.parseFloat(attributes.getValue("relativeY"));
            float width = Constants.parseFloat(sICRectWidth);
            float height = Constants.parseFloat(sICRectHeight);

            if((width <= 0f) || (height <= 0f))
            {
                _layoutElementDescription.setRelativeTransformRect(new Constants.Rect(0,	0, 1, 1));
            }
            else
            {				
                _layoutElementDescription.setRelativeTransformRect(new Constants.Rect(x,	y, width, height));
            }
        }
        else if (localName.contentEquals("simpleCaption"))
        {
            // The two shown flags are read with false and true passed as second arguments to
            // parseBoolean; clearing the buffer keeps only text gathered after this start tag.
            _captionForPictureInLayout = Constants.parseBoolean(attributes.getValue("showCaption"), false);
            _captionForFullScreen = Constants.parseBoolean(attributes.getValue("showCaptionFullScreen"), true);
            _captionBuilder.setLength(0);
            _isCaptionParsing = true;
        }
        else if (localName.contentEquals("data"))
        {
            // data only sets the flag; the branches below treat its children as caption-like only
            // while it is set, otherwise their start tags are ignored.
            _isDataParsing = true;
        }
        else if (localName.contentEquals("title") && _isDataParsing == true)
        {
            // Each metadata child clears the shared buffer and marks text capture; its end branch
            // stores the text and clears the mark.
            _captionBuilder.setLength(0);
            _isCaptionParsing = true;
        }
        else if (localName.contentEquals("author")&& _isDataParsing == true)
        {
            _captionBuilder.setLength(0);
            _isCaptionParsing = true;
        }
        else if (localName.contentEquals("description")&& _isDataParsing == true)
        {
            _captionBuilder.setLength(0);
            _isCaptionParsing = true;
        }
        else if (localName.contentEquals("date")&& _isDataParsing == true) 
        {
            _captionBuilder.setLength(0);
            _isCaptionParsing = true;
        }
        else if (localName.contentEquals("htmlCaption"))
        {
            // Same capture as the metadata children, but htmlCaption needs no data parent.
            _captionBuilder.setLength(0);
            _isCaptionParsing = true;
        }
    }
}
