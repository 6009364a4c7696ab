/*
 * Receives an HTTPRequest with its ConnectionResponse, a string-keyed map of request infos, and
 * two strings named from and target.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.ConnectionResponse;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.utils.web.HTTPRequest;

import java.util.Map;

public interface OnRequestSentListener {

    void onRequestSent(HTTPRequest request, ConnectionResponse connectionResponse, Map<String, Object> requestInfos, String from, String target);
}
