/*
 * Stand-in for the LRS client classes the TinCan PingServer uses (lrs, http, messaging packages
 * of a TinCan client not served for this build): only the members PingServer calls.
 */
package messaging;

/**
 * An HTTP message of the LRS client: for a request, the resource (subject), the content type
 * (method) and the HTTP method (title); for an answer, the status code.
 */
public class Message2 {

    private String _subject;
    private String _method;
    private String _title;
    private int _statusCode;

    public String getSubject() {
        return _subject;
    }

    public void setSubject(String subject) {
        _subject = subject;
    }

    public String getMethod() {
        return _method;
    }

    public void setMethod(String method) {
        _method = method;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public int getStatusCode() {
        return _statusCode;
    }

    public void setStatusCode(int statusCode) {
        _statusCode = statusCode;
    }
}
