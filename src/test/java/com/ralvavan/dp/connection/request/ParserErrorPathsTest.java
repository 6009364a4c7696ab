/*
 * Drives the connection layer's response parsing directly, without a network. parse feeds a body
 * to CCDictionaryRequest.parseNetworkResponse as a 200 reply, and the tests read the error of the
 * resulting Volley Response. The cases are: a server status mapped to a typed ConnectionError, a
 * status that is not a number, a body that is not JSON, a search reply missing a required field,
 * and a certificate path with no file.
 */
package com.ralvavan.dp.connection.request;

import android.app.Application;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.error.VolleyConnectionError;
import com.ralvavan.dp.connection.exception.CertificateNotFoundException;
import com.ralvavan.dp.connection.exception.ParseException;
import com.ralvavan.dp.connection.model.search.SearchIssuesResponse;
import com.ralvavan.dp.connection.utils.CertificateUtils;
import com.ralvavan.dp.connection.utils.DPConnect;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class ParserErrorPathsTest {

    /**
     * The request is built only to reach its parser; the URL is never contacted, because only
     * parseNetworkResponse is called.
     */
    private static Response<CacheRequest.ResponseWrapper<Map<String, Object>>> parse(String body) {
        CCDictionaryRequest request = new CCDictionaryRequest(Request.Method.GET, "http://127.0.0.1/",
                null, ConnectionErrorFactory.getInstance(RuntimeEnvironment.getApplication()),
                new DPConnect("server", "application"), null, null);
        // Status 200 with no headers means the HTTP layer reports success, so any error has to
        // come from the result inside the body.
        return request.parseNetworkResponse(new NetworkResponse(200, body.getBytes(), Collections.<String, String>emptyMap(), false));
    }

    @Test
    public void serverStatusBecomesTheConnectionErrorWithItsMessage() {
        // The status arrives as the string 205 and must become LoginAlreadeyUsedError, with the
        // server's text kept as the additional message.
        ConnectionError error = ((VolleyConnectionError) parse("{\"result\":{\"status\":\"205\",\"message\":\"login already used\"}}").error).getConnectionError();
        assertEquals(ConnectionError.ConnectionErrorType.LoginAlreadeyUsedError, error.getType());
        assertEquals("login already used", error.getAditionalMessage());
    }

    @Test
    public void unreadableStatusIsADecodingError() {
        // The status ok cannot be read as a code, so the reply counts as badly decoded instead of
        // as a server error.
        ConnectionError error = ((VolleyConnectionError) parse("{\"result\":{\"status\":\"ok\",\"message\":\"\"}}").error).getConnectionError();
        assertEquals(ConnectionError.ConnectionErrorType.DecodedResponseError, error.getType());
    }

    @Test
    public void malformedRepliesAreParseErrors() {
        // A body that is not JSON fails before any status is read and comes back as Volley's
        // ParseError.
        assertTrue(parse("<html>").error instanceof ParseError);
        try {
            new SearchIssuesResponse(new JSONObject());
            // This AssertionError is thrown outside the expected catch, so it fails the test if
            // the constructor accepts the empty object.
            throw new AssertionError("no ParseException");
        } catch (ParseException expected) {
            // "issues" is required
        }
    }

    @Test(expected = CertificateNotFoundException.class)
    public void missingCertificateFileIsReported() {
        // The path names no file, so initialisation must throw instead of carrying on without a
        // certificate.
        CertificateUtils.initWithPath(RuntimeEnvironment.getApplication(), "/nonexistent/certificat.aveapp");
    }
}
