/*
 * A page as an ordered list of scenes plus an ID, position, size and background colour. Scene
 * navigation mirrors page navigation in AveCinematic: an ID is resolved by a case-insensitive
 * scan, then the neighbour is taken by the found object's index in the Vector. That order is the
 * order of addScene calls or of the Vector given to setScenes.
 */
package com.ralvavan.xml.screen;

import java.util.Vector;

public class  AvePage
{
		/**
		 * Starts empty, so the first and last accessors return null rather than failing before any
		 * scene is added.
		 */
		private Vector<AveScene> _scenes = new Vector<AveScene>();
        private float	_height;
        private String	_pageID;
        private int _position;
        private String	_backgroundColor;
        private float	_width;

        public void	addScene(AveScene scene)
        {
        	_scenes.add(scene);
        }
        
        
        public String	getBackgroundColor()
        {
        	return _backgroundColor;
        }
        public AveScene	getFirstScene()
        {
        	if (_scenes.size() > 0)
        		return _scenes.firstElement();
        	else
        		return null;
        }
        
        public float	getHeight()
        {
        	return _height;
        }
        
        public AveScene	getLastScene()
        {
        	if (_scenes.size() > 0)
        		return _scenes.lastElement();
        	else
        		return null;
        }
        
        public AveScene	getNextScene(String sceneID)
        {
        	AveScene scene = getScene(sceneID);
        	if (scene != null)
        	{
        		// One past the found index. At the last scene this equals size and the method
        		// returns null, e.g. with 4 scenes and a match at 3, index 4 gives null.
        		int index = _scenes.indexOf(scene) + 1;
        		if (index < _scenes.size())
        			return _scenes.elementAt(index);
        		else
        			return null;
        	}
    		else
    			return null;
        }
        
        public String	getPageID()
        {
        	return _pageID;
        }
        
        public int	getPosition()
        {
        	return _position;
        }
        
        public AveScene	getPreviousScene(String sceneID)
        {
        	AveScene scene = getScene(sceneID);
        	if (scene != null)
        	{
        		// At the first scene this is -1, so null is returned instead of calling elementAt
        		// with a negative index.
        		int index = _scenes.indexOf(scene) - 1;
        		if (index >= 0)
        			return _scenes.elementAt(index);
        		else
        			return null;
        	}
    		else
    			return null;
        }
        
        /**
         * Keeps scanning after a match, so when IDs repeat ignoring case the last one is returned.
         * Every scene must have a non-null ID.
         */
        public AveScene	getScene(String sceneID)
        {
        	AveScene sceneOK = null;
        	for (AveScene scene : _scenes)
        		if (scene.getSceneID().equalsIgnoreCase(sceneID))
        			sceneOK = scene;
        	return sceneOK;
        }
        
        public Vector<AveScene> getScenes() 
        {
			return _scenes;
		}
        
        public float	getWidth()
        {
        	return _width;
        }
        
        

        public void	setBackgroundColor(String bgColor)
        {
        	_backgroundColor = bgColor;
        }
        
        public void setHeight(float value)
        {
        	_height = value;
        }
        
        public void setPageID(String aval)
        {
        	_pageID = aval;
        }
        
        public void setPosition(int value)
        {
        	_position = value;
        }
        
        public void setScenes(Vector<AveScene> scenes)
        {
        	_scenes = scenes;
        }
        
        
        public void	setWidth(float value)
        {
        	_width = value;
        }
}
