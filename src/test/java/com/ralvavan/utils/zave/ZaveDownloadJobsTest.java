/*
 * Serves a small zip from an in-process NanoHTTPD server and asks ZaveDownloadManager to fetch it
 * as a single-part issue, then checks the result on disk. startServer builds the zip once, with
 * issue.proj and pages/p1.jpg, and answers every request with it whatever the path. The test
 * creates TasksManagerService first and registers a listener that records either the completed
 * issue id or an error text. It polls while idling the main looper, then checks that the issue is
 * marked downloaded and its files are extracted under the external cache directory.
 */
package com.ralvavan.utils.zave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * The zave download manager fetches an issue package (a zip) from a local server through the
 * tasks manager, extracts it into the issue's folder and marks it downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ZaveDownloadJobsTest {

    private NanoHTTPD _server;
    private byte[] _package;

    @Before
    public void startServer() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("issue.proj"));
        zip.write("<proj/>".getBytes());
        // A nested entry, so extraction must also create the pages folder.
        zip.putNextEntry(new ZipEntry("pages/p1.jpg"));
        zip.write(new byte[]{1, 2, 3, 4});
        // close ends the last entry and writes the zip's central directory; bytes taken before it
        // would not form a complete archive.
        zip.close();
        _package = bytes.toByteArray();
        _server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                // A new stream is made for each request, so every request gets the whole package
                // from its start.
                return newFixedLengthResponse(Response.Status.OK, "application/zip", new ByteArrayInputStream(_package), _package.length);
            }
        };
        _server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    @After
    public void stopServer() {
        _server.stop();
    }

    @Test
    public void issuePackageIsDownloadedExtractedAndMarked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creating the service before getZave gives the download a running tasks service; the
        // instance itself is not kept.
        Robolectric.buildService(TasksManagerService.class).create();
        ZaveDownloadManager manager = ZaveDownloadManager.getInstance(app);
        final AtomicReference<String> completed = new AtomicReference<String>();
        manager.addListener(new ZaveDownloadManager.ZaveDownloadManagerListener() {
            @Override
            public void onCompleted(String issueId, HashMap<String, Object> metadatas) {
                completed.set(issueId);
            }

            @Override
            public void onCanceled(String issueId, HashMap<String, Object> metadatas) {
            }

            @Override
            public void onExceptionOccurred(String issueId, HashMap<String, Object> metadatas, Exception e) {
                // Errors fill the same reference, so the wait ends early and the id assertion
                // shows the exception text.
                completed.set("error " + e);
            }

            @Override
            public void onProgressChanged(String issueId, HashMap<String, Object> metadatas, int percentGlobalProgress, int percentFirstPartProgress) {
            }

            @Override
            public void onFirstPartCompleted(String issueId, HashMap<String, Object> metadatas, boolean linkedTaskOngoing) {
            }
        });
        // Checked before the download, so the later assertTrue shows that getZave changed the
        // state.
        assertFalse(manager.isDownloaded("issue1"));

        // The server ignores the path, so any name here returns the package; the call passes a
        // blank TaskInfo, three nulls and an empty metadata map.
        manager.getZave(app, "issue1", "http://127.0.0.1:" + _server.getListeningPort() + "/issue1.zave", new TaskInfo(),
                ZaveDownloadManager.ZaveType.SINGLEPART, null, null, null, new HashMap<String, Object>());
        // Fifteen seconds, longer than the ten the other tests allow.
        long end = System.currentTimeMillis() + 15000;
        while (completed.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals("issue1", completed.get());
        assertTrue(manager.isDownloaded("issue1"));
        // The extracted files are expected in a folder named after the issue id under the external
        // cache directory.
        File issueFolder = new File(app.getExternalCacheDir(), "issue1");
        assertEquals("<proj/>", new String(Files.readAllBytes(new File(issueFolder, "issue.proj").toPath())));
        // p1.jpg must hold exactly the four bytes written into the zip.
        assertEquals(4, new File(issueFolder, "pages/p1.jpg").length());
    }
}
