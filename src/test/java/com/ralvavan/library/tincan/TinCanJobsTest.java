/*
 * Runs a NanoHTTPD server on a free local port that records, for each request, its method and
 * path, its Authorization header and its posted body, and answers with a small JSON array. Tests
 * hand quiz data to WebServerRequestController, call readTempFiles on a queued request line, ping
 * with PingServer, and run the controller's request task against a stopped server or with no
 * active network. A queued request is endpoint, username, password and the path of a file holding
 * the statement JSON, joined by commas; unsent requests are expected in the
 * PREFERENCES_KEY_WEBSERVER_PULL string set of the controller's shared preferences.
 */
package com.ralvavan.library.tincan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;

/**
 * A quiz answer handed to the WebServerRequestController becomes an xAPI statement sent to the
 * learning record store (a stand-in on this machine); PingServer reaches the same store.
 */
@RunWith(RobolectricTestRunner.class)
public class TinCanJobsTest {

    /**
     * Filled on the server's threads and drained by the test thread, so a blocking queue does the
     * hand-over.
     */
    private final BlockingQueue<String[]> _received = new LinkedBlockingQueue<String[]>();
    private NanoHTTPD _lrs;

    @Before
    public void startLrs() throws IOException {
        // Port 0 lets the system pick a free port, which endpoint reads back with
        // getListeningPort.
        _lrs = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                Map<String, String> body = new HashMap<String, String>();
                try {
                    // A body that cannot be parsed is answered with 400 and is not recorded.
                    session.parseBody(body);
                } catch (Exception e) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.toString());
                }
                _received.add(new String[]{session.getMethod() + " " + session.getUri(),
                        session.getHeaders().get("authorization"), body.get("postData")});
                return newFixedLengthResponse(Response.Status.OK, "application/json", "[\"id\"]");
            }
        };
        // The second argument makes the server threads daemons, so a failing test cannot keep the
        // JVM running.
        _lrs.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    @After
    public void stopLrs() {
        _lrs.stop();
    }

    private String endpoint() {
        return "http://127.0.0.1:" + _lrs.getListeningPort() + "/xapi/";
    }

    /**
     * Polls for up to 15 s of wall time, idling the main looper before each 20 ms wait so
     * main-thread work posted by the code under test can run; returns null when nothing arrived.
     */
    private String[] awaitRequest() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        String[] request = null;
        while (request == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            request = _received.poll(20, TimeUnit.MILLISECONDS);
        }
        return request;
    }

    @Test
    public void answeredQuizIsSentAsStatementToTheLrs() throws Exception {
        WebServerRequestController controller = new WebServerRequestController(RuntimeEnvironment.getApplication());
        Map<String, Object> answer = new HashMap<String, Object>();
        answer.put("EDUCATION_DATAMAP_ENDPOINT", endpoint());
        answer.put("EDUCATION_DATAMAP_USERNAME", "reader");
        answer.put("EDUCATION_DATAMAP_PASSWORD", "secret");
        answer.put("EDUCATION_DATAMAP_ACTOR_NAME", "Ann");
        answer.put("EDUCATION_DATAMAP_ACTOR_MBOX", "ann@example.com");
        answer.put("EDUCATION_DATAMAP_VERB_ID", "http://adlnet.gov/expapi/verbs/answered");
        answer.put("EDUCATION_DATAMAP_VERB_DISPLAY", "answered");
        answer.put("EDUCATION_DATAMAP_OBJECT_ID", "http://example.com/quiz/1/question/2");
        answer.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_NAME", "Question 2");
        answer.put("EDUCATION_DATAMAP_PARENT_ID", "http://example.com/quiz/1");
        // Scores go in as Float values; the statement must carry the raw score 3.0 as a JSON
        // number.
        answer.put("EDUCATION_DATAMAP_RESULT_SCORE", 3.0f);
        answer.put("EDUCATION_DATAMAP_RESULT_SCORE_MAX", 4.0f);
        answer.put("EDUCATION_DATAMAP_RESULT_REPONSE", "b");

        controller.onRequestReceived(answer);
        // The statement reaches the server later, so the test waits for the recorded request
        // instead of reading a result from the call.
        String[] request = awaitRequest();

        assertNotNull("no statement reached the LRS", request);
        assertEquals("POST /xapi/statements", request[0]);
        assertEquals("Basic cmVhZGVyOnNlY3JldA==", request[1]);
        JSONObject statement = new JSONObject(request[2]);
        assertEquals("mailto:ann@example.com", statement.getJSONObject("actor").getString("mbox"));
        // "answered" is reported as "completed"
        assertEquals("http://adlnet.gov/expapi/verbs/completed", statement.getJSONObject("verb").getString("id"));
        assertEquals("http://example.com/quiz/1/question/2", statement.getJSONObject("object").getString("id"));
        assertEquals(3.0, statement.getJSONObject("result").getJSONObject("score").getDouble("raw"), 0.0);
        assertEquals("b", statement.getJSONObject("result").getString("response"));
        assertEquals("http://example.com/quiz/1", statement.getJSONObject("context").getJSONObject("contextActivities")
                .getJSONArray("parent").getJSONObject(0).getString("id"));
        // No grouping id is put in the map, so the statement must carry the controller's default
        // for EDUCATION_DATAMAP_GROUPING_ID.
        assertEquals(controller.getDefautTincanValues().get("EDUCATION_DATAMAP_GROUPING_ID"), statement.getJSONObject("context")
                .getJSONObject("contextActivities").getJSONArray("grouping").getJSONObject(0).getString("id"));
    }

    @Test
    public void queuedRequestWithACommaInItsPasswordIsRead() throws Exception {
        File statement = File.createTempFile("TinCanHTTP-", "");
        Files.write(statement.toPath(), "{}".getBytes("UTF-8"));
        // The line has five comma-separated fields where four are read; the assert shows the
        // endpoint, username and file path keep their places and the fields between join back into
        // the password se,cret, while the path is replaced by the file's content.
        String[] request = new WebServerRequestController(RuntimeEnvironment.getApplication())
                .readTempFiles(endpoint() + ",reader,se,cret," + statement.getAbsolutePath());
        assertEquals(Arrays.asList(endpoint(), "reader", "se,cret", "{}"), Arrays.asList(request));
    }

    @Test
    public void pingReachesTheLrs() throws Exception {
        // ping must return true once the server answers, and the recorded request must be a PUT to
        // statements under the given endpoint.
        assertTrue(new PingServer().ping(endpoint(), "reader", "secret"));
        assertEquals("PUT /xapi/statements", awaitRequest()[0]);
    }

    @Test
    public void statementTheLrsDidNotTakeStaysQueued() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The queue lives in the preferences file named WebServerRequestController, so the test
        // reads the same file the controller writes.
        SharedPreferences queue = app.getSharedPreferences("WebServerRequestController", Context.MODE_PRIVATE);
        WebServerRequestController controller = new WebServerRequestController(app);
        // the controller saves its queue once it has seen the network
        long end = System.currentTimeMillis() + 15000;
        // The wait gives up after 15 s instead of hanging; the final assert then fails.
        while (!queue.contains("PREFERENCES_KEY_WEBSERVER_PULL") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        File statement = File.createTempFile("TinCanHTTP-", "");
        Files.write(statement.toPath(), "{\"verb\":{\"id\":\"http://adlnet.gov/expapi/verbs/completed\"}}".getBytes("UTF-8"));
        String request = endpoint() + ",reader,secret," + statement.getAbsolutePath();
        // Stopping the server before the task runs makes the send fail, the case in which the
        // request must stay queued.
        _lrs.stop();

        AsyncTask<String, Integer, List<String>> task = controller.createRequestAsyncTask();
        task.execute(request);
        // get blocks until doInBackground ends; idling the main looper afterwards lets main-thread
        // work such as onPostExecute run before the preferences are read.
        task.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(queue.getStringSet("PREFERENCES_KEY_WEBSERVER_PULL", Collections.<String>emptySet()).contains(request));
    }

    @Test
    public void requestsLeftUnsentWhileOfflineStayQueued() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline before the controller is built.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WebServerRequestController controller = new WebServerRequestController(app);
        // The statement file is empty; the request must come back in the queue as the very same
        // string that was given.
        String request = endpoint() + ",reader,secret," + File.createTempFile("TinCanHTTP-", "").getAbsolutePath();

        AsyncTask<String, Integer, List<String>> task = controller.createRequestAsyncTask();
        task.execute(request);
        task.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.getSharedPreferences("WebServerRequestController", Context.MODE_PRIVATE)
                .getStringSet("PREFERENCES_KEY_WEBSERVER_PULL", Collections.<String>emptySet()).contains(request));
    }
}
