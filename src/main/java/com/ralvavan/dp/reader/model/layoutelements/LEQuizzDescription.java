/*
 * Describes a quiz element. It holds an activity id, name and description, flags for auto-save and
 * tracking, and limits on attempts and scores. It also keeps the ids of the layout elements and
 * attempt boxes that belong to the quiz, and action lists keyed by quiz event name. getActivityId
 * writes a default id into the field when none has been set.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import android.text.TextUtils;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LEQuizzDescription extends LayoutElementDescription {

	private static final long serialVersionUID = 1L;
	
	protected String _activityId;
	protected String _activityName;
	protected String _activityDescription;

	protected boolean _isAutoSaved;
	protected boolean _useTincan;

	protected int _maxAttempt;
	protected int _maxScore;
	protected int _passScore;

	/**
	 * Ids are kept in insertion order, and duplicates are allowed.
	 */
	protected List<String> _layoutElementIds;
	
	/**
	 * Holds one action list for each quiz event string.
	 */
	private Map<String, List<AveActionDescription>> _aveActionDescriptions;
	
	private List<String> _attemptBoxesList;

	/**
	 * Node name under which the attempt box ids are stored.
	 */
	public static final String NODE_ATTEMPT_BOXES_LIST = "attemptBoxesList";

	public LEQuizzDescription() {
		super();

		_layoutElementIds = new ArrayList<String>();
		
		_aveActionDescriptions = new HashMap<String, List<AveActionDescription>>();
		_attemptBoxesList = new ArrayList<String>();
	}

	public void addAttemptBoxId(String id)
	{
		_attemptBoxesList.add(id);
	}

	/**
	 * Replaces, rather than extends, any list already stored for the same event. The list is kept
	 * by reference.
	 */
	public void addAveActionDescriptions(String quizzEvent, List<AveActionDescription> actions)
	{
		_aveActionDescriptions.put(quizzEvent, actions);
	}

	public void addLayoutElementId(String layoutElementId)
	{
		_layoutElementIds.add(layoutElementId);
	}

	public String getActivityDescription() {
		return _activityDescription;
	}

	/**
	 * @return the activityId
	 */
	public String getActivityId() {
		// TextUtils.isEmpty is true for null or "", so an unset or empty id is replaced by a fixed
		// default. That default is stored in the field, so later calls return it without any
		// further change.
		if (TextUtils.isEmpty(_activityId)) {
			_activityId = "http://undefined.activity.id";
		}

		return _activityId;
	}

	/**
	 * @return the _activityName
	 */
	public String getActivityName() {
		return _activityName;
	}

	public List<String> getAttemptBoxesList()
	{
		return _attemptBoxesList;
	}

	/**
	 * Returns null for an event that has no stored list.
	 */
	public List<AveActionDescription> getAveActionDescriptionFromType(String quizzEvent)
	{
		return _aveActionDescriptions.get(quizzEvent);
	}

	public List<String> getLayoutElementIds()
	{
		return _layoutElementIds;
	}

	/**
	 * @return the _maxAttempt
	 */
	public int getMaxAttempt() {
		return _maxAttempt;
	}

	/**
	 * @return the _maxScore
	 */
	public int getMaxScore() {
		return _maxScore;
	}

	/**
	 * @return the _passScore
	 */
	public int getPassScore() {
		return _passScore;
	}

	/**
	 * @return the _isAutoSaved
	 */
	public boolean isAutoSaved() {
		return _isAutoSaved;
	}

	/**
	 * @return the _useTincan
	 */
	public boolean isUseTincan() {
		return _useTincan;
	}

	/**
	 * @param description
	 *            the _activityDescription to set
	 */
	public void setActivityDescription(String description) {
		this._activityDescription = description;
	}

	/**
	 * @param activityId
	 *            the activityId to set
	 */
	public void setActivityId(String activityId) {
		this._activityId = activityId;
	}

	/**
	 * @param activityName
	 *            the _activityName to set
	 */
	public void setActivityName(String activityName) {
		this._activityName = activityName;
	}

	/**
	 * @param isAutoSaved
	 *            the _isAutoSaved to set
	 */
	public void setAutoSave(boolean isAutoSaved) {
		// Stores the flag that isAutoSaved returns.
		this._isAutoSaved = isAutoSaved;
	}

	/**
	 * @param maxAttempt
	 *            the _maxAttempt to set
	 */
	public void setMaxAttempt(int maxAttempt) {
		this._maxAttempt = maxAttempt;
	}

	/**
	 * @param maxScore
	 *            the _maxScore to set
	 */
	public void setMaxScore(int maxScore) {
		this._maxScore = maxScore;
	}

	/**
	 * @param passScore
	 *            the _passScore to set
	 */
	public void setPassScore(int passScore) {
		this._passScore = passScore;
	}


	/**
	 * @param useTincan
	 *            the _useTincan to set
	 */
	public void setUseTincan(boolean useTincan) {
		this._useTincan = useTincan;
	}
}
