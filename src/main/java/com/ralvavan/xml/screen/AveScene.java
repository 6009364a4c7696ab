/*
 * A scene within a page: an ordered list of shots, bounds as an Android RectF, an ID, its parent
 * page's ID and colour and file strings. Shot lookup and previous or next navigation work like
 * scene navigation in AvePage, by a case-insensitive ID scan and then the Vector index.
 * isShotExisting checks the shot count and the first shot's bounds against the unit rectangle 0,0
 * to 1,1.
 */
package com.ralvavan.xml.screen;

import android.graphics.RectF;

import java.util.Vector;

public class AveScene {
	private Vector<AveShot> _shots = new Vector<AveShot>();

	private String _backgroundColor;
	private String _backgroundColorActive;
	private String _fileName;
	private String _parentPageID;
	private int _position;
	/**
	 * The RectF is stored as given, so later changes to that object show through here.
	 */
	private RectF _sceneBounds;
	private String _sceneID;
	private String _type;

	public void addShot(AveShot shot) {
		this._shots.add(shot);
	}

	public String getBackgroundColor() {
		return _backgroundColor;
	}

	public String getBackgroundColorActive() {
		return _backgroundColorActive;
	}

	public String getFileName() {
		return _fileName;
	}

	public AveShot getFirstShot() {
		if (_shots.size() > 0)
			return _shots.firstElement();
		else
			return null;
	}

	public AveShot getLastShot() {
		if (_shots.size() > 0)
			return _shots.lastElement();
		else
			return null;
	}

	public AveShot getNextShot(String shotID) {
		AveShot shot = getShot(shotID);
		if (shot != null) {
			int index = _shots.indexOf(shot) + 1;
			if (index < _shots.size())
				return _shots.elementAt(index);
			else
				return null;
		} else
			return null;
	}

	public String getParentPageID() {
		return _parentPageID;
	}

	public int getPosition() {
		return _position;
	}

	public AveShot getPreviousShot(String shotID) {
		AveShot shot = getShot(shotID);
		if (shot != null) {
			int index = _shots.indexOf(shot) - 1;
			if (index >= 0)
				return _shots.elementAt(index);
			else
				return null;
		} else
			return null;
	}

	public RectF getSceneBounds() {
		return _sceneBounds;
	}

	public String getSceneID() {
		return _sceneID;
	}

	/**
	 * The last case-insensitive match wins; each shot needs a non-null ID.
	 */
	public AveShot getShot(String shotID) {
		AveShot shotOK = null;
		for (AveShot shot : _shots)
			if (shot.getShotID().equalsIgnoreCase(shotID))
				shotOK = shot;
		return shotOK;
	}

	public Vector<AveShot> getShots() {
		return _shots;
	}

	public String getType() {
		return _type;
	}

	/**
	 * True when there are several shots or the single shot does not cover
	 * the whole unit rectangle.
	 */
	public boolean isShotExisting() {
		// Null from getFirstShot means there are no shots, which yields false.
		AveShot shot = getFirstShot();
		if (shot == null)
			return false;
		// Uses exact float comparison. One shot with bounds 0,0,1,1 gives false, 0,0,0.5,1 gives
		// true, and two shots give true without reading any bounds. When there is exactly one
		// shot, its bounds must be non-null.
		return (_shots.size() > 1 || shot.getShotBounds().left != 0 || shot
				.getShotBounds().top != 0 || shot.getShotBounds().right != 1 || shot
				.getShotBounds().bottom != 1);
	}

	public void setBackgroundColor(String bgColor) {
		_backgroundColor = bgColor;
	}

	public void setBackgroundColorActive(String bgColor) {
		_backgroundColorActive = bgColor;
	}

	public void setFileName(String fileName) {
		_fileName = fileName;
	}

	/**
	 * @param parentPageID
	 *            ID of Page containing the scene
	 */
	public void setParentPageID(String parentPageID) {
		_parentPageID = parentPageID;
	}

	public void setPosition(int value) {
		_position = value;
	}

	public void setSceneBounds(RectF rect) {
		_sceneBounds = rect;
	}

	public void setSceneID(String sceneID) {
		_sceneID = sceneID;
	}

	/**
	 * Replaces the list by reference, so the given Vector becomes this scene's shot list.
	 */
	public void setShots(Vector<AveShot> shots) {
		_shots = shots;
	}

	public void setType(String type) {
		_type = type;
	}
}
