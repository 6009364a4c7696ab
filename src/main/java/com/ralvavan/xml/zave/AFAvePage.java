/*
 * Holds a page's pixel size and its ordered scenes. Scene rectangles are fractions of the page,
 * and shot rectangles are fractions of their scene. Coordinate methods multiply through both
 * levels to get page pixels and return a shot's center as an offset from the page center, plus a
 * radius. Hit testing finds the first scene containing a point, then asks that scene for a shot
 * index.
 */
package com.ralvavan.xml.zave;

import android.graphics.PointF;

import com.ralvavan.playeranime.AFAvePlayerRenderer;

import java.util.Vector;

public class AFAvePage {
	
	public String pageId;
	public float	_width, _height;

	public Vector<AFAveScene> scenes;
	
	/**
	 * Default RGB of 1,1,1; the getter returns this array itself, not a copy.
	 */
	private float[] _backgroundColor = {1.0f, 1.0f, 1.0f}; 
	
	public AFAvePage(String pageId) {
		this.pageId = pageId;
		this.scenes = new Vector<AFAveScene>();
	}
	
	public void addScene(AFAveScene s) {
		if (s == null)
			return;
		// Stamps this page's id onto the scene, overwriting any id it already had.
		s.setPageId(pageId);
		this.scenes.add(s);
	}
	
	
	public AFAveScene firstScene() {
		return scenes.size() > 0 ? scenes.get(0) : null;
	}
	
	
	public float[] getBackgroundColor() {
		return _backgroundColor;
	}
	
	
	/**
	 * The scene index must be in range and the scene must have a shot, because nulls from
	 * sceneAtIndex or firstShot are dereferenced. For example, a 1000x2000 page with scene rect
	 * (left 0.1, top 0.2, width 0.5, height 0.25) and shot rect (0.2, 0.4, 0.5, 0.4) gives x=200,
	 * y=600, w=250, h=200. That returns (-175, -300), and the radius is 80 when screenRatio is 1.5
	 * or 100 when it is 0.5.
	 */
	public float[] getFirstShotCoords(int sceneIndex) {
		float[]	coords = new float[3];
		float	x,y;
		float	w,h;
		
		
		AFAveScene scene = this.sceneAtIndex(sceneIndex);
		float sceneTop = scene.getSceneRect().left * this._width;
		float sceneLeft = scene.getSceneRect().top * this._height;
		AFAveSceneShot shot = scene.firstShot();
		x = sceneTop + shot.getShotRect().left * scene.getSceneRect().width() * this._width;
		y = sceneLeft + shot.getShotRect().top * scene.getSceneRect().height() * this._height;
		w = shot.getShotRect().width() * scene.getSceneRect().width() * this._width;
		h = shot.getShotRect().height() * scene.getSceneRect().height() * this._height;
		
		float x_center = x + w/2f;
		float y_center = y + h/2f;
		
		// If the screen is proportionally flatter than the shot (ratio below h/w), the radius is
		// fitted to half the height; otherwise it is 0.32 of the width.
		float radius = AFAveDevice.screenRatio < (h/w) ? h * 0.5f : w * 0.32f;
		coords[0] = x_center - this._width/2f;
		coords[1] = y_center - this._height/2f;
		coords[2] = radius;
		return coords;
	}
	
	
	public String getPageId() {
		return pageId;
	}


	/**
	 * Float division, so a zero height gives infinity or NaN instead of throwing.
	 */
	public float getRatio() {
		return _width/_height;
	}
	
	
	/**
	 * x and y must be in the same units as the scene rects. The first scene in list order that
	 * contains the point wins. Both results are -1 when no scene matches.
	 */
	public int[] getSceneShotIndexForPoint(float x, float y) {
		int[] sceneShot = new int[2];
		
		// first search the scene
		sceneShot[0] = -1;
		for (int i=0; i < this.sceneCount() && sceneShot[0] == -1; i++) {
			AFAveScene scene = this.sceneAtIndex(i);
			if (scene.getSceneRect().contains(x, y))
				sceneShot[0] = i; // scene found
		}
		
		// then the shot
		sceneShot[1] = -1;
		if (sceneShot[0] != -1) {
			AFAveScene scene = this.sceneAtIndex(sceneShot[0]);
			// A fresh PointF is passed because indexOfShotWithPoint rescales its argument in
			// place. That call returns the shot containing the point, else the one with the
			// nearest corner, else 0 when the scene has no shots.
			PointF tmp = new PointF(x,y);
			sceneShot[1] = scene.indexOfShotWithPoint(tmp);
		}
		return sceneShot;	
	}

	
	public float[] getShotCoords(int sceneIndex, int shotIndex) {
		float[]	coords = new float[3];
		float	x,y;
		float	w,h;
		
		AFAveScene scene = this.sceneAtIndex(sceneIndex);
		float sceneTop = scene.getSceneRect().left * this._width;
		float sceneLeft = scene.getSceneRect().top * this._height;
		
		// An index past the end falls back to the first shot. A negative index is not caught here.
		if (shotIndex >= scene.shotCount())
			shotIndex = 0;
		AFAveSceneShot shot = scene.shots().get(shotIndex);
		
		x = sceneTop + shot.getShotRect().left * scene.getSceneRect().width() * this._width;
		y = sceneLeft + shot.getShotRect().top * scene.getSceneRect().height() * this._height;
		w = shot.getShotRect().width() * scene.getSceneRect().width() * this._width;
		h = shot.getShotRect().height() * scene.getSceneRect().height() * this._height;
		
		float x_center = x + w/2f;
		float y_center = y + h/2f;
		
		float radius = AFAveDevice.screenRatio < (h/w) ? (h * 0.5f ) : (w * 0.32f);
		coords[0] = x_center - this._width/2f;
		coords[1] = y_center - this._height/2f;
		coords[2] = radius;
		return coords;

	}
	
	
	/**
	 * Vector.lastElement throws NoSuchElementException on an empty page, unlike firstScene, which
	 * returns null.
	 */
	public AFAveScene lastScene() {
		return scenes.lastElement();
	}
	
	public AFAveScene sceneAtIndex(int index) {
		AFAveScene scene = null;
		if(index < scenes.size() && index >= 0)
			scene = scenes.get(index);

		return scene;
	}
	
	public int sceneCount() {
		if (scenes.isEmpty()) {
			return 0;
		}
		else {
			return scenes.size();
		}
	}
	
	
	/**
	 * The returned Vector is a new container, so adding to or removing from it leaves this page's
	 * scene order unchanged.
	 */
	public Vector<AFAveScene> scenes() {
		return new Vector<AFAveScene>(scenes);
	}
		
	
	public void setBackgroundColor(String hexaColor) {
		_backgroundColor = AFAvePlayerRenderer.hexaTofloatColor(hexaColor);
	}
	
	
	public void setBackgroundColor(float[] rgb) {
		_backgroundColor = rgb;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public void setSize(Size size) {
		_width = size.width;
		_height = size.height;
	}
	
	@Override
	public String toString() {
		String s = "\n Page id= " + pageId + " scenes:\n " + this.scenes.toString();
		return s;
	}


}
