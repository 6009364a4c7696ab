/*
 * Runs UnzipTask and UnzipService on zip archives written into the app cache and checks what lands
 * in the target folder. setUp gives each test the application and registers free space on external
 * storage. run starts a task with complete and exception listeners that fill two AtomicReferences,
 * then idles the main looper until one of them is set or ten seconds pass. unzipInService drives
 * the service directly through onStartCommand and joins its private worker thread, reached by
 * reflection through the _myPool field.
 */
package com.ralvavan.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Unzipping an issue package with UnzipTask: a package is extracted into its target, a bad
 * archive ends in the exception event and leaves no target. UnzipService extracts the packages
 * queued to it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnzipJobsTest {

    private Application _app;
    /**
     * The listener callbacks write these references and run polls them, so AtomicReference makes
     * each write visible to the polling loop.
     */
    private final AtomicReference<String> _result = new AtomicReference<String>();
    private final AtomicReference<Exception> _error = new AtomicReference<Exception>();
    // held here: tasks keep their listeners weakly
    private GenericEvent<String> _completeListener;
    private GenericEvent<Exception> _exceptionListener;

    @Before
    public void setUp() {
        _app = RuntimeEnvironment.getApplication();
        // 1 GB free on the external storage, which UnzipTask checks first
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
    }

    private void run(File zip, File target) throws InterruptedException {
        UnzipTask task = new UnzipTask(_app, zip.getAbsolutePath(), target.getAbsolutePath(), false);
        // Each run replaces both listeners, and the fields keep the new ones reachable while the
        // task is working.
        _completeListener = new GenericEvent<String>() {
            @Override
            public void performed(Object sender, EventArgs<String> args) {
                _result.set("done");
            }
        };
        _exceptionListener = new GenericEvent<Exception>() {
            @Override
            public void performed(Object sender, EventArgs<Exception> args) {
                _error.set(args.getValue1());
            }
        };
        task.addWeakCompleteListener(_completeListener);
        task.addWeakExceptionListener(_exceptionListener);
        task.execute();
        // Polls every 20 ms for up to 10 s, idling the main looper each time so callbacks posted
        // there are delivered. On timeout it returns silently, leaving both references null for
        // the test's assertions to catch.
        long end = System.currentTimeMillis() + 10000;
        while (_result.get() == null && _error.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void packageIsExtractedIntoItsTarget() throws Exception {
        File zip = new File(_app.getCacheDir(), "issue.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("issue.proj"));
        out.write("<proj/>".getBytes());
        // A nested entry path means the pages folder has to be created during extraction.
        out.putNextEntry(new ZipEntry("pages/page1.jpg"));
        out.write(new byte[]{1, 2, 3});
        out.close();
        File target = new File(_app.getCacheDir(), "issue");

        run(zip, target);

        assertNull(_error.get());
        assertEquals("done", _result.get());
        assertEquals("<proj/>", new String(Files.readAllBytes(new File(target, "issue.proj").toPath())));
        assertEquals(3, new File(target, "pages/page1.jpg").length());
        // After a successful run, no folder may remain at the target path with _tmp appended.
        assertFalse(new File(target.getAbsolutePath() + "_tmp").exists());
    }

    @Test
    public void packageListingItsFolderAfterItsFilesKeepsThoseFiles() throws Exception {
        File zip = new File(_app.getCacheDir(), "listed.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("pages/page1.jpg"));
        out.write(new byte[]{1, 2, 3});
        // The folder entry comes after the file inside it, so handling the folder must keep the
        // page1.jpg already written there.
        out.putNextEntry(new ZipEntry("pages/"));
        out.close();
        File target = new File(_app.getCacheDir(), "listed");

        run(zip, target);

        assertNull(_error.get());
        assertEquals("done", _result.get());
        assertEquals(3, new File(target, "pages/page1.jpg").length());
    }

    /** Queues the extraction of a one-file package to the service and waits for its worker to end. */
    private File unzipInService(UnzipService service, String name, int startId) throws Exception {
        File zip = new File(_app.getCacheDir(), name + ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("issue.proj"));
        out.write("<proj/>".getBytes());
        out.close();
        File target = new File(_app.getCacheDir(), name);
        // Intent extras carry the archive and target paths; the flags are 0, and startId is passed
        // through as the service's start id.
        service.onStartCommand(new Intent().putExtra(UnzipService.EXTRA_TO_UNZIP_FILE_PATH, zip.getAbsolutePath())
                .putExtra(UnzipService.EXTRA_TARGET_PATH, target.getAbsolutePath()), 0, startId);
        // join waits up to 10 s for the thread held in _myPool at this moment, so each call reads
        // the field anew and gets whichever worker the service holds then.
        Field worker = UnzipService.class.getDeclaredField("_myPool");
        worker.setAccessible(true);
        ((Thread) worker.get(service)).join(10000);
        return target;
    }

    @Test
    public void serviceExtractsEntriesWhoseSizeFollowsTheirData() throws Exception {
        // a streamed archive, as ZipOutputStream writes it, gives each entry's size after its data
        File target = unzipInService(Robolectric.buildService(UnzipService.class).create().get(), "streamed", 1);
        // The entry's content must come out whole even though its size is written after its data.
        assertEquals("<proj/>", new String(Files.readAllBytes(new File(target, "issue.proj").toPath())));
    }

    @Test
    public void serviceExtractsAJobQueuedAfterItsWorkerEnded() throws Exception {
        // One service instance takes two start commands in turn. The second is sent only after the
        // first worker has been joined, so it has to be picked up by a worker started after that.
        UnzipService service = Robolectric.buildService(UnzipService.class).create().get();
        unzipInService(service, "first", 1);
        File target = unzipInService(service, "second", 2);
        assertTrue(new File(target, "issue.proj").exists());
    }

    @Test
    public void badArchiveEndsInTheExceptionEvent() throws Exception {
        File zip = new File(_app.getCacheDir(), "bad.zip");
        FileOutputStream out = new FileOutputStream(zip);
        // Plain text under a .zip name, so opening it as an archive fails.
        out.write("not a zip archive".getBytes());
        out.close();
        File target = new File(_app.getCacheDir(), "bad");

        run(zip, target);

        // The failure reaches only the exception listener, as an IOException, and no target folder
        // is left behind.
        assertNull(_result.get());
        assertTrue(_error.get() instanceof IOException);
        assertFalse(target.exists());
    }
}
