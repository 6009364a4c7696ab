/*
 * Turns a pdfAudio element into an LEKaraokeDescription whose single page holds a PDF region and a
 * highlight layer for audio. The pdfAudio start applies fixed karaoke and highlight settings and
 * creates both child descriptions, so it must come before every other handled tag. Later tags fill
 * them in: fileSource is the PDF outside audioFiles and an audio track inside it, content gives
 * the PDF source rect, and each audioZone gathers its rect children into highlights bound to one
 * track. The pdfAudio end adds a whole-region highlight if tracks exist but no zones were given,
 * then builds the page.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Color;
import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.layoutelements.LEHighlightDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEKaraokeDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEPDFAudioParser extends LEParser<LEKaraokeDescription>
{
    /**
     * Children created at the pdfAudio start and placed on the page at its end; _curZones and
     * _curTrack describe the audioZone being read.
     */
    LEPDFDescription _lePDFDescription;
    LEHighlightDescription _leHighlightDescription;
    List<Rect> _curZones;
    LEKaraokeDescription.HighlightDetails _highlightDetails;
    /**
     * Decides whether a fileSource is the PDF or an audio track.
     */
    boolean _inAudioFiles = false;
    int _curTrack = 0;

    /**
     * Builds page "0" and adds the PDF first and the highlight layer second, then adds the page to
     * the karaoke description.
     */
    private void createPageInLayoutElement()
    {
        LESubLayoutPageDescription page = new LESubLayoutPageDescription();
        page.setPageIndex("0");
        page.setLayoutDescriptions(_aveDocument.getLayoutDesc());
        page.setReaderSettings(_aveDocument.getReaderSettings());
        page.setScrollDirection(1);

        // The page takes the PDF source rect's size (the element's, when no source rect was
        // given), at least as tall as the element, but sits at origin 0,0, so its children are
        // placed relative to the page.
        Rect srcRect = new Rect(_lePDFDescription.getSrcRect() != null ? _lePDFDescription.getSrcRect() : getAbsoluteBounds());
        srcRect.origin.x = 0;
        srcRect.origin.y = 0;
        // Example: a source rect 400x300 at (50,80) in an element 400 wide and 500 tall becomes
        // 0,0 400x500, so the page is 400x500.
        srcRect.size.height = Math.max(getAbsoluteBounds().size.height, srcRect.size.height);
        page.setSize(srcRect.size.clone());

        _lePDFDescription.setFrame(srcRect, getParentSize());
        page.add(_lePDFDescription);

        // The highlight layer spans the whole page and uses the page size as its parent size
        // rather than the element's.
        _leHighlightDescription.setFrame(new Rect(0, 0, page.getSize().width, page.getSize().height), page.getSize().clone());
        page.add(_leHighlightDescription);

        _layoutElementDescription.addPage(page);
    }

    public LEPDFAudioParser(AVEDocument aveDocument)
    {
        super(aveDocument);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        super.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);

        if (localName.contentEquals("audioFiles"))
        {
            _inAudioFiles = false;
        }
        else if (localName.contentEquals("audioZone"))
        {
            // Uses the rects gathered since this audioZone opened and the track index read at its
            // start.
            _leHighlightDescription.addHighlights(_curZones, _curTrack);
        }
        else if (localName.contentEquals("pdfAudio"))
        {
            // Fallback: with tracks but no zones, one highlight covers the whole source rect moved
            // to 0,0 and is bound to track 0. With neither, only a debug log is written, and the
            // page is still built.
            if (_leHighlightDescription.getHighlights().size() == 0)
            {
                LEKaraokeDescription karaokeDescription = _layoutElementDescription;
                if (karaokeDescription.getAudioTracks().size() > 0)
                {
                    _curZones = new ArrayList<Rect>();
                    Rect srcRect = new Rect(_lePDFDescription.getSrcRect());
                    srcRect.origin.x = 0;
                    srcRect.origin.y = 0;
                    _curZones.add(srcRect);
                    _leHighlightDescription.addHighlights(_curZones, 0);
                }
                else
                {
                    Log.d("LEPDFAudioParser", "Invalid description, the enrichment has no audio tracks nor audio zones.");
                }
            }

            createPageInLayoutElement();
        }
    }

    @Override
    public LEKaraokeDescription getLayoutElementDescription()
    {
        if (_layoutElementDescription == null)
        {
            _layoutElementDescription = new LEKaraokeDescription();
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
        if (localName.contentEquals("pdfAudio"))
        {
            // Fixed settings: no autoplay, channel -1, version "2.0" and PDF-audio compatibility
            // enabled.
            _layoutElementDescription.setAutoPlay(false);
            _layoutElementDescription.setChannel(-1);
            _layoutElementDescription.setVersion("2.0");
            _layoutElementDescription.enablePDFAudioCompat(true);

            _highlightDetails = _layoutElementDescription.createHighlightDetails();
            _highlightDetails.setUseGradientColors(false);
            // Color.RED is the fallback passed to parseColor. Gradients are off, so the second
            // colour just repeats the main one.
            _highlightDetails.setMainColor(Constants.parseColor(attributes.getValue("highlightColor"), Color.RED));
            _highlightDetails.setSecondColor(_highlightDetails.getMainColor());
            _highlightDetails.setApparitionDuration(250);
            _highlightDetails.setCornerRadius(5);
            _highlightDetails.setFadeDuration(250);
            _highlightDetails.setGradientDirection(0, 0, 1, 1);
            _lePDFDescription = new LEPDFDescription();
            // Both children start with the element's own bounds; createPageInLayoutElement later
            // sets their frames in page coordinates.
            _lePDFDescription.setFrame(getAbsoluteBounds(), getParentSize());
            // Both child ids are the element id plus a distinct suffix, so they differ from each
            // other.
            _lePDFDescription.setId(attributes.getValue("id") + "__pdf__");
            _lePDFDescription.setUniqueID(_aveDocument.createUniqueId());
            _lePDFDescription.setPageIndex(Constants.parseInt(attributes.getValue("pageIndex"), 0));
            _leHighlightDescription = new LEHighlightDescription();
            _leHighlightDescription.setFrame(new Rect(getAbsoluteBounds()), getParentSize());
            _leHighlightDescription.setId(attributes.getValue("id") + "__highlights__");
            _leHighlightDescription.setUniqueID(_aveDocument.createUniqueId());
            _leHighlightDescription.setHighlightDetails(_highlightDetails);
        }
        else if (localName.contentEquals("fileSource") && !_inAudioFiles)
        {
            _lePDFDescription.setFileSource(parserFileSource(attributes));
        }
        else if (localName.contentEquals("content"))
        {
            // Parse relative rectangle
            float relativeX = Constants.parseFloat(attributes.getValue("relativeX"));
            float relativeY = Constants.parseFloat(attributes.getValue("relativeY"));
            float relativeW = Constants.parseFloat(attributes.getValue("relativeWidth"));
            float relativeH = Constants.parseFloat(attributes.getValue("relativeHeight"));
            // Each rect is stored only when its width and height are both positive, so a zero size
            // keeps any earlier value.
            if (relativeW > 0 && relativeH > 0)
            {
                _lePDFDescription.setSrcRectRelative(new Rect(relativeX, relativeY, relativeW, relativeH));
            }

            // Parse absolute rectangle
            float x = Constants.parseFloat(attributes.getValue("x"));
            float y = Constants.parseFloat(attributes.getValue("y"));
            float w = Constants.parseFloat(attributes.getValue("width"));
            float h = Constants.parseFloat(attributes.getValue("height"));
            if (w > 0 && h > 0)
            {
                _lePDFDescription.setSrcRect(new Rect(x, y, w, h));
            }
        }
        else if (localName.contentEquals("audioFiles"))
        {
            _inAudioFiles = true;
        }
        else if (localName.contentEquals("fileSource") && _inAudioFiles)
        {
            _layoutElementDescription.addAudioTracks(parserFileSource(attributes));
        }
        else if (localName.contentEquals("audioZone"))
        {
            _curZones = new ArrayList<Rect>();
            // Track index defaults to 0. rect tags are expected only inside an audioZone, since
            // _curZones is created here.
            _curTrack = Constants.parseInt(attributes.getValue("audioFileId"), 0);
        }
        else if (localName.contentEquals("rect"))
        {
            float x = Constants.parseFloat(attributes.getValue("x"));
            float y = Constants.parseFloat(attributes.getValue("y"));
            float w = Constants.parseFloat(attributes.getValue("width"));
            float h = Constants.parseFloat(attributes.getValue("height"));

            _curZones.add(new Rect(x, y, w, h));
        }
    }
}
