package com.ralvavan.utils.web.server;

import java.util.List;

/**
 * Told of the requests the reader's embedded web server receives.
 */
public interface WebServerControllerListener {

    /**
     * @return true when the request was handled here and the server has nothing left to do
     */
    boolean onRequestReceived(NanoHTTPD.IHTTPSession session);

    /**
     * @param pathStringList the files the request body was saved to
     */
    void onRequestSaved(List<String> pathStringList);
}
