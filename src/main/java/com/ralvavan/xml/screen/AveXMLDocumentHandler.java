/*
 * Builds an AveComic from a SAX parse of a comic XML document; getComic returns the result once
 * parsing has finished. The root element creates the comic, and the comic element fills in its
 * metadata. A page element outside any device or localization section is stored as a global page
 * reference. Inside a device, pages, scenes and shots are built on their start tags and attached
 * to their parent on the matching end tag. Each device gets its own cinematic, which collects that
 * device's pages and is registered under the device type when the device closes. Section flags
 * track which enclosing elements are open, and position counters number children from 1 within
 * each container.
 */
package com.ralvavan.xml.screen;

import android.graphics.RectF;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class AveXMLDocumentHandler extends DefaultHandler {
	
    /**
     * Created only by the root element, so every handler below that touches it depends on that
     * element coming first.
     */
    private AveComic _comic;
    /**
     * Objects under construction: each is replaced on its own start tag and handed to its parent
     * on the matching end tag, so nesting must follow device, page, scene, shot.
     */
    private AveDevice _currentDevice;
    private AveCinematic _currentCinematic;
    private AvePage _currentPage;
    private AveScene _currentScene;
    private AveShot _currentShot;
	

    /**
     * Each flag is true between the start and end tags of the section it names.
     */
    private boolean _sectionCinematics;
    private boolean _sectionDevices;
    private boolean _sectionDevice;
    private boolean _sectionPages;
    private boolean _sectionPage;
    private boolean _sectionScenes;
    private boolean _sectionScene;
    private boolean _sectionShots;
    private boolean _sectionShot;
    private boolean _sectionLocalizations;
    
    /**
     * Counters are incremented before use, so the first child in a container gets position 1; each
     * container start tag resets its counter.
     */
    private int _positionPage=0;
    private int _positionScene=0;
    private int _positionShot=0;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
		
		if (localName.equalsIgnoreCase("aveComicsXML")) {
    		_comic = new AveComic();
    	}

    	/*** COMIC ***/
    	if (localName.equalsIgnoreCase("comic") || localName.equalsIgnoreCase("c")) {
    		_comic.setComicID(attributes.getValue("id"));
    		_comic.setComicTitle(attributes.getValue("title"));
    		_comic.setComicAuthors(attributes.getValue("author"));
    		_comic.setComicCover(attributes.getValue("cover"));
    		_comic.setComicOrientation(attributes.getValue("advicedOrientation"));
    		_comic.setComicPublishingYear(attributes.getValue("publishingYear")); 
    		_comic.setComicCollection(attributes.getValue("collection")); 
	 	}
		
    	/**
    	 * CINEMATICS
    	 */
    	if (localName.equalsIgnoreCase("cinematics") || localName.equalsIgnoreCase("cs")) {
    		_sectionCinematics = true;	
    	}

    	/**
    	 * DEVICES
    	 */
    	if (localName.equalsIgnoreCase("devices") ) {
    		_sectionDevices = true;	
    	}
    	// A device is recognised only inside a devices section. Width, height and scaleText are
    	// required, because Float.parseFloat throws on a missing value.
    	if (_sectionDevices && (localName.equalsIgnoreCase("device") || localName.equalsIgnoreCase("d"))) {
    		_sectionDevice = true;	
    		_currentCinematic = new AveCinematic();
    		_currentDevice = new AveDevice();

    		_currentDevice.setName(attributes.getValue("name"));
    		_currentDevice.setType(attributes.getValue("type"));
    		_currentDevice.setWidth(Float.parseFloat(attributes.getValue("width")));
    		_currentDevice.setHeight(Float.parseFloat(attributes.getValue("height")));
    		_currentDevice.setScaleText(Float.parseFloat(attributes.getValue("scaleText")));
    		_currentDevice.setVersion(attributes.getValue("version"));
    		// Resetting here means each device numbers its own pages from 1, independently of the
    		// reference list.
    		_positionPage=0;
    	}

    	/**
    	 * PAGES
    	 */
    	if (localName.equalsIgnoreCase("pages") || localName.equalsIgnoreCase("ps")) {
    		_sectionPages = true;	
    		_positionPage=0;
    	}
    	
    	/**
    	 * PAGE
    	 */
    	if (localName.equalsIgnoreCase("page") || localName.equalsIgnoreCase("p")) {

    		_sectionPage = true;

			/*** PAGE REFERENCE IN COMIC ***/
    		if ( !_sectionDevice && !_sectionLocalizations) {
	    		_positionPage++;
	    		AvePageReference pageref = new AvePageReference();    		
	    		pageref.setPageID(attributes.getValue("pageId"));
	    		pageref.setName(attributes.getValue("name"));
	    		pageref.setFileName(attributes.getValue("fileName"));
	    		pageref.setThumbnail(attributes.getValue("thumbnail"));
	    		pageref.setWidth(Float.parseFloat(attributes.getValue("width")));
	    		pageref.setHeight(Float.parseFloat(attributes.getValue("height")));
	    		pageref.setBackgroundColor(attributes.getValue("backgroundColor"));
	    		pageref.setCensored(attributes.getValue("censored"));	
	    		pageref.setPosition(_positionPage);
	    		_comic.addPageReference(pageref);
			} 
    		
    		/*** DEVICE PAGE, RECALL PAGE REFERENCE ***/
    		if (_sectionDevice) {
    			_positionPage++;
    			String id = attributes.getValue("pageId");
    			AvePageReference pageref = _comic.getPageReference(id);
	    		_currentPage = new AvePage();
	    		_currentPage.setPageID(id);
	    		_currentPage.setHeight(pageref.getHeight());
	    		_currentPage.setWidth(pageref.getWidth());
	    		_currentPage.setBackgroundColor(pageref.getBackgroundColor());
	    		_currentPage.setPosition(_positionPage);
    		}
	 	}
    	
    	/**
    	 * SCENES
    	 */
    	if (localName.equalsIgnoreCase("scenes") || localName.equalsIgnoreCase("ss")) {
    		_sectionScenes = true;	
    		_positionScene=0;
    	}
    	/**
    	 * SCENE
    	 */
    	if (localName.equalsIgnoreCase("scene") || localName.equalsIgnoreCase("s")) {
    		_sectionScene = true;
    		
    		// Scenes are built only inside a device. Their bounds convert x, y, width and height
    		// into RectF edges: x=10, y=20, width=100, height=50 gives left 10, top 20, right 110,
    		// bottom 70.
    		if (_sectionDevice) {
	    		_positionScene++;
	    		_currentScene = new AveScene();
	    		_currentScene.setSceneID(attributes.getValue("id"));
	    		_currentScene.setType(attributes.getValue("type"));
	    		_currentScene.setBackgroundColor(attributes.getValue("backgroundColor"));
	    		_currentScene.setBackgroundColorActive(attributes.getValue("backgroundColorActive"));
	    		_currentScene.setParentPageID(_currentPage.getPageID());
	    		_currentScene.setPosition(_positionScene);
	    		
	    		float x = Float.parseFloat(attributes.getValue("x"));
	    		float y = Float.parseFloat(attributes.getValue("y"));
	    		float w = Float.parseFloat(attributes.getValue("width"));
	    		float h = Float.parseFloat(attributes.getValue("height"));
	    		RectF sceneRect = new RectF(x, y, x + w, y + h);
	    		_currentScene.setSceneBounds(sceneRect);
    		}
    	}
    	
		/**
    	 * SHOTS
    	 */
    	if (localName.equalsIgnoreCase("shots") || localName.equalsIgnoreCase("shs")) {
    		_positionShot=0;
    	}
    	if (localName.equalsIgnoreCase("shot") || localName.equalsIgnoreCase("sh")) {
    		
    		// Shots are built only while a scene is open; align is optional, but the four geometry
    		// attributes are required.
    		if (_sectionScene) {
	    		_positionShot++;
	    		_currentShot = new AveShot();
	    		_currentShot.setShotID(attributes.getValue("id"));
	    		_currentShot.setType(attributes.getValue("type"));
	    		if (attributes.getValue("align") != null)
	    			_currentShot.setAlign(Integer.parseInt(attributes.getValue("align")));
	    		_currentShot.setPosition(_positionShot);
	    		
	    		float x = Float.parseFloat(attributes.getValue("x"));
	    		float y = Float.parseFloat(attributes.getValue("y"));
	    		float w = Float.parseFloat(attributes.getValue("width"));
	    		float h = Float.parseFloat(attributes.getValue("height"));
	    		RectF shotRect = new RectF(x, y, x+w, y+h);
	        	_currentShot.setShotBounds(shotRect);
	        }
    	}

		/**
		 * LOCALIZATIONS
		 */
		 
		 if (localName.equalsIgnoreCase("localizations") || localName.equalsIgnoreCase("l")) {
			 _sectionLocalizations = true;
		 }
    }
    
    public AveComic getComic() {
		return _comic;
	}
	
    /**
     * Attaches each finished object to its parent as its element closes, which mirrors the
     * construction done in startElement.
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
        
    	/**
    	 * CINEMATICS
    	 */
    	if (localName.equalsIgnoreCase("cinematics") || localName.equalsIgnoreCase("cs")) {
    		_sectionCinematics = false;	
    	}

    	/**
    	 * DEVICES
    	 */
    	if (_sectionDevices && localName.equalsIgnoreCase("devices")) {
    		_sectionDevices = false;	
    	}
    	// The device is added to the comic, and its cinematic is filed under the device's type
    	// string.
    	if (_sectionDevices && (localName.equalsIgnoreCase("device") || localName.equalsIgnoreCase("d"))) {
			_sectionDevice = false;	
			_comic.addDevice(_currentDevice); //ADD Device
			_comic.addCinematicForDevice(_currentDevice.getType(), _currentCinematic);
    	}

    	/**
    	 * PAGES
    	 */
    	if (localName.equalsIgnoreCase("pages") || localName.equalsIgnoreCase("ps")) {
    		_sectionPages = false;	
    	}
    	
    	/**
    	 * PAGE
    	 */

    	if (localName.equalsIgnoreCase("page") || localName.equalsIgnoreCase("p")) {
    		_sectionPage = false;
    		// Reference pages were already added on their start tag, so only device pages are
    		// added to the cinematic here.
    		if (_sectionDevice) {
				
				_currentCinematic.addPage(_currentPage); 
			}
	 	}

    	/**
    	 * SCENES
    	 */
    	if (localName.equalsIgnoreCase("scenes") || localName.equalsIgnoreCase("ss")) {
    		_sectionScenes = false;	
    	}
    	/**
    	 * SCENE
    	 */
    	if (localName.equalsIgnoreCase("scene") || localName.equalsIgnoreCase("s")) {
    		_sectionScene = false;
    		if (_sectionDevice) {
    			// The scene joins the page currently open, so scenes must be nested inside a
    			// device page.
    			_currentPage.addScene(_currentScene);
    		}
    	}
    	
		/**
    	 * SHOT
    	 */
    	if (localName.equalsIgnoreCase("shot") || localName.equalsIgnoreCase("sh")) {
    		
    		_sectionShot = false;
    		// The shot is attached to the most recently started scene.
    		_currentScene.addShot(_currentShot);
    	}

		/**
		 * LOCALIZATION
		 */
		 
		 if (localName.equalsIgnoreCase("localizations") || localName.equalsIgnoreCase("l")) {
			 // Once localizations close, page elements outside devices count as references again.
			 _sectionLocalizations = false;
		 }
    }
}
