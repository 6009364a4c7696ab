/*
 * Stand-in for the TinCan (xAPI) Java library, com.rusticisoftware.tincan, which is not served
 * from Maven Central for this build: only the members the app calls, written from its callers.
 */
package com.rusticisoftware.tincan;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * A learning record store reached over HTTP: statements are POSTed to [endpoint]statements.
 */
public class RemoteLRS {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final TCAPIVersion _version;
    private URL _endpoint;
    private String _username;
    private String _password;
    private String _auth;

    public RemoteLRS(TCAPIVersion version) {
        _version = version;
    }

    public TCAPIVersion getVersion() {
        return _version;
    }

    /**
     * @param endpoint base url of the LRS; a missing final "/" is added
     */
    public void setEndpoint(String endpoint) throws MalformedURLException {
        _endpoint = new URL(endpoint.endsWith("/") ? endpoint : endpoint + "/");
    }

    public URL getEndpoint() {
        return _endpoint;
    }

    public void setUsername(String username) {
        _username = username;
        _auth = null;
    }

    public void setPassword(String password) {
        _password = password;
        _auth = null;
    }

    /**
     * @param auth the whole Authorization header value
     */
    public void setAuth(String auth) {
        _auth = auth;
    }

    public String getAuth() {
        if (_auth == null && _username != null) {
            String credentials = _username + ":" + (_password == null ? "" : _password);
            return "Basic " + Base64.encodeToString(credentials.getBytes(UTF_8), Base64.NO_WRAP);
        }
        return _auth;
    }

    /**
     * Sends the statement.
     *
     * @return true when the LRS stored it (2xx answer)
     */
    public boolean saveStatement(Statement statement) throws IOException {
        byte[] body = statement.toJSON(_version, false).getBytes(UTF_8);
        int status = send("statements", "POST", "application/json", body);
        return status >= 200 && status < 300;
    }

    /**
     * Sends a request to [endpoint]resource.
     *
     * @return the HTTP status of the answer
     */
    protected int send(String resource, String method, String contentType, byte[] body) throws IOException {
        if (_endpoint == null) {
            throw new IOException("No LRS endpoint");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(_endpoint, resource).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Experience-API-Version", _version.toString());
            if (getAuth() != null) {
                connection.setRequestProperty("Authorization", getAuth());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream outputStream = connection.getOutputStream();
                try {
                    outputStream.write(body);
                } finally {
                    outputStream.close();
                }
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
