package com.ralvavan.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.utils.web.DownloadUrlTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import fi.iki.elonen.NanoHTTPD;

/**
 * The download task manager: a task posted to the TasksManagerService downloads from a local
 * server under the service's foreground notification, and CancelTaskActivity cancels a running
 * task.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksJobsTest {

    /**
     * Body for every non-slow request; the download tests compare the written file with it byte
     * for byte.
     */
    private static final byte[] CONTENT = "issue package content".getBytes();

    /**
     * Counted down on the server thread when a slow request arrives; tests wait on it before
     * cancelling, so the cancel hits a download that is really in flight.
     */
    private final CountDownLatch _slowRequestStarted = new CountDownLatch(1);
    /**
     * Released by the test and again in stopServer, so the blocked read ends instead of holding a
     * server thread for ten seconds.
     */
    private final CountDownLatch _releaseSlowRequest = new CountDownLatch(1);
    private NanoHTTPD _server;
    /**
     * Stays null until a complete listener fires, which is the condition waitFor polls.
     */
    private final AtomicReference<String> _completed = new AtomicReference<String>();
    private final AtomicReference<Boolean> _cancelled = new AtomicReference<Boolean>();
    // held here: tasks keep their listeners weakly
    private GenericEvent<String> _completeListener;
    private SimpleEvent _cancelListener;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads it back with getListeningPort.
        _server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                if (session.getUri().startsWith("/slow")) {
                    _slowRequestStarted.countDown();
                    // Its first read waits on the release latch and then reports end of stream.
                    // The response therefore announces 1000 bytes but delivers none, and the
                    // client stays blocked mid-download until release.
                    InputStream never = new InputStream() {
                        @Override
                        public int read() throws IOException {
                            try {
                                _releaseSlowRequest.await(10, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                throw new IOException(e);
                            }
                            return -1;
                        }
                    };
                    return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", never, 1000);
                }
                return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(CONTENT), CONTENT.length);
            }
        };
        // The second argument makes the server threads daemons, so a leftover one does not keep
        // the JVM alive.
        _server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    @After
    public void stopServer() {
        // Releasing before stop unblocks any slow response still being written.
        _releaseSlowRequest.countDown();
        _server.stop();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + _server.getListeningPort() + path;
    }

    /**
     * Polls for up to ten seconds and returns silently on timeout, leaving the assertion that
     * follows to fail.
     */
    private static void waitFor(AtomicReference<?> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (value.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** One step of a chain: it logs its name when it runs and waits until it is let go. */
    private static class StepTask extends Task<String, Void, String> {
        private final String _name;
        private final List<String> _log;
        private final CountDownLatch _release;
        /**
         * Lets a test wait until process has begun on the worker thread, meaning the step is
         * actually running.
         */
        final CountDownLatch _started = new CountDownLatch(1);

        StepTask(String name, List<String> log, CountDownLatch release) {
            _name = name;
            _log = log;
            _release = release;
        }

        @Override
        protected String process(String params) throws IOException {
            // Logging happens before the wait, so the log records the order in which steps start,
            // not the order in which they finish; a timed-out wait still returns the name.
            _log.add(_name);
            _started.countDown();
            try {
                _release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return _name;
        }
    }

    /**
     * Same polling as the reference variant, but it stops once the latch reaches zero.
     */
    private static void waitFor(CountDownLatch latch) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (latch.getCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private DownloadUrlTask newTask(Context context, String path, File dest) {
        DownloadUrlTask task = new DownloadUrlTask(context, url(path), dest.getAbsolutePath());
        // Each call overwrites both fields, and both listeners write the shared references, so a
        // second task's outcome lands in the same _completed and _cancelled.
        _completeListener = new GenericEvent<String>() {
            @Override
            public void performed(Object sender, EventArgs<String> args) {
                _completed.set(args.getValue1());
            }
        };
        _cancelListener = new SimpleEvent() {
            @Override
            public void performed(Object sender) {
                _cancelled.set(true);
            }
        };
        task.addWeakCompleteListener(_completeListener);
        task.addWeakCancelListener(_cancelListener);
        return task;
    }

    @Test
    public void postedTaskDownloadsUnderTheServiceNotification() throws Exception {
        TasksManagerService service = Robolectric.buildService(TasksManagerService.class).create().get();
        File dest = new File(service.getCacheDir(), "download/package.bin");

        DownloadUrlTask task = newTask(service, "/package.bin", dest);
        service.post(task);
        // Checked right after post, so posting alone must put the service in the foreground with a
        // notification before the download completes.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        waitFor(_completed);
        assertEquals(dest.getAbsolutePath(), _completed.get());
        assertArrayEquals(CONTENT, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void cancelTaskActivityCancelsTheRunningTask() throws Exception {
        TasksManagerService service = Robolectric.buildService(TasksManagerService.class).create().get();
        File dest = new File(service.getCacheDir(), "download/slow.bin");
        DownloadUrlTask task = newTask(service, "/slow", dest);
        service.post(task);
        // Awaits the server latch directly without idling the looper, since reaching the server
        // needs only the worker thread.
        assertTrue(_slowRequestStarted.await(10, TimeUnit.SECONDS));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CancelTaskActivity.class);
        // The activity finds the task to cancel by the id in the TASK_ID extra.
        intent.putExtra("TASK_ID", task.getId());
        // setup drives the activity through its start lifecycle; the test then expects the latest
        // dialog to be its confirmation and clicks the positive button.
        Robolectric.buildActivity(CancelTaskActivity.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Released only after the click, so the download is still running when it is cancelled;
        // release lets the blocked worker return and report the cancel.
        _releaseSlowRequest.countDown();

        waitFor(_cancelled);
        assertTrue(task.isCancelled());
        assertEquals(Boolean.TRUE, _cancelled.get());
    }

    @Test
    public void cancelledDownloadAgainKeepsTheEarlierDownload() throws Exception {
        TasksManagerService service = Robolectric.buildService(TasksManagerService.class).create().get();
        File dest = new File(service.getCacheDir(), "download/package.bin");
        service.post(newTask(service, "/package.bin", dest));
        waitFor(_completed);
        assertArrayEquals(CONTENT, Files.readAllBytes(dest.toPath()));

        // the same file downloaded again, and that download cancelled while it runs
        DownloadUrlTask again = newTask(service, "/slow", dest);
        service.post(again);
        assertTrue(_slowRequestStarted.await(10, TimeUnit.SECONDS));
        again.cancel(true);
        _releaseSlowRequest.countDown();
        waitFor(_cancelled);

        assertEquals(Boolean.TRUE, _cancelled.get());
        // The file must still hold CONTENT from the first download, not a partial or empty result
        // from the cancelled one.
        assertArrayEquals(CONTENT, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void chainRunAgainAfterACancelLeavesTheAppResponsive() throws Exception {
        // Synchronized because steps append from worker threads while the test reads the list.
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch release = new CountDownLatch(1);
        // A zero latch lets the first step return at once.
        StepTask first = new StepTask("first", log, new CountDownLatch(0));
        StepTask second = new StepTask("second", log, release);
        // After this link, second is expected to start by itself once first finishes, which the
        // wait below relies on.
        first.linkedTo(second);
        first.execute();
        waitFor(second._started);

        // The head of the chain is cancelled while second is blocked; the loop then waits for
        // second to finish, and the assertion expects the cancel to have reached it.
        first.cancel(false);
        release.countDown();
        long end = System.currentTimeMillis() + 10000;
        while (second.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(second.isCancelled());

        // The same first task runs again after the cancel. The loop then runs at most 100
        // main-looper tasks and requires the queue to drain, so a chain that kept reposting work
        // to the main thread would fail here.
        first.execute();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertTrue(looper.isIdle());
    }

    @Test
    public void chainPutFirstByItsSecondStepRunsInOrderNext() throws Exception {
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch release = new CountDownLatch(1);
        TasksManager manager = new TasksManager();
        StepTask running = new StepTask("running", log, release);
        manager.post(running);
        // running holds the manager until release, so first and second queue behind it.
        assertTrue(running._started.await(10, TimeUnit.SECONDS));

        StepTask first = new StepTask("first", log, new CountDownLatch(0));
        StepTask second = new StepTask("second", log, new CountDownLatch(0));
        first.linkedTo(second);
        manager.post(first);
        // second is put first while it is linked behind first; the expected log shows first still
        // runs before second, straight after running.
        manager.putFirst(second);
        release.countDown();

        waitFor(second._started);
        // The synchronized list is copied before it is compared.
        assertEquals(Arrays.asList("running", "first", "second"), new ArrayList<String>(log));
    }
}
