/*
 * Builds a karaoke layout element from SAX events, tracking the open section (audio, highlight,
 * wordTiming, words, pdf) in _currentType. The words and pdf sections are handed to a nested
 * LEHighlightParser or LEPDFParser held in _currentLEParser, which receives every event until its
 * closing tag, when its description is collected. A fileSource inside wordTiming triggers an
 * immediate, separate SAX parse of that file through KtpParser, filling the description's
 * highlight times. The closing karaoke tag calls createPageInLayoutElement, which needs the pdf
 * and words sections to have already ended, since it uses their results.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Color;
import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LEHighlightDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEKaraokeDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Karaoke parser
 * 
 */
public class LEKaraokeParser extends LEParser<LEKaraokeDescription> {

	/**
	 * Sections that _currentType can mark as open; it is cleared again by the matching end tag.
	 */
	private enum ParameterNameType {
		Pdf, Audio, Highlight, Words, WordTiming
	}

	private LEPDFDescription _LayoutElementPdf;
	private LEHighlightDescription _highlightDescription;
	private ParameterNameType _currentType;

	/**
	 * Non-null only between a words or pdf start tag and its end tag; while set, start, character
	 * and end events are also forwarded to it.
	 */
	private LEParser _currentLEParser;

	private StringBuilder _captionBuilder = new StringBuilder();
	private LEKaraokeDescription.HighlightDetails _highlightDetails;
	/**
	 * Once a gradientColors element is seen, later direction and color elements inside the
	 * highlight section are read as gradient data.
	 */
	private boolean _isParsingColors;
	private Constants.Rect _pdfBounds;

	public LEKaraokeParser(AVEDocument aveDoc) {
		super(aveDoc);
	}

	/**
	 * Builds the single page (index "0", scroll direction 1) holding the pdf and the highlight
	 * overlay. _highlightDescription is dereferenced directly, so the words section must have
	 * ended before the karaoke tag closes.
	 */
	private void createPageInLayoutElement() {
		LESubLayoutPageDescription pageDescription = new LESubLayoutPageDescription();
		pageDescription.setPageIndex("0");
		pageDescription.setLayoutDescriptions(_aveDocument.getLayoutDesc());
		pageDescription.setReaderSettings(_aveDocument.getReaderSettings());
		pageDescription.setScrollDirection(1);
		_layoutElementDescription.addPage(pageDescription);

		// Page size comes from the pdf bounds, with the origin moved to 0,0 and the height raised
		// to at least the element's own height; for example, an element 800 high with a pdf 1200
		// high gives a page 1200 high, while a pdf 600 high gives 800. The width stays the pdf
		// width.
		Constants.Rect clone = new Constants.Rect(_pdfBounds);
		clone.origin.x = 0;
		clone.origin.y = 0;
		clone.size.height = Math.max(getAbsoluteBounds().size.height,
				clone.size.height);
		pageDescription.setSize(clone.size.clone());
		pageDescription.add(_LayoutElementPdf);

		// The highlight layer covers the whole page starting at 0,0.
		_highlightDescription.setFrame(new Constants.Rect(0, 0,
				pageDescription.getSize().width, pageDescription.getSize()
						.height), pageDescription.getSize().clone());

		_highlightDescription.setHighlightDetails(_highlightDetails);
		pageDescription.add(_highlightDescription);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// Nested text must reach the child parser so it can read its own element content.
		if (_currentLEParser != null) {
			_currentLEParser.characters(ch, start, length);
		}

		_captionBuilder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);

		// Documents that are not version managed skip all karaoke handling, including forwarding
		// to the child parser.
		if (!_layoutElementDescription.isVersionManaged()) {
			return;
		}

		// Forwards the end tag to the nested parser.
		if (_currentLEParser != null) {
			// The child sees its own closing tag before its description is taken below, so it can
			// finish building it.
			_currentLEParser.endElement(uri, localName, name);
		}

		// Each branch clears _currentType only when the closing tag matches the section that is
		// open.
		if (localName.contentEquals("audio")
				&& _currentType.equals(ParameterNameType.Audio)) {
			_currentType = null;
		} else if (localName.contentEquals("highlight")
				&& _currentType.equals(ParameterNameType.Highlight)
				&& _highlightDetails != null) {
			_currentType = null;
		} else if (localName.contentEquals("wordTiming")
				&& _currentType.equals(ParameterNameType.WordTiming)) {
			_currentType = null;
		} else if (localName.contentEquals("words")
				&& _currentType.equals(ParameterNameType.Words)
				&& _currentLEParser != null) {
			_currentType = null;
			_highlightDescription = (LEHighlightDescription) _currentLEParser
					.getLayoutElementDescription();
			_currentLEParser = null;
		} else if (localName.contentEquals("pdf")
				&& _currentType.equals(ParameterNameType.Pdf)
				&& _currentLEParser != null) {
			_currentType = null;
			_LayoutElementPdf = (LEPDFDescription) _currentLEParser
					.getLayoutElementDescription();
			// Pdf bounds are kept for sizing the page in createPageInLayoutElement.
			_pdfBounds = _currentLEParser.getAbsoluteBounds();
			_currentLEParser = null;
		} else if (localName.contentEquals("karaoke")) {
			createPageInLayoutElement();
		}
	}

	@Override
	public LEKaraokeDescription getLayoutElementDescription() {
		if (_layoutElementDescription == null) {
			_layoutElementDescription = new LEKaraokeDescription();
			_layoutElementDescription.setUniqueID(_aveDocument
					.createUniqueId());
			_layoutElementDescription.setCacheDirPath(_aveDocument.getDocumentPath()
					+ File.separator + "_cache");
		}
		return _layoutElementDescription;
	}

	@Override
	public boolean isParsingChildLayoutElement() {
		return false;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if (_currentLEParser != null) {
			_currentLEParser.startElement(uri, localName, qName, attributes);
		}

		if (!_layoutElementDescription.isVersionManaged()) {
			return;
		}

		if (localName.contentEquals("karaoke")) {
			_layoutElementDescription.setAutoPlay(Constants.parseBoolean(
					attributes.getValue("autoPlay"), false));
			// Integer.parseInt throws NumberFormatException when channel is missing or not
			// numeric; autoPlay falls back to false.
			_layoutElementDescription.setChannel(Integer.parseInt(attributes
					.getValue("channel")));
			_layoutElementDescription.setVersion(attributes.getValue("version"));
		} else if (localName.contentEquals("audio")) {
			_currentType = ParameterNameType.Audio;
		} else if (localName.contentEquals("fileSource")
				&& _currentType != null
				&& _currentType.equals(ParameterNameType.Audio)) {

			// Each fileSource in the audio section adds one more audio track.
			FileSource fileSource = parserFileSource(attributes);

			_layoutElementDescription.addAudioTracks(fileSource);

		} else if (localName.contentEquals("fileSource")
				&& _currentType != null
				&& _currentType.equals(ParameterNameType.WordTiming)) {

			FileSource fileSource = parserFileSource(attributes);

			// The timing file is read synchronously inside this start event. Namespace awareness
			// is turned on because KtpParser matches on localName.
			KtpParser handler = new KtpParser(_layoutElementDescription);

			// We set the ktp path.
			_layoutElementDescription.setWordTimingPath(fileSource
					.getAbsoluteFilePath());

			FileInputStream stream = null;
			try {
				stream = new FileInputStream(fileSource.getAbsoluteFilePath());
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser parser = spf.newSAXParser();
				parser.parse(stream, handler);
			} catch (ParserConfigurationException e) {
				Log.e("LEKaraokeParser", "Cannot read word timing file "
						+ fileSource.getAbsoluteFilePath(), e);
			} catch (IOException e) {
				Log.e("LEKaraokeParser", "Cannot read word timing file "
						+ fileSource.getAbsoluteFilePath(), e);
			} finally {
				IOUtils.closeQuietly(stream);
			}
		} else if (localName.contentEquals("highlight")) {
			// Each highlight element starts a fresh details object; the animation, border and
			// color elements below only apply while it is open.
			_currentType = ParameterNameType.Highlight;

			_highlightDetails = _layoutElementDescription
					.createHighlightDetails();
		} else if (localName.contentEquals("wordTiming")) {
			_currentType = ParameterNameType.WordTiming;
		}

		else if (localName.contentEquals("words")) {
			_currentType = ParameterNameType.Words;
			_currentLEParser = new LEHighlightParser(_aveDocument);
			_currentLEParser.setParentParser(this);
			_currentLEParser.startElement(uri, localName, qName, attributes);
		} else if (localName.contentEquals("pdf")) {
			_currentType = ParameterNameType.Pdf;
			_currentLEParser = new LEPDFParser(_aveDocument);
			_currentLEParser.setParentParser(this);
			_currentLEParser.startElement(uri, localName, qName, attributes);
		} else if (_currentType != null
				&& _currentType.equals(ParameterNameType.Highlight)
				&& _highlightDetails != null) {
			if (localName.contentEquals("animation")) {
				_highlightDetails.setApparitionDuration(Constants
						.parseInt(attributes.getValue("apparitionDuration")));
				_highlightDetails.setFadeDuration(Constants
						.parseInt(attributes.getValue("fadeDuration")));
				_highlightDetails.setMargin(Constants.parseInt(attributes
						.getValue("margin")));
			} else if (localName.contentEquals("border")) {
				_highlightDetails.setCornerRadius(Constants
						.parseInt(attributes.getValue("cornerRadius")));
			} else if (localName.contentEquals("solidColor")) {
				_highlightDetails.setMainColor(Color.parseColor(Constants
						.RGBAtoARGB(attributes.getValue("color"))));
			} else if (localName.contentEquals("gradientColors")) {
				_isParsingColors = true;
				_highlightDetails.setUseGradientColors(true);
			} else if (_isParsingColors) {
				if (localName.contentEquals("direction")) {
					int xBegin = Constants.parseInt(attributes
							.getValue("xBegin"));
					int xEnd = Constants.parseInt(attributes.getValue("xEnd"));
					int yBegin = Constants.parseInt(attributes
							.getValue("yBegin"));
					int yEnd = Constants
							.parseInt(attributes.getValue("yEnd"));
					_highlightDetails.setGradientDirection(xBegin, yEnd, xEnd,
							yBegin);
				} else if (localName.contentEquals("color")) {
					// The first gradient color fills the main color while it still equals -1.
					// Otherwise the color goes to the second color, so if solidColor already set
					// the main color, every gradient color overwrites the second.
					if (_highlightDetails.getMainColor() == -1) {
						_highlightDetails.setMainColor(Color.parseColor(Constants
								.RGBAtoARGB(attributes.getValue("color"))));
					} else {
						_highlightDetails.setSecondColor(Color.parseColor(Constants
								.RGBAtoARGB(attributes.getValue("color"))));
					}
				}
			}
		}
	}

	/**
	 * SAX handler for the word timing file. It fills one TimeCodes per Timecodes element from its
	 * Time and SweepTime text and adds it to the list returned by the karaoke description's
	 * getHighlightTimes.
	 */
	public class KtpParser extends DefaultHandler {

		/**
		 * True from any start tag until the next end tag, so only text between an opening tag and
		 * the next closing tag is collected.
		 */
		private Boolean _elementOn = false;
		private List<LEKaraokeDescription.TimeCodes> _timeCodes;
		private StringBuilder _captionBuilderKtp;
		private LEKaraokeDescription.TimeCodes _currentTimeCodes = null;
		private LEKaraokeDescription _karaokeDesc;

		public KtpParser(LEKaraokeDescription karaokeDesc) {
			_karaokeDesc = karaokeDesc;
			_timeCodes = karaokeDesc.getHighlightTimes();
			_captionBuilderKtp = new StringBuilder();
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);

			if (_elementOn) {
				_captionBuilderKtp.append(ch, start, length);
			}
		}

		public void endElement(String uri, String localName, String qName) {

			_elementOn = false;

			if (localName.equals("Timecodes")) {
				// The entry is added when its Timecodes element closes, and the slot is cleared so
				// the next Timecodes opens a new one.
				_timeCodes.add(_currentTimeCodes);
				_currentTimeCodes = null;

			} else if (localName.equals("Time") && _currentTimeCodes != null) {
				// Buffered text is converted with Constants.parseInt.
				_currentTimeCodes.setTime(Constants.parseInt(_captionBuilderKtp
						.toString()));
			} else if (localName.equals("SweepTime")
					&& _currentTimeCodes != null)
				_currentTimeCodes.setSweepTime(Constants
						.parseInt(_captionBuilderKtp.toString()));

		}

		public void startElement(String uri, String localName, String qName,
				Attributes attr) {

			_elementOn = true;

			// A new entry starts at (0, 0) and only if none is open.
			if (localName.equals("Timecodes") && _currentTimeCodes == null) {
				_currentTimeCodes = _karaokeDesc.createTimeCodes(0, 0);
			} else if (localName.equals("Time") && _currentTimeCodes != null
					|| localName.equals("SweepTime")
					&& _currentTimeCodes != null) {

				// Because && binds tighter than ||, this reads as (Time with an entry open) or
				// (SweepTime with an entry open). Resetting the buffer stops the Time and
				// SweepTime digits from running together.
				_captionBuilderKtp.setLength(0);
			}
		}
	}
}
