/*
 * Turns one issue's decoded key/value map into typed fields: the constructor reads plain values
 * with defaults, converts second-based timestamps into Date objects, then hands the nested
 * "resources" map to parseResources and the "sources" list to parseSources. parseResources
 * reconciles each single resource id with its matching id list, so input carrying either form
 * yields both. Getters expose the parsed values; availability and the three title fields can still
 * be replaced afterwards through setters.
 */
package com.ralvavan.dp.connection.model;

import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An issue data object
 */
public final class IssueInfo {
	
	private String _id;
	private String _name;
	private String _description;
	private String _htmlDescription;
	private int _version;
	private String _type;
	private String _sku;
	private String _titleBundleId;
	private String _titleId;
	private String _titleName;
	private String _number;
	private boolean _test;
	private boolean _acquired;
	private boolean _inLibrary;
	private boolean _acquirableViaSubscription;
	private boolean _restrictedAccess;
	private ConnectionGlobals.IssueAvailability _availability;
	private Date _publicationDate;
	private Date _endPublicationDate;
	private List<String> _headlines;
	private Map<String, Object> _metadata;
	
	private String _coverId;
	private String _thumbnailId;
	private String _summaryId;
	private String _previewId;
	private List<String> _coverIds;
	private List<String> _thumbnailIds;
	private List<String> _summaryIds;
	private List<String> _previewIds;
	
	private List<SourceInfo> _sourceInfos;
	private TitleInfo _titleInfo;
	
	/**
	 * Missing keys leave strings null, the version 0 and every flag false; only the resource ids
	 * and lists fall back to empty values instead of null.
	 */
	public IssueInfo(Map<String, Object> issueMap) {
		_id = CollectionsUtils.optStringFromMap(issueMap, "id", null);
		_name = CollectionsUtils.optStringFromMap(issueMap, "name", null);
		_description = CollectionsUtils.optStringFromMap(issueMap, "description", null);
		_htmlDescription = CollectionsUtils.optStringFromMap(issueMap, "htmlDescription", null);
		_version = CollectionsUtils.optIntFromMap(issueMap, "version", 0);
		_type = CollectionsUtils.optStringFromMap(issueMap, "typeId", null);
		_sku = CollectionsUtils.optStringFromMap(issueMap, "sku", null);
		_titleBundleId = CollectionsUtils.optStringFromMap(issueMap, "titleBundleId", null);
		_titleId = CollectionsUtils.optStringFromMap(issueMap, "titleId", null);
		_titleName = CollectionsUtils.optStringFromMap(issueMap, "titleName", null);
		_number = CollectionsUtils.optStringFromMap(issueMap, "number", null);
		_test = CollectionsUtils.optBooleanFromMap(issueMap, "test", false);
		_acquired = CollectionsUtils.optBooleanFromMap(issueMap, "acquired", false);
		_inLibrary = CollectionsUtils.optBooleanFromMap(issueMap, "inAppLibrary", false);
		_acquirableViaSubscription = CollectionsUtils.optBooleanFromMap(issueMap, "acquirableViaSubsciption", false);
		_restrictedAccess = CollectionsUtils.optBooleanFromMap(issueMap, "restrictedAccess", false);
		
		_availability = ConnectionGlobals.IssueAvailability.getIssueAvailability(CollectionsUtils.optStringFromMap(issueMap, "availability", ""));
		
		// The map holds seconds since the epoch while Date expects milliseconds, hence the factor
		// of 1000: 60 becomes 60000 ms. A missing value defaults to -1, giving a Date at -1000 ms.
		long publicationDate = CollectionsUtils.optLongFromMap(issueMap, "publicationDate", -1);
		_publicationDate = new Date(publicationDate * 1000L);

		//if no endDate, we set null
		long endDate = CollectionsUtils.optLongFromMap(issueMap, "endDate", 0);
		// A missing, zero or negative endDate leaves the end date null, so callers of
		// getEndPublicationDate must handle null.
		_endPublicationDate = endDate > 0 ? new Date(endDate * 1000L) : null; 
		_headlines = CollectionsUtils.optStringListFromMap(issueMap, "headlines", new ArrayList<String>());
		// The metadata map is kept by reference, not copied; an absent key leaves it null.
		_metadata = (HashMap<String, Object>) issueMap.get("metadata");
		
		//Resources part - default value
		_coverId = "";
		_thumbnailId = "";
		_summaryId = "";
		_previewId = "";
		_coverIds = new ArrayList<String>();
		_thumbnailIds = new ArrayList<String>();
		_summaryIds = new ArrayList<String>();
		_previewIds = new ArrayList<String>();

		// parseSources must run after _id is assigned, since every SourceInfo it builds receives
		// this issue's id.
		parseResources(CollectionsUtils.optHashMapFromMap(issueMap, "resources", null));
		parseSources(CollectionsUtils.optHashMapListFromMap(issueMap, "sources", null));
	}
	
	@SuppressWarnings("unchecked")
	private void parseResources(Map<String, Object> resourcesMap) {
		// Returning here keeps the empty defaults set by the constructor.
		if (resourcesMap == null || resourcesMap.size() <= 0) {
			return;
		}

		_coverId = CollectionsUtils.optStringFromMap(resourcesMap, "coverId", "");
		_thumbnailId = CollectionsUtils.optStringFromMap(resourcesMap, "thumbnailId", "");
		_summaryId = CollectionsUtils.optStringFromMap(resourcesMap, "summaryId", "");
		_previewId = CollectionsUtils.optStringFromMap(resourcesMap, "previewId", "");

		_coverIds = CollectionsUtils.optStringListFromMap(resourcesMap, "coverIds", new ArrayList<String>());
		_thumbnailIds = CollectionsUtils.optStringListFromMap(resourcesMap, "thumbnailIds", new ArrayList<String>());
		_summaryIds = CollectionsUtils.optStringListFromMap(resourcesMap, "summaryIds", new ArrayList<String>());
		_previewIds = CollectionsUtils.optStringListFromMap(resourcesMap, "previewIds", new ArrayList<String>());

		// When only the list is given, its first entry becomes the single id: coverId "" with
		// coverIds ["a", "b"] yields coverId "a".
		if (TextUtils.isEmpty(_coverId) && _coverIds.size() > 0) {
			_coverId = _coverIds.get(0);
		}

		if (TextUtils.isEmpty(_thumbnailId) && _thumbnailIds.size() > 0) {
			_thumbnailId = _thumbnailIds.get(0);
		}

		if (TextUtils.isEmpty(_summaryId) && _summaryIds.size() > 0) {
			_summaryId = _summaryIds.get(0);
		}

		if (TextUtils.isEmpty(_previewId) && _previewIds.size() > 0) {
			_previewId = _previewIds.get(0);
		}

		// The reverse case: a single id with an empty list seeds the list, so coverId "c" with no
		// coverIds yields coverIds ["c"].
		if (!TextUtils.isEmpty(_coverId) && _coverIds.size() == 0) {
			_coverIds.add(_coverId);
		}

		if (!TextUtils.isEmpty(_thumbnailId) && _thumbnailIds.size() == 0) {
			_thumbnailIds.add(_thumbnailId);
		}

		if (!TextUtils.isEmpty(_summaryId) && _summaryIds.size() == 0) {
			_summaryIds.add(_summaryId);
		}

		if (!TextUtils.isEmpty(_previewId) && _previewIds.size() == 0) {
			_previewIds.add(_previewId);
		}
	}
	
	private void parseSources(List<HashMap<String, Object>> sources) {
		// The list is created before the null check, so after construction getSourceInfos returns
		// an empty list rather than null when there are no sources.
		_sourceInfos = new ArrayList<SourceInfo>();
		if (sources == null || sources.isEmpty()) {
			return;
		}

		for (HashMap<String, Object> sourceInfo : sources) {
			// Each source is built from its own map plus the "appId" key name and this issue's id.
			SourceInfo source = new SourceInfo(sourceInfo, "appId", _id);
			_sourceInfos.add(source);
		}
	}

	public ConnectionGlobals.IssueAvailability getAvailability() {
		return _availability;
	}
	
	/**
	 * 
	 * @return a cover id
	 */
	public String getCoverId() {
		return _coverId;
	}
	
	/**
	 * 
	 * @return all cover ids
	 */
	public List<String> getCoverIds() {
		// The internal list itself is returned, so changes made by the caller show up in this
		// object.
		return _coverIds;
	}
	
	public String getDescription() {
		return _description;
	}
	
	public Date getEndPublicationDate() {
		return _endPublicationDate;
	}
	
	public List<String> getHeadlines() {
		return _headlines;
	}
	
	public String getHtmlDescription() {
		return _htmlDescription;
	}
	
	public String getId() {
		return _id;
	}
	
	public Map<String, Object> getMetadata() {
		return _metadata;
	}
	
	public String getName() {
		return _name;
	}
	
	public String getNumber() {
		return _number;
	}
	
	/**
	 * 
	 * @return a preview id
	 */
	public String getPreviewId() {
		return _previewId;
	}
	
	/**
	 * 
	 * @return all preview ids
	 */
	public List<String> getPreviewIds() {
		return _previewIds;
	}
	
	public Date getPublicationDate() {
		return _publicationDate;
	}
	
	public String getSku() {
		return _sku;
	}
	
	public List<SourceInfo> getSourceInfos() {
		return _sourceInfos;
	}
	
	/**
	 * 
	 * @return a summary id
	 */
	public String getSummaryId() {
		return _summaryId;
	}
	
	/**
	 * 
	 * @return all summary ids
	 */
	public List<String> getSummaryIds() {
		return _summaryIds;
	}
	
	/**
	 * 
	 * @return a thumbnail id
	 */
	public String getThumbnailId() {
		return _thumbnailId;
	}
	
	/**
	 * 
	 * @return all thumbnail ids
	 */
	public List<String> getThumbnailIds() {
		return _thumbnailIds;
	}
	
	public String getTitleBundleId() {
		return _titleBundleId;
	}
	
	public String getTitleId() {
		return _titleId;
	}
	
	public TitleInfo getTitleInfo() {
		return _titleInfo;
	}
	
	public String getTitleName() {
		return _titleName;
	}

	public String getType() {
		return _type;
	}
	
	public int getVersion() {
		return _version;
	}

	public boolean isAcquirableViaSubscription() {
		return _acquirableViaSubscription;
	}
	
	public boolean isAcquired() {
		return _acquired;
	}
	
	public boolean isInLibrary() {
		return _inLibrary;
	}
	
	public boolean isRestrictedAccess() {
		return _restrictedAccess;
	}
	
	public boolean isTest() {
		return _test;
	}
	
	public void setAvailability(ConnectionGlobals.IssueAvailability availability) {
		_availability = availability;
	}

	public void setTitleBundleId(String titleBundleId) {
		_titleBundleId = titleBundleId;
	}

	public void setTitleId(String titleId) {
		_titleId = titleId;
	}

	public void setTitleName(String titleName) {
		_titleName = titleName;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append(_name);
		builder.append(", type:");
		builder.append(_type);
		builder.append(", sku:");
		builder.append(_sku);
		builder.append(", titleInfoNull?");
		builder.append(_titleInfo == null);
		builder.append(", aquired:");
		builder.append(_acquired);
		builder.append(", inLibrary:");
		builder.append(_inLibrary);
		builder.append(", metadatasNull?");
		builder.append(_metadata == null || _metadata.size() == 0);
		builder.append("]");
		return builder.toString();
	}
}
