/*
 * Builds one AnimationDescription from an animation element and its path of pathPoint children.
 * startElement creates the description and copies whichever attributes are present. It also
 * fetches the description's Path when a path opens and stores each point with its anchor and two
 * direction handles. When the path closes, endElement joins consecutive points with cubic Bezier
 * segments on that Path. The closing animation tag then publishes the description for
 * getAnimation.
 */
package com.ralvavan.dp.reader.parser;

import android.graphics.Path;

import com.ralvavan.dp.reader.model.AnimationDescription;
import com.ralvavan.dp.reader.model.Constants;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AVEAnimationParser extends DefaultHandler {

	/**
	 * One path point: an anchor plus the handle used on the segment arriving at it (left) and the
	 * handle used on the segment leaving it (right).
	 */
	private class BezierPath {
		
		public BezierPath(float anchorX, float anchorY,	float leftDirectionX, float leftDirectionY, float rightDirectionX, float rightDirectionY) {
			this.anchorX = anchorX;
			this.anchorY = anchorY;
			this.leftDirectionX = leftDirectionX;
			this.leftDirectionY = leftDirectionY;
			this.rightDirectionX = rightDirectionX;
			this.rightDirectionY = rightDirectionY;
		}
		
		float anchorX;
		float anchorY;
		float leftDirectionX;
		float leftDirectionY;
		float rightDirectionX;
		float rightDirectionY;
	}
	
	/**
	 * Finished description, set only when the animation tag closes; getAnimation returns null
	 * before that.
	 */
	private AnimationDescription _animation;
	
	/**
	 * Description being filled while the animation element is open.
	 */
	private AnimationDescription _currentAnimation;

	private Path _currentPath;

    /**
     * Points of the current animation, reset by each animation start tag and appended to by each
     * pathPoint tag.
     */
    private List<BezierPath> _paths;

	public AVEAnimationParser () {
		super();
	}
	
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
    	super.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        
        if (localName.equals("animation")) {
        	// Clearing the path stops later pathPoint tags from being collected once the animation
        	// has closed.
        	_currentPath = null;
        	_animation = _currentAnimation;
        }
        else if (localName.equals("path")) {
        	// create path
        	if (_paths.size() > 1 && _currentPath != null) {
        		// join consecutive points with cubic Bezier segments
        		BezierPath currentPoint;
        		BezierPath nextPoint;
			
        		// n points give n-1 segments. With P0, P1 and P2 the loop adds a curve with
        		// controls P0.right and P1.left to P1.anchor, then one with P1.right and P2.left
        		// to P2.anchor. A single point adds nothing.
        		for (int i = 0; i < _paths.size() - 1; i++) {
				
	        		currentPoint = _paths.get(i);
	        		nextPoint = _paths.get(i + 1);

	        		_currentPath.cubicTo(currentPoint.rightDirectionX, currentPoint.rightDirectionY, nextPoint.leftDirectionX, nextPoint.leftDirectionY, nextPoint.anchorX, nextPoint.anchorY);
        		}
        	}
        }
    }
    
    /**
     * Return an AnimationDescription instance
     * 
     * @return AnimationDescription
     */
    public AnimationDescription getAnimation() {
    	return _animation;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        if (localName.equals("animation")) {
        	_paths = new ArrayList<BezierPath>();
        	_currentAnimation = new AnimationDescription();
        	
        	if (attributes.getValue("duration") != null) {
            	// Duration is read in seconds and stored as whole milliseconds, so "1.5" becomes
            	// 1500.
            	_currentAnimation.setDuration((int)(Constants.parseFloat(attributes.getValue("duration")) * 1000));
        	}
        	if (attributes.getValue("loop") != null) {
            	_currentAnimation.setLoop(Constants.parseBoolean(attributes.getValue("loop")));
        	}
        	if (attributes.getValue("autoPlay") != null) {
            	_currentAnimation.setAutoPlay(Constants.parseBoolean(attributes.getValue("autoPlay")));
        	}
        	if (attributes.getValue("xOffset") != null) {
            	_currentAnimation.setOffsetX(Constants.parseFloat(attributes.getValue("xOffset")));
        	}
        	if (attributes.getValue("yOffset") != null) {
            	_currentAnimation.setOffsetY(Constants.parseFloat(attributes.getValue("yOffset")));
        	}
        	if (attributes.getValue("delay") != null) {
        		 // Delay uses the same seconds-to-milliseconds conversion, so "0.25" becomes 250.
        		 _currentAnimation.setDelay((int)(Constants.parseFloat(attributes.getValue("delay")) * 1000));
        	}
        	if (attributes.getValue("direction") != null) {
            	// The direction attribute is read as a boolean and stored as the reversed flag.
            	_currentAnimation.setReversed(Constants.parseBoolean(attributes.getValue("direction")));
        	}
        	if (attributes.getValue("easeFunction") != null) {
            	_currentAnimation.setEasin(Constants.parseInt(attributes.getValue("easeFunction")));
        	}
        	if (attributes.getValue("scaleX") != null) {
            	_currentAnimation.setScaleX(Constants.parseFloat(attributes.getValue("scaleX")));
        	}
        	if (attributes.getValue("scaleY") != null) {
            	_currentAnimation.setScaleY(Constants.parseFloat(attributes.getValue("scaleY")));
        	}
        	if (attributes.getValue("fade") != null) {
            	_currentAnimation.setAlphaAnimType(Constants.parseInt(attributes.getValue("fade")));
        	}
        	if (attributes.getValue("repeat") != null) {
            	_currentAnimation.setRepeatCount(Constants.parseInt(attributes.getValue("repeat")));
        	}
        }
        else if (localName.equals("path")) {
        	if (_currentAnimation != null) {
        		// Segments are later drawn onto the Path that getPath returns. A path tag outside
        		// an animation fetches no path, and its points are ignored.
        		_currentPath = _currentAnimation.getPath();
        	}
        }
        else if (localName.equals("pathPoint") && _currentPath != null) {
        	
    		// Missing coordinates default to 0.
    		float anchorX = 0;
    		float anchorY = 0;
    		float leftDirectionX = 0;
    		float leftDirectionY = 0;
    		float rightDirectionX = 0;
    		float rightDirectionY = 0;
    		
    		if (attributes.getValue("anchorX") != null) {
    			anchorX = Constants.parseFloat(attributes.getValue("anchorX"));
    		}
        	if (attributes.getValue("anchorY") != null) {
        		anchorY = Constants.parseFloat(attributes.getValue("anchorY"));
        	}
        	if (attributes.getValue("leftDirectionX") != null) {
        		leftDirectionX = Constants.parseFloat(attributes.getValue("leftDirectionX"));
        	}
        	if (attributes.getValue("leftDirectionY") != null) {
        		leftDirectionY = Constants.parseFloat(attributes.getValue("leftDirectionY"));
        	}
        	if (attributes.getValue("rightDirectionX") != null) {
        		rightDirectionX = Constants.parseFloat(attributes.getValue("rightDirectionX"));
        	}
        	if (attributes.getValue("rightDirectionY") != null) {
        		rightDirectionY = Constants.parseFloat(attributes.getValue("rightDirectionY"));
        	}
        	
        	// Points are kept in document order, which fixes the order of the segments.
        	_paths.add(new BezierPath(anchorX, anchorY, leftDirectionX, leftDirectionY, rightDirectionX, rightDirectionY));
        }
    }
    
}
