package com.ralvavan.utils.web.server;

import java.util.Map;

/**
 * Told of the quiz results to send to a learning record store.
 */
public interface QuizzWebServerControllerListener extends WebServerControllerListener {

    /**
     * @param uriMap values are the paths of the files holding the statements to send
     */
    void onRequestReceived(String endPoint, String userName, String password, Map<String, String> uriMap);

    /**
     * @param tincanMap the quiz data a statement is built from
     */
    void onRequestReceived(Map<String, Object> tincanMap);
}
