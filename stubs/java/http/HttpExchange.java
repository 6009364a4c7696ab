/*
 * Stand-in for the LRS client classes the TinCan PingServer uses (lrs, http, messaging packages
 * of a TinCan client not served for this build): only the members PingServer calls.
 */
package http;

import messaging.Message2;

/**
 * A request sent to the LRS with its answer.
 */
public class HttpExchange {

    private Message2 _request;
    private Message2 _response;
    private boolean _success;

    public Message2 getRequest() {
        return _request;
    }

    public void setRequest(Message2 request) {
        _request = request;
    }

    public Message2 getResponse() {
        return _response;
    }

    public void setResponse(Message2 response) {
        _response = response;
    }

    public boolean isSuccess() {
        return _success;
    }

    public void setSuccess(boolean success) {
        _success = success;
    }
}
