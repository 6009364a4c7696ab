/*
 * Abstract education-service settings made of an endpoint and a metadata map. The JSON and map
 * constructors call the subclass parse methods during construction, after this class's fields
 * exist but before any subclass field initialisers run.
 */
package com.ralvavan.dp.connection.education.model;

import java.util.HashMap;
import java.util.Map;

public abstract class EducationData {

	protected String _endpoint = "";
	protected Map<String, Object> _metaData = new HashMap<String, Object>();

	public EducationData() {
		super();
	}
	
	public EducationData(String json) {
        this();
		parseEducationData(json);
	}

	public EducationData(Map valuesMap) {
        this();
		parseEducationData(valuesMap);
	}

	abstract void parseEducationData(String json);

	abstract void parseEducationData(Map<String, Object> valuesMap);

	public String getEndpoint() {
		return _endpoint;
	}

	public void setEndpoint(String endpoint) {
		_endpoint = endpoint;
	}

	public Map<String, Object> getMetaData() {
		return _metaData;
	}

}
