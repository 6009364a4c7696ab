/*
 * Action of type SPECIAL_ACTION_TYPE_GOTOSCENE that holds a scene ID string, an int article ID, a
 * scene type string and a zone. The factory builds it for "goToScene" or "-23".
 */
package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.Constants;

public class AveActionGoToScene extends AveActionDescription {

	private String _sceneId;
	private int _articleId;
	private String _scenetype;
	private Constants.Rect _zone;

	/**
	 * The article ID starts at -1 and the scene ID at null; the scene type and the zone also stay
	 * null until set.
	 */
	public AveActionGoToScene() {
		super(SPECIAL_ACTION_TYPE_GOTOSCENE);
		_articleId = -1;
		_sceneId = null;
	}

	public int getArticleId() {
		return _articleId;
	}

	public String getSceneId() {
		return _sceneId;
	}

	public String getSceneType() {
		return _scenetype;
	}

	public Constants.Rect getZone() {
		return _zone;
	}

	public void setArticleId(int articleId) {
		_articleId = articleId;
	}

	public void setSceneId(String sceneId) {
		_sceneId = sceneId;
	}

	public void setSceneType(String scenetype) {
		_scenetype = scenetype;
	}

	public void setZone(Constants.Rect zone) {
		_zone = zone;
	}

	private static final long serialVersionUID = -1614537307531577576L;
}
