/*
 * Carries one server reply: the ConnectionError that callers check for NoError, plus an optional
 * decoded data map. All fields start null. getDataMap returns what setDecryptedDataMap stored, and
 * the URL and encrypted-map fields are set only when a caller chooses to.
 */
package com.ralvavan.dp.connection;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.HashMap;

public class ConnectionResponse {
	private String _urlRequest = null;
	private HashMap<String, Object> _cryptData = null;
	private HashMap<String, Object> _dataMap = null;
	private ConnectionError _connectionErrorType = null;

	public HashMap<String, Object> getEncryptedData() {
		return _cryptData;
	}

	public void setEncryptedDataMap(HashMap<String, Object> cryptData) {
		_cryptData = cryptData;
	}

	public HashMap<String, Object> getDataMap() {
		return _dataMap;
	}

	/**
	 * Pairs with getDataMap, not with getEncryptedData.
	 */
	public void setDecryptedDataMap(HashMap<String, Object> dataMap) {
		_dataMap = dataMap;
	}

	public String getURLRequest() {
		return _urlRequest;
	}

	public void setURLRequest(String urlRequest) {
		_urlRequest = urlRequest;
	}

	public ConnectionError getConnectionError() {
		return _connectionErrorType;
	}

	public void setConnectionError(ConnectionError connectionErrorType) {
		_connectionErrorType = connectionErrorType;
	}
}
