/*
 * Settings for a TinCan LRS. The endpoint, username, password and enabled flag are read from a map
 * with defaults "", "", "" and false, and every other non-null entry goes to the inherited
 * metadata map. The string constructor parses JSON into a map and takes the same path.
 */
package com.ralvavan.dp.connection.education.model;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.JSONUtils;
import com.google.gson.JsonParser;

import java.util.Map;

public class TincanData extends EducationData {

	//PARAMS KEY
	public static final String TINCAN_ENDPOINT_PARAMS = "endpoint";
	public static final String TINCAN_USERNAME_PARAMS = "username";
	public static final String TINCAN_PASSWORD_PARAMS = "password";
	public static final String TINCAN_ENABLE_PARAMS = "enabled";
	
	/**
	 * No initialisers here: parsing runs from the superclass constructor before this class's
	 * initialisers, so an initialiser would overwrite the parsed value.
	 */
	protected String _userName;
	protected String _password;
	protected boolean _enable;
	
	
	  public TincanData(Map valuesMap) {
        super(valuesMap);

    }

    public TincanData(String json) {
        super(json);

    }

    public TincanData() {
        super();
    }

    @Override
	void parseEducationData(String json) {

		JsonParser jsonParser = new JsonParser();
		Map<String, Object> valuesMap = JSONUtils.createMapFromJsonObject(jsonParser.parse(json).getAsJsonObject());

		parseEducationData(valuesMap);
	}

	@Override
	void parseEducationData(Map<String, Object> valuesMap) {

		// For a null or empty map the endpoint stays "" from the base class, the name and password
		// stay null, and the flag stays false.
		if (valuesMap != null && !valuesMap.isEmpty()) {
            _endpoint = CollectionsUtils.optStringFromMap(valuesMap, TincanData.TINCAN_ENDPOINT_PARAMS, "");
            _userName = CollectionsUtils.optStringFromMap(valuesMap, TincanData.TINCAN_USERNAME_PARAMS, "");
            _password = CollectionsUtils.optStringFromMap(valuesMap, TincanData.TINCAN_PASSWORD_PARAMS, "");
            _enable = CollectionsUtils.optBooleanFromMap(valuesMap, TincanData.TINCAN_ENABLE_PARAMS, false);

            for (Map.Entry<String, Object> entry : valuesMap.entrySet()) {
				addMapEntry(entry.getKey(), entry.getValue());
			}
		}
	}

	private void addMapEntry(String key, Object value) {
		// Skips null keys or values and the four parsed keys, so {"endpoint":"e","timeout":30}
		// leaves only timeout in the metadata.
		if (key == null || value == null || key.equals(TINCAN_ENDPOINT_PARAMS) || key.equals(TINCAN_USERNAME_PARAMS)
				|| key.equals(TINCAN_PASSWORD_PARAMS) || key.equals(TINCAN_ENABLE_PARAMS))
			return;
		_metaData.put(key, value);
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String _password) {
		this._password = _password;
	}

	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		_userName = userName;
	}

	public boolean isEnable() {
		return _enable;
	}

	public void setEnable(boolean enable) {
		_enable = enable;
	}

}
