/*
 * Builds an LESoundDescription from SAX events. The attributes of the audio tag set playback
 * options, a direct fileSource child sets the sound file, and tincanAccess sets activity data.
 * Character data is gathered into either a caption or an activity description. The description is
 * created on first request with a unique id and a cache directory under the document path.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LESoundDescription;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LESoundParser extends LEParser<LESoundDescription>
{
	/**
	 * Set by an activityDescription start tag, it sends text to the description builder until the
	 * next closing tag stores it.
	 */
	private boolean _hasADescription = false;
	private StringBuilder _descriptionBuilder = new StringBuilder();
	private StringBuilder _captionBuilder = new StringBuilder();

	public LESoundParser(AVEDocument document)
	{
		super(document);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		super.characters(ch, start, length);

		// While an action parser is active, the text belongs to its actions, so neither builder
		// collects it.
		if (_actionParser != null)
		{
			return;
		}

		if (_hasADescription)
		{
			_descriptionBuilder.append(ch, start, length);
		} else
		{
			// Outside a description, text from any element lands here, which is why a
			// simpleCaption start tag empties this builder first.
			_captionBuilder.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);

		// A non-empty simpleCaption replaces any caption taken from the audio tag's attribute. Any
		// other end tag, or an empty simpleCaption, stores a pending description instead, so the
		// first closing tag after activityDescription opened ends it.
		if (localName.equals("simpleCaption") && _captionBuilder.length() > 0)
		{
			_layoutElementDescription.setCaption(_captionBuilder.toString());
			_captionBuilder.setLength(0);
		} else
		{
			if (_hasADescription)
			{
				_layoutElementDescription.setActivityDescription(_descriptionBuilder.toString());
				_descriptionBuilder = new StringBuilder();
				_hasADescription = false;
			}
		}
	}

	@Override
	public LESoundDescription getLayoutElementDescription()
	{
		if(_layoutElementDescription == null)
		{
			_layoutElementDescription = new LESoundDescription();
			_layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
			// The cache path is the document path plus the platform separator plus "_cache", for
			// example "/data/book" gives "/data/book/_cache" on Unix.
			_layoutElementDescription.setCacheDirPath(_aveDocument.getDocumentPath() + File.separator
					+ "_cache");
		}

		return _layoutElementDescription;
	}
	
	@Override
	public boolean isParsingChildLayoutElement() {

		return false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		
		if(localName.contentEquals("audio"))
		{
			String value = attributes.getValue("autoPlay");
			
			if(value != null)
			{
				// Only the exact value "1" turns autoplay on; any other present value turns it
				// off.
				_layoutElementDescription.setAutoPlay(value.equals("1"));
			}
			
			value = attributes.getValue("duration");
			// A missing duration becomes 0; a value that is not a whole number makes
			// Long.parseLong throw NumberFormatException.
			long duration = (value != null)?Long.parseLong(value):0l;
			
			_layoutElementDescription.setDuration(duration);
			_layoutElementDescription.setCaption(attributes.getValue("caption"));
			
			if(attributes.getValue("autoPlayDelay") != null)
			{
				float delay = Float.parseFloat(attributes.getValue("autoPlayDelay"));
				// The delay is multiplied by 1000 and truncated, so "1.5" gives 1500 and "0.0004"
				// gives 0.
				_layoutElementDescription.setAutoPlayDelay((long)(delay * 1000));
			}
			
			if(attributes.getValue("loop") != null)
			{
				_layoutElementDescription.setLoop(attributes.getValue("loop").equals("1"));
			}
			
			if(attributes.getValue("channel") != null)
			{
				_layoutElementDescription.setChannel(Integer.parseInt(attributes.getValue("channel")));
			}
		}
		else if(localName.contentEquals("fileSource") && isDirectChildNodeParsing())
		{
			// The file is taken only when isDirectChildNodeParsing() is true, so fileSource tags
			// nested deeper do not replace it.
			FileSource fileSource = parserFileSource(attributes);
			_layoutElementDescription.setFileSource(fileSource);
		}
		else if(localName.contentEquals("simpleCaption"))
		{
			_captionBuilder.setLength(0);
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
}
