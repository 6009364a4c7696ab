/*
 * Reads a slice layout element from SAX events into an LESliceDescription. Opening and closing
 * tags switch flags that record which container the parser is inside: image array, settings
 * wrapper, chronometer, model or score. Nested tags such as fileSource, settings and
 * objectReference are read according to those flags. Image sources and game settings build up in
 * temporary lists that go to the description when their container closes. Action blocks go to a
 * nested AVEActionsParser, which gets every event between its own opening and closing tags; its
 * actions are stored on the description when the block ends.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LESliceDescription;
import com.ralvavan.dp.reader.parser.AVEActionsParser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LESliceParser extends LEParser<LESliceDescription>
{
	/**
	 * Each _inElement flag is true between the opening and closing tag of the element it names,
	 * and startElement reads these flags to decide what a nested tag means.
	 */
	private boolean _inElementChronometer = false;
	private boolean _inElementModel = false;
	private boolean _inElementScore = false;
	private boolean _inElementImageArray = false;
	private boolean _inElementImage = false;
	private boolean _inElementGameSettings = false;
	private boolean _inElementSettings = false;
	/**
	 * Marks an attributed settings entry inside the wrapper, so endElement can tell which of the
	 * two nested settings tags is closing.
	 */
	private boolean _inSingleElementSettings = false;
	/**
	 * Collectors filled while their container is open, then emptied after they are handed to the
	 * description on the container's closing tag.
	 */
	private List<FileSource> tempImageList = new ArrayList<FileSource>();
	private List<LESliceDescription.SliceGameSettings > tempGameSettings = new ArrayList<LESliceDescription.SliceGameSettings>();

	/**
	 * Set only between the opening and closing tag of finishedActions, didSaveScoreActions or
	 * loseActions; while set, every SAX event is passed on to it.
	 */
	private AVEActionsParser<LESliceDescription> _actionParser;

    public LESliceParser(AVEDocument document)
    {
        super(document);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // Text goes to the base parser first and, during an action block, also to the action
        // parser.
        super.characters(ch, start, length);
        if(_actionParser != null)
        {
        	_actionParser.characters(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);
        if(_actionParser != null)
        {
        	// The closing tag is passed on before the block at the end of this method reads the
        	// actions, so the action parser has seen its own end tag before getAveActions is
        	// called.
        	_actionParser.endElement(uri, localName, qName);
        }

	    if(localName.contentEquals("imageArray"))
	    {
		    _inElementImageArray = false;
		    // The list is handed over and then cleared, so a later imageArray starts collecting
		    // from empty.
		    _layoutElementDescription.setImages(tempImageList);
		    tempImageList.clear();
	    }

	    if(localName.contentEquals("image"))
	    {
		    _inElementImage = false;
	    }

	    if (localName.contentEquals("gameSettings"))
	    {
		    _inElementGameSettings = false;
		    _layoutElementDescription.setGameSettings(tempGameSettings);
		    tempGameSettings.clear();
	    }

	    if (localName.contentEquals("settings"))
	    {
		    // Entries sit inside the wrapper, so the first settings end tag after an entry opened
		    // closes that entry and the next one closes the wrapper: for <settings><settings
		    // id="a"/></settings>, the inner end clears the single flag and the outer end clears
		    // the wrapper flag.
		    if (_inSingleElementSettings)
		    {
			    _inSingleElementSettings = false;
		    }
		    else
		    {
			    _inElementSettings = false;
		    }
	    }

	    if (localName.contentEquals("chronometer"))
	    {
		    _inElementChronometer = false;
	    }

	    if (localName.contentEquals("model"))
	    {
		    _inElementModel = false;
	    }

	    if (localName.contentEquals("score"))
	    {
		    _inElementScore = false;
	    }

        if(localName.contentEquals("finishedActions"))
        {
            
        	// The parser is set to null after its actions are taken, so later events are no longer
        	// sent to it.
        	_layoutElementDescription.addFinishedActions(_actionParser.getAveActions());
        	_actionParser = null;
        }
        else if(localName.contentEquals("didSaveScoreActions"))
        {
            
        	_layoutElementDescription.addDidSaveScoreActions(_actionParser.getAveActions());
        	_actionParser = null;
        }
	    else if(localName.contentEquals("loseActions"))
	    {

			_layoutElementDescription.addLoseActions(_actionParser.getAveActions());
			_actionParser = null;
	    }
    }
    
    @Override
    public LESliceDescription getLayoutElementDescription()
    {
        // Created on first request with an id from the document; later calls return the same
        // object.
        if(_layoutElementDescription == null)
        {
            _layoutElementDescription = new LESliceDescription();

            _layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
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
        // The base parser handles the tag first; an action parser that is already active then
        // receives it as well.
        super.startElement(uri, localName, qName, attributes);

        if(_actionParser != null)
        {
        	_actionParser.startElement(uri, localName, qName, attributes);
        }
        
	    if(localName.contentEquals("slice"))
	    {
		    // Uses the field directly, so the description must already exist when the slice tag
		    // opens.
		    _layoutElementDescription.setOrientation(Constants.parseInt(attributes.getValue("sliceOrientation")));
	    }

	    if(localName.contentEquals("imageArray"))
	    {
		    _inElementImageArray = true;
	    }

	    if(localName.contentEquals("image"))
	    {
		    _inElementImage = true;
	    }

	    // A fileSource is collected only when it is nested in an image inside an imageArray.
	    if (localName.contentEquals("fileSource") && _inElementImage && _inElementImageArray)
	    {
		    tempImageList.add(parserFileSource(attributes));
	    }


	    if(localName.contentEquals("gameSettings"))
	    {
		    _inElementGameSettings = true;
		    // The defaultIndex attribute of gameSettings is stored on the description at once,
		    // before any settings entries are read.
		    int defaultIndex = Constants.parseInt(attributes.getValue("defaultIndex"));
		    _layoutElementDescription.setDefaultSettingsIndex(defaultIndex);
	    }

	    // A "settings" element without attributes wraps the list of single settings
	    if(localName.contentEquals("settings") && attributes.getLength() == 0)
	    {
		    _inElementSettings = true;
	    }

	    // An attributed settings tag counts as an entry only inside the attribute-free wrapper;
	    // outside the wrapper it records nothing.
	    if(localName.contentEquals("settings") && attributes.getLength() > 0 && _inElementSettings)
	    {
		    _inSingleElementSettings = true;

		    // SliceGameSettings is an inner class, so each entry is created through, and bound to,
		    // this description.
		    LESliceDescription.SliceGameSettings settings = _layoutElementDescription.new SliceGameSettings();
		    String settingsid = attributes.getValue("id");
		    int maxit = Constants.parseInt(attributes.getValue("maxGameIteration"));
		    float timeScale = Constants.parseFloat(attributes.getValue("timeScale"));
		    float maxtimeScale = Constants.parseFloat(attributes.getValue("maxTimeScale"));
		    int sliceNumber = Constants.parseInt(attributes.getValue("sliceNumber"));
		    int maxSliceNumber = Constants.parseInt(attributes.getValue("maxSliceNumber"));
		    int sliceMode = Constants.parseInt(attributes.getValue("sliceMode"));
		    int imageCount = Constants.parseInt(attributes.getValue("imageCount"));
		    int maxImageCount = Constants.parseInt(attributes.getValue("maxImageCount"));
		    String typeId = attributes.getValue("typeId");

		    settings.setId(settingsid);
		    settings.setMaxGameIt(maxit);
		    settings.setTimeScale(timeScale);
		    settings.setMaxTimeScale(maxtimeScale);
		    settings.setSliceNumber(sliceNumber);
		    settings.setMaxSliceNumber(maxSliceNumber);
		    settings.setSliceMode(sliceMode);
		    settings.setImageCount(imageCount);
		    settings.setMaxImageCount(maxImageCount);
		    settings.setGameType(typeId);
		    tempGameSettings.add(settings);
	    }

	    if (localName.contentEquals("chronometer"))
	    {
		    _inElementChronometer = true;
	    }

	    if (localName.contentEquals("model"))
	    {
		    _inElementModel = true;
	    }

	    if (localName.contentEquals("score"))
	    {
		    _inElementScore = true;
	    }

	    if(localName.contentEquals("objectReference"))
	    {
		    // The first open container wins, in the order chronometer, model, score; an
		    // objectReference outside all three is ignored.
		    if (_inElementChronometer)
		    {
			    _layoutElementDescription.setChronometer(attributes.getValue("id"));
		    } else if (_inElementModel)
		    {
			    _layoutElementDescription.setModel(attributes.getValue("id"));
		    } else if (_inElementScore)
		    {
			    _layoutElementDescription.setScore(attributes.getValue("id"));
		    }
	    }

        if(localName.contentEquals("finishedActions"))
        {
        	// The parser is created after the forwarding step near the top of this method, so the
        	// opening tag is passed to it here; without this it would miss its own root element.
        	_actionParser = new AVEActionsParser<LESliceDescription>(_aveDocument, this);
        	_actionParser.startElement(uri, localName, qName, attributes);
        }
        else if(localName.contentEquals("didSaveScoreActions"))
        {
        	_actionParser = new AVEActionsParser<LESliceDescription>(_aveDocument, this);
        	_actionParser.startElement(uri, localName, qName, attributes);
        }
	    else if(localName.contentEquals("loseActions"))
	    {
		    _actionParser = new AVEActionsParser<LESliceDescription>(_aveDocument, this);
		    _actionParser.startElement(uri, localName, qName, attributes);
	    }
    }
}
