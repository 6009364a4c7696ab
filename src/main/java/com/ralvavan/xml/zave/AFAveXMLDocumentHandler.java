/*
 * Builds an in-memory comic model from a SAX parse of a comic XML document, accepting both a long
 * element and attribute vocabulary and a short one. The comic element decides which: a "c" tag
 * sets newStyle, and from then on short attribute names such as "w", "h", "t" and "e" are read.
 * startElement creates pages, one cinematic per device, pages and scenes inside each cinematic,
 * shots, scene transitions and text articles, and links them through "current" fields. The boolean
 * _parsing flags record which container elements are open, and endElement clears them. The comic
 * built so far is read through getComic once the parse is done.
 */
package com.ralvavan.xml.zave;

import android.graphics.RectF;
import android.util.Log;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps its state between SAX callbacks, so each instance is meant for one document parse and is
 * read with getComic afterwards.
 */
public class AFAveXMLDocumentHandler extends DefaultHandler{

	/**
	 * Holds the group opened by the latest sceneTransition element; continue, continue_same_line
	 * and break elements use it, and it is set to null when that element ends.
	 */
	private AFAveSceneTransitionGroup currentSceneTransitionGroup;
	/**
	 * Holds the transition whose effect, time and easing child elements are being read; it is null
	 * outside a transition element.
	 */
	private AFAveSceneTransition currentSceneTransition;
	/**
	 * Holds the targets string of the latest transition group, which a dissolve element splits on
	 * ";" into source and target scene ids.
	 */
	private String _currentTransitionGroupTargets;
	/**
	 * Device types matched exactly before any suffix rule, so these map to a portrait device even
	 * when the type has no "-V" suffix.
	 */
	private static final List<String> portraitDevices = Arrays.asList("iPhone-V", "J2ME", "Android-V", "iPad-V");
	/**
	 * "iPhone4" has no "-H" suffix, so this list is the only thing that makes it landscape rather
	 * than leaving it to the unknown-device fallback.
	 */
	private static final List<String> landscapeDevices = Arrays.asList("iPhone-H", "Android-H", "iPad-H", "iPhone4", "iPhone4-H");;
	
	/**
	 * Holds the article made most recently from a reader range of type 711; a later reader of any
	 * other type sets its next scene to that reader's start_scene.
	 */
	private AFAveArticle lastArticle;

	/*
	 * Member variables
	 */

    private AFAveComic comic;
    /**
     * Set by each device element and cleared when it ends, so pages, scene transitions and readers
     * attach to the cinematic of the enclosing device.
     */
    private AFAveCinematic currentCinematic;
    /**
     * Holds the cinematic page that receives scenes and shots, and whose size scales the relative
     * scene sizes.
     */
    private AFAvePage currentCinematicPage;
    /**
     * Holds the shot that wait, move, zoom, zoneText and text content apply to; a zoneText element
     * can replace it with a text shot wrapper.
     */
    private AFAveSceneShot currentSceneShot;

    //Attributes used in parsing process
	private Dictionary<String, AFAveArticle> tmpNotJoinArticles;
	/**
	 * Text scenes waiting to join a reader range, keyed by scene id; a later put with the same id
	 * replaces the earlier entry.
	 */
	private AFAveArticle currentArticle;
	/**
	 * Turns true on the first "c" element and is never set back, so every later attribute in the
	 * parse is read under short names.
	 */
	private boolean newStyle;
	
	/**
	 * Each flag is set by the start tag of its container element and cleared by the matching end
	 * tag; several branches of startElement check a mix of these flags, so an element name means
	 * different things depending on which containers are open.
	 */
	private boolean _parsingPages = false;
    private boolean _parsingCinematics = false;
    private boolean _parsingScenes = false;
    private boolean _parsingSceneTransitions = false;
    private boolean _parsingShot = false;
    private boolean _parsingText = false;
    private boolean _parsingLocalizations = false;
    private boolean _parsingDevices = false;
    
    //tmp
    String  currentElementContent = null;

    /**
     * Starts with no comic; a comic is created by the aveComicsXML or comic element, whichever
     * comes first.
     */
    public AFAveXMLDocumentHandler() {
        super();
        comic = null;
        currentCinematic = null;
        currentCinematicPage = null;
        currentSceneShot = null;
        tmpNotJoinArticles = new Hashtable<String, AFAveArticle>();
        this.currentArticle = null;
        newStyle=false;
    }

    /*
     * SAX methods
     */

    public void characters(char[] ch, int start, int length)
    {
    	// Counts callbacks since the last reset; nothing else is read here unless a text element
    	// is open.
    	iCharCallCounter++;
    	String ret = new String(ch, start, length);
    	
    	// SAX may split one text node into several characters callbacks, so the chunks are joined
    	// into oldValue and the shot text is overwritten with the full string so far; for example
    	// chunks "Hel" and "lo" give "Hel" and then "Hello".
    	if(_parsingText ){

			if(iStartCallCounter != iCharCallCounter){
				value =  new String(ch, start, length);
				oldValue = oldValue.concat(value);
				value  = oldValue;
				iStartCallCounter=0;
				iCharCallCounter=0;
			}else{ //le premier appel au chars cest le bon valeur !!
				value = ret.toString();
				oldValue = ret.toString();
			}

			// Only a shot already turned into a text shot by zoneText receives the text; text
			// inside a plain shot is collected but not stored.
			if(currentSceneShot instanceof AFAveTextShot)
	        	((AFAveTextShot)currentSceneShot).setText(value);
    	}else{
    		// Outside text elements the counters are reset on every call, so text outside the text
    		// element never changes them.
    		iStartCallCounter=0;
        	iCharCallCounter=0;
    	}
    	
    }
    /**
     * Pairs with iStartCallCounter in characters; both are also reset to 0 when a text element
     * ends.
     */
    int iCharCallCounter=0;
    
    /**
     * Mostly closes containers and clears "current" references so that later elements are not
     * attached to a finished page, shot, transition or device.
     */
    public void endElement(String uri, String localName, String qName){
        if(localName.equalsIgnoreCase("pages") || localName.equalsIgnoreCase("ps"))
            _parsingPages = false;
        
        else if( localName.equalsIgnoreCase("cinematics") || localName.equalsIgnoreCase("cs"))
            _parsingCinematics = false;
        
        else if( localName.equalsIgnoreCase("scenes") || localName.equalsIgnoreCase("ss"))
            _parsingScenes = false;
        
        else if (localName.equalsIgnoreCase("scene") || localName.equalsIgnoreCase("s")){

            // The scene that ends is the last one added to the current cinematic page, since
            // startElement appends scenes in order.
            AFAveScene currentScene = currentCinematicPage.lastScene();
            // A scene of reader type 710 fills in the next scene of the last article only while
            // that article has no next scene yet, so the first such scene after an article wins
            // and later ones leave it unchanged.
            if (currentScene.getReaderType() == 710 && !currentCinematic.getArticles().isEmpty() && currentCinematic.lastArticle().getIdNextScene().equals("")) {
                AFAveArticle existingArticle = currentCinematic.lastArticle();
                existingArticle.setIdNextScene(currentScene.getSceneId());
            }
        }else if(localName.equals("types_reader") ){
        	// Text scenes that no reader range claimed become single-scene articles at the end of
        	// types_reader; Hashtable key order is not defined, so these articles may not follow
        	// document order.
        	Enumeration<String> e = tmpNotJoinArticles.keys();
            while (e.hasMoreElements()) {
                String k = e.nextElement();
                currentCinematic.addArticle(tmpNotJoinArticles.get(k));
            }
            // A fresh table keeps the articles of one types_reader block from being added again by
            // the next one.
            tmpNotJoinArticles = new Hashtable<String, AFAveArticle>();
        }else if( localName.equalsIgnoreCase("localizations") || localName.equalsIgnoreCase("l") )
            _parsingLocalizations = false;
        
        else if(localName.equalsIgnoreCase("shot") || localName.equalsIgnoreCase("sh")) {
        	// Clearing the shot stops later wait, move or zoom elements outside a shot from
        	// changing it, since those branches check _parsingShot.
        	currentSceneShot = null;
        	_parsingShot = false;
        }else if(localName.equalsIgnoreCase("text")){
        	// Resetting the buffers here makes the next text element start from an empty string
        	// instead of appending to this one.
        	_parsingText = false;
        	iStartCallCounter=0;
        	iCharCallCounter=0;
        	value="";
        	oldValue="";
        }else if(localName.equalsIgnoreCase("sceneTransitions") || localName.equalsIgnoreCase("sts")){
            _parsingSceneTransitions = false;
        }else if(localName.equalsIgnoreCase("sceneTransition") || localName.equalsIgnoreCase("st")){
        	currentSceneTransitionGroup = null;
        }else if(localName.equalsIgnoreCase("transition") || localName.equalsIgnoreCase("t")){
        	currentSceneTransition = null;
        }else if(localName.equalsIgnoreCase("parallel") || localName.equalsIgnoreCase("tp")){
        	// The value 230 is stored on the shot when a parallel element closes inside it; a
        	// later move or zoom in the same shot changes it to 235 or 234.
        	if (_parsingShot) {
        		currentSceneShot.transitionType = 230;
        	}
        }else if(localName.equals("devices") ){
        	_parsingDevices = false;
        }else if(_parsingDevices && (localName.equalsIgnoreCase("device") || localName.equalsIgnoreCase("d")) ){
            // Checked only while devices is open, so a "d" element elsewhere does not clear the
            // cinematic.
            currentCinematic = null;
        }else if(_parsingPages && _parsingCinematics && (localName.equalsIgnoreCase("page") || localName.equalsIgnoreCase("p"))){
            // Only a page inside cinematics has a current cinematic page to clear; page references
            // in the top-level pages list are not tracked.
            currentCinematicPage = null;
        }else if(localName.equalsIgnoreCase("aveComicsXML")){
        	// Copies the comic's own dictionary view into its info once the whole document is
        	// read, after all pages and cinematics exist.
        	comic.setComicInfo(comic.asDictionary());
        }
    }
    
    /**
     * Returns null if the document had neither an aveComicsXML nor a comic element.
     */
    public AFAveComic getComic(){
    	return comic;
    }
    /**
     * Shared with characters to build the text of the current text element across callbacks.
     */
    String value="",oldValue="";
    /**
     * Compared with iCharCallCounter in characters; this class sets it only to 0.
     */
    int iStartCallCounter=0;
    /**
     * Dispatches on the element name through one else-if chain, so the order of the tests matters
     * wherever a name matches more than one test, such as "t" or "ta".
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        
    	// A version attribute is stored as AVE_version only when it is present, and only if no
    	// comic exists yet.
    	if (localName.equalsIgnoreCase("aveComicsXML")){
    		String version = attributes.getValue("version");
    		// A comic created earlier by a comic element is kept, so an aveComicsXML element after
    		// it does not reset the parsed data.
    		if (comic == null) {
    			if (version == null) {
    				comic = new AFAveComic("");
    			}else{
    				comic = new AFAveComic(version);
    				comic.setInfoForKey(version, "AVE_version");
    			}
    		}// else <comicbook version="..." /> est optionnel.
    	}else if(localName.equalsIgnoreCase("comic") || localName.equalsIgnoreCase("c") ){
    		// The short tag name is the only signal of the short attribute vocabulary, and it
    		// stays in effect for the rest of the parse.
    		if(localName.equalsIgnoreCase("c"))
    			newStyle=true;
    		if(comic == null)
                comic = new AFAveComic("");
            // Each info entry is stored under a fixed key, so both vocabularies fill the same
            // Comic_ID, Publisher, Title, Cover and Orientation slots.
            comic.setComicId(attributes.getValue("id"));
    		// Only the names differ between the two branches: "title", "editor", "cover" and
    		// "advicedOrientation" become "tt", "ed", "co" and "ao".
    		if(!newStyle){
	            comic.setAFAveComicBookTitle(attributes.getValue("title"));            
	            comic.setInfoForKey(attributes.getValue("id"),"Comic_ID");            
	            comic.setInfoForKey(attributes.getValue("editor"),"Publisher");               
	            comic.setInfoForKey(attributes.getValue("title"),"Title");
	            comic.setInfoForKey(attributes.getValue("cover"),"Cover");
	            comic.setInfoForKey(attributes.getValue("advicedOrientation"),"Orientation");	            
    		}else{
    			comic.setAFAveComicBookTitle(attributes.getValue("tt"));            
	            comic.setInfoForKey(attributes.getValue("id"),"Comic_ID");            
	            comic.setInfoForKey(attributes.getValue("ed"),"Publisher");            
	            comic.setInfoForKey(attributes.getValue("tt"),"Title");
	            comic.setInfoForKey(attributes.getValue("co"),"Cover");
	            comic.setInfoForKey(attributes.getValue("ao"),"Orientation");
    		}
        }
        else if( localName.equalsIgnoreCase("localizations") || localName.equalsIgnoreCase("l") )
            _parsingLocalizations = true;
        
        else if((localName.equalsIgnoreCase("pages") || localName.equalsIgnoreCase("ps")) && !_parsingLocalizations)
        	_parsingPages =true;

        else if(localName.equalsIgnoreCase("cinematics") || localName.equalsIgnoreCase("cs"))
            _parsingCinematics = true;
        
        else if(localName.equalsIgnoreCase("scenes") || localName.equalsIgnoreCase("ss"))
            _parsingScenes = true;
        
        else if(localName.equalsIgnoreCase("sceneTransitions") || localName.equalsIgnoreCase("sTs"))
            _parsingSceneTransitions = true;

        else if(_parsingPages && !_parsingCinematics && !_parsingLocalizations && (localName.equalsIgnoreCase("page") || localName.equalsIgnoreCase("p")) ){
        //create page and add it to dictionary
        	float widthP=480;
        	// A page reference in the top-level pages list defaults to width 480 when the
        	// long-style width attribute is missing.
        	if(!newStyle)
                try{
        	// Float.parseFloat(null) throws NullPointerException, so a missing width lands in the
        	// catch, which logs every attribute of the element and keeps 480.
        	widthP=Float.parseFloat(attributes.getValue("width"));
                } catch (NullPointerException n) {
                    Log.e("parsig page width", "with=\"" + attributes.getValue("width") + "\"");
                    Log.e("parsig page width", "pageId=\"" + attributes.getValue("pageId") + "\"");
                    Log.e("parsig page width", "numbre d'atts=" + attributes.getLength());
                    Log.e("parsig page width", "<" + localName + " ");
                    for (int i = 0; i < attributes.getLength(); i++) {
                        Log.e("parsig page width", attributes.getQName(i) + " = " + attributes.getValue(i));
                        Log.e("parsig page width", "uri = " + attributes.getURI(i));
                    }
                }
        	else
        		widthP = Float.parseFloat(attributes.getValue("w"));
        	// Height has no default; a missing value throws from Float.parseFloat and ends the
        	// parse.
        	float height = Float.parseFloat(!newStyle?attributes.getValue("height"):attributes.getValue("h"));
        	Size size = new Size(widthP, height);
        	AFAvePageReference newPage;
        	// The page reference is keyed by its id so that pages inside cinematics can look up
        	// their size and color from it.
        	if(newStyle)
        		newPage = new AFAvePageReference(attributes.getValue("id"),attributes.getValue("n"),attributes.getValue("fn"), size);
        	else
               newPage = new AFAvePageReference( attributes.getValue("pageId"), attributes.getValue("name"), attributes.getValue("fileName"), size );
           // Only the long attribute name is read for color, in either vocabulary.
           if(attributes.getValue("backgroundColor") != null)
           {
               newPage.setBackgroundColor(attributes.getValue("backgroundColor"));
           }
            // Pages must be listed in pages before cinematics refer to them, because the cinematic
            // page branch looks them up by id.
            comic.addPage(newPage);
        }else if(_parsingPages && _parsingCinematics && (localName.equalsIgnoreCase("page") || localName.equalsIgnoreCase("p")) ){
            //create new instance of an AFAvePage by getting AFAvePageReference
        	AFAvePage newPage;
        	if(newStyle)
        		newPage=new AFAvePage(attributes.getValue("id"));
        	else
                newPage = new AFAvePage( attributes.getValue("pageId") );
            // Takes size and color from the top-level reference with the same id, which must
            // already exist.
            AFAvePageReference pRef = comic.pageWithId(newPage.pageId);
            newPage.setBackgroundColor(pRef.getBackgroundColor());
            newPage.setSize(pRef.getPageSize());
            currentCinematic.addPage(newPage);
            // Later scene and shot elements attach to this page until it ends.
            currentCinematicPage = newPage;
        }else if(_parsingSceneTransitions && _parsingCinematics && (localName.equalsIgnoreCase("sceneTransition") || localName.equalsIgnoreCase("sT"))){
        	// The targets string is kept on the group and in _currentTransitionGroupTargets for
        	// the child elements.
        	String targets= (!newStyle?attributes.getValue("targets"): attributes.getValue("ts")); 
        	AFAveSceneTransitionGroup newSceneTransitionGroup=new AFAveSceneTransitionGroup(targets);
            // The order is set only when the attribute is present and at least 0; a negative order
            // leaves the group's own default, and a non-numeric order throws.
            if ((!newStyle && (attributes.getValue("order") != null && Integer.parseInt(attributes.getValue("order")) >= 0))
            		|| newStyle && (attributes.getValue("o") != null && Integer.parseInt(attributes.getValue("o")) >= 0))
            	newSceneTransitionGroup.setOrder(Integer.parseInt(attributes.getValue(!newStyle?"order":"o")));
            currentCinematic.addTransitionGroup(newSceneTransitionGroup);
            // The transition group stays current until its end tag, so its child transitions and
            // breaks can read its targets.
            currentSceneTransitionGroup = newSceneTransitionGroup;//	currentSceneTransitionGroupfor target used when processing next sax elements
            this._currentTransitionGroupTargets = newSceneTransitionGroup._targets;    
        }else if(_parsingSceneTransitions && _parsingCinematics && (localName.equalsIgnoreCase("transition") || localName.equalsIgnoreCase("t"))){
            //create new transition with corresponding type
        	String type;
        	if (!newStyle)
        		type=attributes.getValue("type");
        	else
        		type=attributes.getValue("t");
            // Long style uses "type" and "target"; short style uses "t" and "ta", names that also
            // appear as element tags.
            String transitionTarget=attributes.getValue(!newStyle?"target":"ta");
            AFAveSceneTransition newSceneTransition=new AFAveSceneTransition(transitionTarget);
            // Any type other than appear or "a" counts as a disappear, direction 1, which is the
            // only direction the continue and break branch checks.
            if(type.equals("appear") || type.equals("a")){
                newSceneTransition.direction = 0;
                currentCinematic.addAppearTransition(newSceneTransition);
            }else{
                newSceneTransition.direction = 1;
                currentCinematic.addDisappearTransition(newSceneTransition);
                
            }
            // Effect elements inside this transition set its type, time and easing until the
            // transition ends.
            currentSceneTransition = newSceneTransition;
        }else if(_parsingSceneTransitions && _parsingCinematics && localName.equalsIgnoreCase("dissolve")){
        	Boolean hasTime;
        	Boolean hasEasing;
        	currentCinematic.transitionGroupForTargets(_currentTransitionGroupTargets);
        	String sourcePageId="";
            String targetPageId="";
            // Targets are split at the first ";", so "s1;s2" gives source "s1" and target "s2";
            // without ";" both ids stay empty.
            if(_currentTransitionGroupTargets.contains(";") ){
                sourcePageId=_currentTransitionGroupTargets.substring(0, _currentTransitionGroupTargets.indexOf(";") );
                targetPageId=_currentTransitionGroupTargets.substring(_currentTransitionGroupTargets.indexOf(";")+1);
            }
            AFAveSceneTransition disappearType=new AFAveSceneTransition(sourcePageId);
            AFAveSceneTransition appearType=new AFAveSceneTransition(targetPageId);
            // A dissolve is stored as a pair of transitions, a fade out on the source scene and a
            // fade in on the target, sharing one time and easing.
            disappearType.setType("fade_out");
            disappearType.direction=1;
            appearType.setType("fade_in");
            appearType.direction=0;
          //get duration and easing
            
            hasTime = (!newStyle?(attributes.getValue("time")!=null)&&(Float.parseFloat(attributes.getValue("time")) > 0):
            	(attributes.getValue("t")!=null)&&(Float.parseFloat(attributes.getValue("t")) > 0));
            // Time and easing are copied only when present and above 0, so a missing or zero value
            // leaves the transitions' defaults; a non-numeric value throws.
            hasEasing = (!newStyle?(attributes.getValue("easing")!=null)&&(Integer.parseInt(attributes.getValue("easing")) > 0):
            	(attributes.getValue("e")!=null)&&(Integer.parseInt(attributes.getValue("e")) > 0));
            if(hasTime){
            	appearType.time = Float.parseFloat(!newStyle?attributes.getValue("time"):attributes.getValue("t"));
                disappearType.time = Float.parseFloat(!newStyle?attributes.getValue("time"):attributes.getValue("t"));
            }
            if(hasEasing){
            	appearType.easing = Integer.parseInt(!newStyle?attributes.getValue("easing"):attributes.getValue("e"));
            	disappearType.easing= Integer.parseInt(!newStyle?attributes.getValue("easing"):attributes.getValue("e"));
            } 
            // The disappear half is added before the appear half.
            currentCinematic.addDisappearTransition(disappearType);
            currentCinematic.addAppearTransition(appearType);
        }else if(currentSceneTransition != null && currentSceneTransition.direction == 1 && (localName.equalsIgnoreCase("continue") || localName.equalsIgnoreCase("continue_same_line") || localName.equalsIgnoreCase("break"))){
        	// These tags mark how text flows out of the scene named by the current disappear
        	// transition; that scene must already have been parsed, since it is looked up by id.
        	if (localName.equalsIgnoreCase("continue")) {
        		AFAveScene scene = currentCinematic.getSceneForID(currentSceneTransition.target);
                scene.textTransition = "continue";
            }else if (localName.equalsIgnoreCase("continue_same_line")) {
                AFAveScene scene = currentCinematic.getSceneForID(currentSceneTransition.target);
                scene.textTransition = "continue_same_line";
            }else if(localName.equalsIgnoreCase("break")){
        		 AFAveScene scene = currentCinematic.getSceneForID(currentSceneTransition.target);
                 scene.textTransition = "break";
                 // A break with a target group of the form "source;next" also sets the scene's
                 // next scene to the part after ";", for example "s4" from "s3;s4".
                 if (currentSceneTransitionGroup.getTarget().contains(";")) {
                     scene.nextSceneId = currentSceneTransitionGroup.getTarget().substring(currentSceneTransitionGroup.getTarget().indexOf(";")+1);
                 }
            }	
        }else if((_parsingSceneTransitions && _parsingCinematics && (localName.equalsIgnoreCase("appear") || localName.equalsIgnoreCase("ta")))|| (localName.equalsIgnoreCase("disappear") || localName.equalsIgnoreCase("td") || localName.equalsIgnoreCase("dissapear") || localName.equalsIgnoreCase("fade_in") || localName.equalsIgnoreCase("tfi")
                || localName.equalsIgnoreCase("fade_out") || localName.equalsIgnoreCase("tfo")
                || localName.equalsIgnoreCase("move_from_right") || localName.equalsIgnoreCase("tmfr")|| localName.equalsIgnoreCase("move_from_left") || localName.equalsIgnoreCase("tmfl")
                || localName.equalsIgnoreCase("move_from_top") || localName.equalsIgnoreCase("tmft")|| localName.equalsIgnoreCase("move_from_bottom") || localName.equalsIgnoreCase("tfmb")
                || localName.equalsIgnoreCase("move_to_right") || localName.equalsIgnoreCase("tmtr")|| localName.equalsIgnoreCase("move_to_left") || localName.equalsIgnoreCase("tmtl")
                || localName.equalsIgnoreCase("move_to_top") || localName.equalsIgnoreCase("tmtt")|| localName.equalsIgnoreCase("move_to_bottom") || localName.equalsIgnoreCase("tmtb")))
        {
            //get all types, easy way
            if (localName.equalsIgnoreCase("disappear") || localName.equalsIgnoreCase("dissapear")|| localName.equalsIgnoreCase("td"))
                currentSceneTransition.setType("disappear");
            else if (localName.equalsIgnoreCase("appear") || localName.equalsIgnoreCase("ta"))
                currentSceneTransition.setType("appear");
            else if (localName.equalsIgnoreCase("continue"))
                currentSceneTransition.setType("continue");
            else if (localName.equalsIgnoreCase("break"))
                currentSceneTransition.setType("break");
            else if (localName.equalsIgnoreCase("fade_in") || localName.equalsIgnoreCase("tfi"))
                currentSceneTransition.setType("fade_in");
            else if (localName.equalsIgnoreCase("fade_out") || localName.equalsIgnoreCase("tfo"))
                currentSceneTransition.setType("fade_out");
            else if (localName.equalsIgnoreCase("move_from_right") || localName.equalsIgnoreCase("tmfr"))
                currentSceneTransition.setType("move_from_right");
            else if (localName.equalsIgnoreCase("move_from_left") || localName.equalsIgnoreCase("tmfl"))
                currentSceneTransition.setType("move_from_left");
            else if (localName.equalsIgnoreCase("move_from_top") || localName.equalsIgnoreCase("tmft"))
                currentSceneTransition.setType("move_from_top");
            else if (localName.equalsIgnoreCase("move_from_bottom") || localName.equalsIgnoreCase("tfmb"))
                currentSceneTransition.setType("move_from_bottom");
            else if (localName.equalsIgnoreCase("move_to_right") || localName.equalsIgnoreCase("tmtr"))
                currentSceneTransition.setType("move_to_right");
            else if (localName.equalsIgnoreCase("move_to_left") || localName.equalsIgnoreCase("tmtl"))
                currentSceneTransition.setType("move_to_left");
            else if (localName.equalsIgnoreCase("move_to_top") || localName.equalsIgnoreCase("tmtt"))
                currentSceneTransition.setType("move_to_top");
            else if (localName.equalsIgnoreCase("move_to_bottom") || localName.equalsIgnoreCase("tmtb"))
                currentSceneTransition.setType("move_to_bottom");
        	
            //get time and easing
            Boolean hasTime = (!newStyle?(attributes.getValue("time")!=null)&&(Float.parseFloat(attributes.getValue("time")) > 0):
            	(attributes.getValue("t")!=null)&&(Float.parseFloat(attributes.getValue("t")) > 0));
            // As with dissolve, time and easing are applied only when present and positive, so
            // each value is parsed twice, once to test and once to store.
            Boolean hasEasing = (!newStyle?(attributes.getValue("easing")!=null)&&(Integer.parseInt(attributes.getValue("easing")) > 0):
            	(attributes.getValue("e")!=null)&&(Integer.parseInt(attributes.getValue("e")) > 0));
            // These set fields on currentSceneTransition, which must be non-null, so effect
            // elements are read only inside a transition element.
            if(hasTime){
                currentSceneTransition.time = Float.parseFloat(!newStyle?attributes.getValue("time"):attributes.getValue("t"));
            }
            if(hasEasing){
                currentSceneTransition.easing = Integer.parseInt(!newStyle?attributes.getValue("easing"):attributes.getValue("e"));
            }
         }else if(localName.equals("devices") ){
        	 // Devices are recognized only by the exact lowercase name "devices".
        	 _parsingDevices = true;
         }else if(_parsingDevices && (localName.equalsIgnoreCase("device") || localName.equalsIgnoreCase("d")) ){
            //get the device the most similar and use its convention to determine orientation
        	String deviceType;
        	if(!newStyle)
        		deviceType=attributes.getValue("type");
        	else
        		deviceType=attributes.getValue("t");
            AFAveDevice newDevice ;
            // Exact list matches come first; an unknown type ending in "-H" is treated as
            // landscape, one ending in "-V" as portrait, and any other unknown type as landscape,
            // each logged.
            if(portraitDevices.contains(deviceType)) {
            	newDevice = AFAveDevice.iPhonePortrait();
            } else if (landscapeDevices.contains(deviceType)) {
            	newDevice = AFAveDevice.iPhoneLandscape();
            } else {//try to treat like the other parser
                if (deviceType.endsWith("-H")) {
                	newDevice = AFAveDevice.iPhoneLandscape();
                	Log.e("Unsupported device", "Treating unknow device: " + deviceType + " as landscape...");
                }else if(deviceType.endsWith("-V")){
                	newDevice = AFAveDevice.iPhonePortrait();
                	Log.e("Unsupported device", "Treating unknow device: " + deviceType + " as portrait...");
                } else {
                	newDevice = AFAveDevice.iPhoneLandscape();
                	Log.e("Unsupported device", "Treating unknow device: " + deviceType + " as landscape...");
                }
            }
            // Each device gets its own cinematic, registered in the comic under the device id and
            // made current for the elements it contains.
            AFAveCinematic newCinematic = new AFAveCinematic(comic.comicID, newDevice);
            comic.addCinematic(newCinematic, newDevice.getDeviceID());
            currentCinematic = newCinematic;
         }else if(localName.equalsIgnoreCase("scene") || localName.equalsIgnoreCase("s")){
            // A video scene is skipped entirely, so no scene is added and its attributes are not
            // read.
            if(attributes.getValue("type") != null && attributes.getValue("type").equals("video"))
                return;
            //create new scene and get basic arguments
            float width;
            float height;

            String id = attributes.getValue("id");
            AFAveScene scene = new AFAveScene(id);
            // Scene width and height are fractions of the page size; short style truncates the
            // width to an int, so 0.5 of a 333-wide page gives 166 rather than 166.5, while height
            // keeps its fraction.
            if(!newStyle)
                width = Float.parseFloat(attributes.getValue("width")) * currentCinematicPage._width;
            else
            	width = (int) (Float.parseFloat(attributes.getValue("w")) * currentCinematicPage._width);
            scene.setAbsoluteWidth(width);
            if (!newStyle)
            		height = Float.parseFloat(attributes.getValue("height")) * currentCinematicPage._height;
            else
            		height = Float.parseFloat(attributes.getValue("h")) * currentCinematicPage._height;
            scene.setAbsoluteHeight(height);
            
            String widthFile=attributes.getValue("widthFile");
            String heightFile=attributes.getValue("heightFile");
            
            // File sizes may be written with a decimal part, which is cut at the first ".", so
            // "640.0" gives 640; a missing attribute leaves the scene's file size unset.
            if(widthFile!=null){
            	int w;
            	if(widthFile.contains("."))
                	w=Integer.parseInt(widthFile.substring(0, widthFile.indexOf(".")));
                else
                	w=Integer.parseInt(widthFile);
            	scene.setFileWidth(w);
            }
            
            if(heightFile!=null){
            	int h;
            	if(heightFile.contains("."))
                	h=Integer.parseInt(heightFile.substring(0, heightFile.indexOf(".")));
                else
                	h=Integer.parseInt(heightFile);
            	scene.setFileHeight(h);
            }
            float x;
            float y;
            x = Float.parseFloat(attributes.getValue("x"));
            y = Float.parseFloat(attributes.getValue("y"));
            
            float right;
            float bottom;
            // The scene rectangle uses the raw relative values, not the scaled ones, so x 0.1 and
            // width 0.5 give right 0.6.
            right = x + Float.parseFloat(!newStyle?attributes.getValue("width"):attributes.getValue("w"));
            bottom = y + Float.parseFloat(!newStyle?attributes.getValue("height"):attributes.getValue("h"));
            scene.setSceneRect(new RectF(x, y, right, bottom));
            scene.setFileName(attributes.getValue(!newStyle?"fileName":"fn"));
            
            // With backgroundColorActive missing or "false" the scene takes the page color;
            // otherwise it takes backgroundColor with "#" prepended, if present.
            if(attributes.getValue("backgroundColorActive") == null || attributes.getValue("backgroundColorActive").equals("false"))
            {
                scene.setBackgroundColor(currentCinematicPage.getBackgroundColor());
            }
            else
            {
                if(attributes.getValue("backgroundColor") != null)
                    scene.setBackgroundColor("#" + attributes.getValue("backgroundColor"));
            }
            if(currentCinematicPage == null)
            	Log.d("parser","currentcinematicPAge =null!!");
            currentCinematicPage.addScene(scene);
            
            
        }else if( (localName.equalsIgnoreCase("shot") || localName.equalsIgnoreCase("sh")) ){
            AFAveSceneShot sceneShot;
            float x;
            float y;
            float width;
            float height;
            float right;
            float bottom;
            // Shot coordinates are used as given, without scaling by the page, so x 10 and width
            // 20 give right 30.
            sceneShot = new AFAveSceneShot();
            x = Float.parseFloat(attributes.getValue("x"));
            y = Float.parseFloat(attributes.getValue("y"));
            width = Float.parseFloat(!newStyle?attributes.getValue("width"):attributes.getValue("w"));
            height = Float.parseFloat(!newStyle?attributes.getValue("height"):attributes.getValue("h"));
            right = x + width;
            bottom = y + height;
            sceneShot.setShotRect( new RectF(x,y,right,bottom) );
            Boolean hasAlignement;
            // Alignment falls back to 105 when it is missing or not above 0.
            hasAlignement = !newStyle?(attributes.getValue("align")!=null)&&(Integer.parseInt(attributes.getValue("align")) > 0):
            (attributes.getValue("a")!=null)&&(Integer.parseInt(attributes.getValue("a")) > 0);
            int align;
            if(hasAlignement)
            	align=Integer.parseInt(!newStyle?attributes.getValue("align"):attributes.getValue("a"));
            else 
            	align=105;
            sceneShot.setAlignment(align);    
            // A shot belongs to the last scene added to the current page.
            currentCinematicPage.lastScene().addShot(sceneShot);
            currentSceneShot = sceneShot;
            _parsingShot = true;
        }
        else if(localName.equalsIgnoreCase("zoneText")){
        	// A text zone counts only inside a shot, whose plain shot it wraps.
        	if (_parsingShot) {
        		// The wrapper replaces the scene's last shot and becomes currentSceneShot, so the
        		// characters callback stores the text on it.
        		currentSceneShot = new AFAveTextShot(currentSceneShot, attributes.getValue("backgroundColor"));
        		AFAveScene currentScene = currentCinematicPage.lastScene();
        		currentScene.replaceLastShot(currentSceneShot);
        		currentScene.isTextScene = true;
        		// Each text scene first becomes a provisional article; a later reader range
        		// removes it, or the end of types_reader adds it to the cinematic as is.
        		AFAveArticle newTmpArticle = new AFAveArticle(currentScene);
        		newTmpArticle.setIdNextScene(currentScene.nextSceneId);
        		tmpNotJoinArticles.put(currentScene.getSceneId(), newTmpArticle);
        	}
        }
        else if(localName.equalsIgnoreCase("text")){
        	_parsingText=true;
        }else if(localName.equalsIgnoreCase("wait") || localName.equalsIgnoreCase("tw")){
        	Boolean hasTime;
        	hasTime = !newStyle?(attributes.getValue("time")!=null)&&(Float.parseFloat(attributes.getValue("time")) > 0):
        		(attributes.getValue("t")!=null)&&(Float.parseFloat(attributes.getValue("t")) > 0);
        	// Wait, move and zoom change the current shot only inside a shot element and only when
        	// their time is present and above 0.
        	if (_parsingShot && hasTime) {
        		float time = Float.parseFloat(!newStyle?attributes.getValue("time"):attributes.getValue("t"));
        		currentSceneShot.waitTime = time;
        	}
        }else if (localName.equalsIgnoreCase("move") || localName.equalsIgnoreCase("tm")) {
        	Boolean hasTime;
        	Boolean hasEasing;
        	hasTime = !newStyle?(attributes.getValue("time")!=null)&&(Float.parseFloat(attributes.getValue("time")) > 0):
        		(attributes.getValue("t")!=null)&&(Float.parseFloat(attributes.getValue("t")) > 0);
        	hasEasing = !newStyle?(attributes.getValue("easing")!=null)&&(Integer.parseInt(attributes.getValue("easing")) > 0):
        		(attributes.getValue("e")!=null)&&(Integer.parseInt(attributes.getValue("e")) > 0);
        	if (_parsingShot) {
            	// Only a shot still holding 230 from a parallel element changes here, so whichever
            	// of move or zoom comes first after it decides between 235 and 234.
            	if (currentSceneShot.transitionType == 230 ) currentSceneShot.transitionType = 235;
            	if (hasTime) {
            		float time = Float.parseFloat(!newStyle?attributes.getValue("time"):attributes.getValue("t"));
                	currentSceneShot.moveTime = time;
            	}
            	if (hasEasing) {
            		int easing = Integer.parseInt(!newStyle ?attributes.getValue("easing"):attributes.getValue("e"));
                	currentSceneShot.moveEasing = easing;
            	}
        	}
        }else if (localName.equalsIgnoreCase("zoom") || localName.equalsIgnoreCase("tz")) {
        	Boolean hasTime;
        	Boolean hasEasing;
        	hasTime = !newStyle?(attributes.getValue("time")!=null)&&(Float.parseFloat(attributes.getValue("time")) > 0):
        		(attributes.getValue("t")!=null)&&(Float.parseFloat(attributes.getValue("t")) > 0);
        	hasEasing = !newStyle?(attributes.getValue("easing")!=null)&&(Integer.parseInt(attributes.getValue("easing")) > 0):
        		(attributes.getValue("e")!=null)&&(Integer.parseInt(attributes.getValue("e")) > 0);
        	if (_parsingShot) {
            	// Mirrors the move branch with 234 and the zoom fields; a zoom that follows a move
            	// does not change 235.
            	if (currentSceneShot.transitionType == 230 ) currentSceneShot.transitionType = 234;
            	if (hasTime) {
            		float time = Float.parseFloat(!newStyle?attributes.getValue("time"):attributes.getValue("t"));
                	currentSceneShot.zoomTime = time;
            	}
            	if (hasEasing) {
            		int easing = Integer.parseInt(!newStyle ?attributes.getValue("easing"):attributes.getValue("e"));
                	currentSceneShot.zoomEasing = easing;
            	}
        	}
        }
        else if (!localName.equalsIgnoreCase("types_reader") && (localName.equalsIgnoreCase("reader") || localName.equalsIgnoreCase("content")) ){
        	// Both reader and content tags are accepted; a missing type attribute throws from
        	// Integer.parseInt.
        	if (Integer.parseInt(attributes.getValue("type")) == 711) {
        		Vector<AFAveScene> tmp_tds= new Vector<AFAveScene>();
        		// Returns a pair in which index 0 is the scene index within a page and index 1 is
        		// the page index, as the loop below uses them.
        		int[] tempScene = currentCinematic.pageScenePosition(attributes.getValue("start_scene"));
        		AFAveScene currentScene = null;
        		AFAvePage currentPage;
        		boolean isEnd = false;
        		
        		// Walks scenes in reading order from start_scene until end_scene has been handled
        		// or the last scene of the last page is passed; for example A, B on one page and C
        		// on the next, with a break after B and end C, gives an article [A, B] and then an
        		// article [C].
        		while ((currentScene == null || !currentScene.getSceneId().equals(attributes.getValue("end_scene"))) && !isEnd) {
        			currentPage = currentCinematic.pageAtIndex(tempScene[1]);
        			currentScene = currentPage.scenes.get(tempScene[0]);
        			currentScene.setReaderType(Integer.parseInt(attributes.getValue("type")));
        			// A scene claimed by a range is no longer a standalone provisional article.
        			if (tmpNotJoinArticles.get(currentScene.getSceneId()) != null) {
        				tmpNotJoinArticles.remove(currentScene.getSceneId());
        			}
        			
        			tmp_tds.add(currentScene);
        			// A break or the end scene closes the scenes gathered so far into one article,
        			// whose next scene comes from the closing scene.
        			if (Integer.parseInt(attributes.getValue("type"))==711 && (currentScene.textTransition.equals("break") || currentScene.getSceneId().equals(attributes.getValue("end_scene")))) {
        				if (Integer.parseInt(attributes.getValue("type"))==711) {
        					// The article gets its own copy because tmp_tds is cleared and reused
        					// for the next run of scenes.
        					AFAveArticle newArticle = new AFAveArticle(new Vector<AFAveScene>(tmp_tds));//clone du vecteur
        					newArticle.setIdNextScene(currentScene.nextSceneId);
        					lastArticle = newArticle;
        					currentCinematic.addArticle(newArticle);
        				}
        				tmp_tds.clear();
        			}
        			
        			// Moves to the next scene on the page, then to the first scene of the next
        			// page, and flags the end after the last scene of the last page.
        			if (tempScene[0] < currentPage.sceneCount() - 1) {
        				tempScene[0]++;
        			}else if (tempScene[1] < currentCinematic.pageCount() - 1) {
        				tempScene[0] = 0;
        				tempScene[1]++;
        			}else {
        				isEnd = true;
        			}
				}
        	}else{
        		// A reader of any other type links the previous 711 article to its start_scene;
        		// nothing changes when no such article exists yet.
        		if (lastArticle != null) {
    				lastArticle.setIdNextScene(attributes.getValue("start_scene"));
    			}
        	}
        }
    }

}
