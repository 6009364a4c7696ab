/*
 * Stand-in for the hit store of the AT Internet (Xiti) tagging SDK, of which com.at is a copy and
 * which is not served for this build: only the members com.at.ATTag calls.
 */
package store;

import com.at.ATParams;

/**
 * A hit to send: its parameters (the URL is built from them) or its URL. A hit read from the
 * offline store has its store identifier as type.
 */
public class Hit {

    public static final int TYPE_NONE = -1;

    private final ATParams _params;
    private final boolean _online;
    private final int _type;
    private String _url;
    private boolean _sent;

    public Hit(ATParams params, boolean online, int type) {
        _params = params;
        _online = online;
        _type = type;
    }

    public Hit(String url, boolean online, int type) {
        this((ATParams) null, online, type);
        _url = url;
    }

    public ATParams getParams() {
        return _params;
    }

    public int getType() {
        return _type;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }

    public boolean isSent() {
        return _sent;
    }
}
