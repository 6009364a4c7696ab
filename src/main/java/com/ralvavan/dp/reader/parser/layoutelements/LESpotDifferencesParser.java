/*
 * Parses a spot-the-differences element. It reuses the hidden-things parsing of its base class for
 * every tag whose name does not begin with "layout". Each finished sub-layout gets an id built
 * from the element's id and is kept in order. A layout tag splits the current page between its
 * sub-layouts, either side by side or stacked. The objectReference inside diffCount names the
 * difference counter. On the spotDifferences end tag the parser reports itself done and copies
 * each layout element that a hidden-thing spot references into the other sub-layout.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LESpotDifferencesDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription.HiddenThingSpot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LESpotDifferencesParser extends LEWithHiddenThingsParser
{
	/**
	 * A typed reference to the same object held in _layoutElementDescription, set together with it
	 * in getLayoutElementDescription.
	 */
	private LESpotDifferencesDescription _actualLEDesc;
	private boolean _isDone = false;

	/**
	 * The counter is raised before use, so ids are numbered from 1: an element with id "sd" gives
	 * "sd-LAYOUT1" and then "sd-LAYOUT2".
	 */
	private int _subLayoutIndex = 0;
	private boolean _inDiffCount = false;
	
	private List<LESubLayoutDescription> _subLayouts = new ArrayList<LESubLayoutDescription>();

	public LESpotDifferencesParser(AVEDocument document)
	{
		super(document);
	}
	
	// ------------------ Private ------------------
	
	// Clones the spots of each sub-layout into the other sub-layout
	private void copySpotsToOtherSubLayout()
	{
		// Holds one list per sub-layout, with exactly two slots, indexed the same way as
		// _subLayouts.
		List<?>[] subLayoutsSpots = new List<?>[2];
		subLayoutsSpots[0] = new ArrayList<>();
		subLayoutsSpots[1] = new ArrayList<>();
		
		for(int i = 0, length = _subLayouts.size(); i < length; i++)
		{
			List<LayoutElementDescription> subLayoutSpots = (List<LayoutElementDescription>)subLayoutsSpots[i];
			
			LESubLayoutDescription subLayoutDescription = _subLayouts.get(i);
			
			// Only the first page of each sub-layout is searched for spot elements.
			Page subLayoutPage = subLayoutDescription.getPages().get(0);
			List<LayoutElementDescription> subLayoutLEs = subLayoutPage.getLayoutElements();
			for(LayoutElementDescription layoutElementDescription : subLayoutLEs)
			{
				LEWithHiddenThingsDescription.HiddenThingSpot hiddenThingSpot = new HiddenThingSpot();
				hiddenThingSpot.setReference(layoutElementDescription.getID());
				 
				Iterator<List<HiddenThingSpot>> iterator = _actualLEDesc.getHiddenThings().values().iterator();
				
				while(iterator.hasNext())
				{
					List<HiddenThingSpot> hiddenThingSpots = iterator.next();
					
					for(HiddenThingSpot spot : hiddenThingSpots)
					{
						// An element is collected when a hidden-thing spot's reference equals its
						// id.
						if(spot.getReference().equals(layoutElementDescription.getID()))
						{
							subLayoutSpots.add(layoutElementDescription);
							break;
						}
					}
				}
			}
		}
		
		for(int i = 0; i < 2; i++)
		{
			List<LayoutElementDescription> currentSubLayoutSpot = (List<LayoutElementDescription>)subLayoutsSpots[i];
			
			for(LayoutElementDescription spotToDuplicate : currentSubLayoutSpot)
			{
				for(int j = 0; j < 2; j++)
				{
					// Each collected element is cloned into the other sub-layout: an element
					// "star" found in sub-layout 0 is added to the first page of sub-layout 1 as
					// "star-CLONE".
					if(j != i)
					{
						LayoutElementDescription clone = (LayoutElementDescription)spotToDuplicate.clone();
						clone.setId(clone.getID() + "-CLONE");
						
						LESubLayoutDescription subLayoutDescription = _subLayouts.get(j);
						Page subLayoutPage = subLayoutDescription.getPages().get(0);
						
						subLayoutPage.add(clone);
					}
				}
			}
		}
	}

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        if(localName.contentEquals("subLayout"))
        {
            // This runs before the base class receives the end tag, while _layoutElementParser can
            // still give the nested sub-layout's description.
            if(_layoutElementParser != null && _layoutElementParser.getLayoutElementDescription() instanceof LESubLayoutDescription)
            {
            	_subLayoutIndex++;
                LESubLayoutDescription subLayoutDescription = (LESubLayoutDescription)_layoutElementParser.getLayoutElementDescription();
            	subLayoutDescription.setId(_actualLEDesc.getID() + "-LAYOUT" + _subLayoutIndex);
                
                _subLayouts.add(subLayoutDescription);
            }
        }
        
        // Tags whose names start with "layout" are handled only in this class, both here and in
        // startElement.
        if(!localName.startsWith("layout"))
        {
            super.endElement(uri, localName, qName);
        }

        if(localName.contentEquals("spotDifferences"))
        {
        	this._isDone = true;
        	// The copy needs the sub-layouts gathered on earlier subLayout end tags and the hidden
        	// things read by the base class.
        	copySpotsToOtherSubLayout();
        }
        else if(localName.contentEquals("diffCount"))
        {
            this._inDiffCount = false;
        }
    }
    
    @Override
    public LEWithHiddenThingsDescription getLayoutElementDescription()
    {
        // Created on first request with an id from the document and stored in both fields; the
        // later cast holds because only this branch sets the field here.
        if(_layoutElementDescription == null)
        {
        	_actualLEDesc = new LESpotDifferencesDescription();
        	_actualLEDesc.setUniqueID(_aveDocument.createUniqueId());
            _layoutElementDescription = _actualLEDesc;
        }
        
        return (LESpotDifferencesDescription) _layoutElementDescription;
    }

    @Override
    public boolean isDone()
    {
        return this._isDone;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        if(!localName.startsWith("layout"))
        {
            super.startElement(uri, localName, qName, attributes);
        }
        
    	if(localName.contentEquals("layout"))
    	{
    		// When true, sub-layouts are placed side by side; when false, they are stacked.
    		boolean splitOrientation = Constants.parseBoolean(attributes.getValue("splitOrientation"));
    		int margin = Constants.parseInt(attributes.getValue("margin"));
    		
    		if(splitOrientation)
    		{
    			float pourcentageDeBase = 0.5f;
    			float pourcentageAnchor = pourcentageDeBase;
    			
    			for (LayoutElementDescription ledesc : _currentPage.getLayoutElements())
                {
    				if(ledesc instanceof LESubLayoutDescription)
    				{
	                	// Each sub-layout gets half the width, and the anchor doubles, so the
	                	// first frame starts at x 0 (0.5 - 0.5) and the second at x 0.5 (1.0 -
	                	// 0.5), as fractions of the page size.
	                	Constants.Rect rect = new Constants.Rect(pourcentageAnchor - pourcentageDeBase, 0, pourcentageDeBase, 1);
	    				ledesc.setFrame(rect, _currentPage.getSize());
	    				pourcentageAnchor = pourcentageAnchor * 2f;
    				}
                }
    		}
    		else
    		{
    			float pourcentageDeBase = 0.5f;
    			float pourcentageAnchor = pourcentageDeBase;
    			
    			for (LayoutElementDescription ledesc : _currentPage.getLayoutElements())
                {
    				if(ledesc instanceof LESubLayoutDescription)
    				{
	                	// Same halving applied vertically: the first sub-layout starts at y 0 and
	                	// the second at y 0.5, each taking the full width.
	                	Constants.Rect rect = new Constants.Rect(0, pourcentageAnchor - pourcentageDeBase, 1, pourcentageDeBase);
	    				ledesc.setFrame(rect, _currentPage.getSize());
	    				pourcentageAnchor = pourcentageAnchor * 2f;
    				}
    				
    				
                }
    		}
    	}
    	else if (localName.contentEquals("diffCount"))
    	{
    		this._inDiffCount = true;
    	}
    	else if(localName.equals("objectReference") && this._inDiffCount)
    	{
    		// Only an objectReference inside diffCount sets the counter reference; others pass
    		// through to the base class alone.
    		_actualLEDesc.setDiffCountReference(attributes.getValue("id"));
    	}
    }
}
