/*
 * Exercises the category, title and issue managers held by EBApp against an in-process catalogue
 * server. The tests cover listing, downloading, reading and deleting an issue, unknown ids, paging
 * of the user library, and unregistering an IssueController. The local await polls a condition
 * while starting any service the app has asked for and draining the main looper, because manager
 * callbacks and downloads only progress when these run. The issue helper fetches an IssueKiosk
 * through the same loop, and several tests share it.
 */
package com.ralvavan.dp.kioskwidgets.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.pelnenex.gongchengshibaodian.EBApp;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.server.CatalogueServer;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerService;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The jobs of the kiosk managers as EBApp creates them, against the catalogue server stand-in
 * (catalogue.json: categories c1 (with c2 and c4) and c3, titles t1 and t2, issues 1001..1003,
 * 1001 with its package).
 */
@RunWith(RobolectricTestRunner.class)
public class KioskManagersJobsTest {

    @BeforeClass
    public static void startCatalogue() throws Exception {
        // Started once before any test, so the app's connection can reach it from the first
        // manager call.
        CatalogueServer.startInProcess();
    }

    private static EBApp app() {
        return (EBApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Polls for up to 20 seconds in 20 ms steps. A value counts as an answer when it is non-null
     * and not Boolean.FALSE, so Boolean conditions and reference results share this loop. On
     * timeout the test fails.
     */
    private static <T> T await(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // downloads run in TasksManagerService: start it when the app asks for it
            Intent started = shadowOf(app()).getNextStartedService();
            // At most one pending service start is handled per pass: TasksManagerService is built
            // with that intent and given start id 1.
            if (started != null) {
                Robolectric.buildService(TasksManagerService.class, started).create().startCommand(0, 1);
            }
            // Runs posted callbacks, where manager results are delivered, before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("no answer in time");
        return null;
    }

    /**
     * Waits until the reference is set; a result left null keeps waiting until the timeout.
     */
    private static <T> T await(final AtomicReference<T> result) throws Exception {
        return await(new Callable<T>() {
            @Override
            public T call() {
                return result.get();
            }
        });
    }

    private static IssueKiosk issue(String id) throws Exception {
        final AtomicReference<IssueKiosk> issue = new AtomicReference<>();
        // Flags and error are ignored; if the callback gives a null issue, the wait runs into the
        // timeout.
        app().getIssueManager().retrieveIssueKiosk(id, 2, (result, flags, error) -> issue.set(result));
        return await(issue);
    }

    @Test
    public void categoryTitleAndIssueManagersServeTheLists() throws Exception {
        AtomicReference<List<Category>> roots = new AtomicReference<>();
        // Only names are checked, so extra root categories do not break the test.
        app().getCategoryManager().retrieveAllRootCategories(2, (result, flags, error) -> roots.set(result));
        List<String> names = new ArrayList<>();
        for (Category category : await(roots)) {
            names.add(category.getName());
        }
        assertTrue(names.contains("Civil engineering"));
        assertTrue(names.contains("Electrical engineering"));

        AtomicReference<List<Title>> titles = new AtomicReference<>();
        app().getTitleManager().retrieveTitlesInCategoryID("c2", 2, (result, flags, error) -> titles.set(result));
        assertEquals("Bridge design handbook", await(titles).get(0).getName());

        AtomicReference<List<IssueKiosk>> issues = new AtomicReference<>();
        app().getIssueManager().retrieveIssueKioskListForCategory("c3", 2, (result, flags, error) -> issues.set(result));
        // The first issue of c3 is 1003, and a fresh issue has neither a finished nor a running
        // download.
        IssueKiosk wiring = await(issues).get(0);
        assertEquals("1003", wiring.getId());
        assertFalse("nothing downloaded yet", wiring.isDownloaded() || wiring.isDownloading());
    }

    @Test
    public void issueIsDownloadedReadThroughTheLauncherAndDeleted() throws Exception {
        // Mounted external storage lets the download run; downloadWithoutStorageStartsNothing
        // covers the unmounted case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final IssueManagerInterface manager = app().getIssueManager();
        final IssueKiosk issue = issue("1001");
        final SourceKiosk source = issue.getSourceKiosk("s1");
        // Before the download, source s1 is not readable.
        assertFalse(source.isReadable());

        manager.download(app(), issue, "s1", null);
        // Waits for a finished, readable download at 100 percent; the local await starts
        // TasksManagerService for it.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return source.isDownloaded() && source.isReadable() && source.getGlobalDownloadProgress() == 100;
            }
        });

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The read flag is checked at once, while the reader activity start is awaited over
        // further looper passes.
        manager.read(activity, issue, "s1", null);
        assertTrue("reading a content source marks the issue read", issue.isRead());
        Intent reader = await(new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(app()).getNextStartedActivity();
            }
        });
        // Only checks that the started activity's class name contains Reader.
        assertTrue(reader.getComponent().getClassName().contains("Reader"));

        // Deletion counts as finished once the source is neither downloaded, readable nor still
        // deleting.
        manager.deleteZaves(issue);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !source.isDownloaded() && !source.isReadable() && !source.isDeleting();
            }
        });
    }

    @Test
    public void unknownIssueIsNoneAndUnknownTitleAnError() throws Exception {
        final AtomicReference<ConnectionError> error = new AtomicReference<>();
        final AtomicReference<IssueKiosk> result = new AtomicReference<>();
        app().getIssueManager().retrieveIssueKiosk("no-such-issue", 2, (issue, flags, e) -> {
            result.set(issue);
            error.set(e);
        });
        // An unknown issue is answered with success and a null issue, while an unknown title below
        // gives a failed error and a null title.
        assertTrue(ConnectionError.isSuccess(await(error)));
        assertNull(result.get());

        final AtomicReference<ConnectionError> titleError = new AtomicReference<>();
        final AtomicReference<Title> title = new AtomicReference<>();
        app().getTitleManager().retrieveTitleByBundleID("no-such-title", 2, (t, flags, e) -> {
            title.set(t);
            titleError.set(e);
        });
        assertFalse(ConnectionError.isSuccess(await(titleError)));
        assertNull(title.get());
    }

    @Test
    public void theUserLibraryIsServedPageByPage() throws Exception {
        KioskKitController.getInstance(app()).addIssuesToUserLibrary(Arrays.asList(issue("1001"), issue("1003")));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Reads the libraries of the server object startInProcess returns; the wait ends
                // once both ids have reached it.
                String libraries = CatalogueServer.startInProcess().libraries.toString();
                return libraries.contains("1001") && libraries.contains("1003");
            }
        });
        // Pages hold one issue each, so offsets 0 and 1 must give different ids.
        String first = libraryPage(0);
        String second = libraryPage(1);
        assertFalse("the second page is not the first one again", first.equals(second));
    }

    /** The issue on a page of one issue of the user library: the last answer, after which no request follows. */
    private static String libraryPage(int offset) throws Exception {
        final AtomicReference<List<IssueKiosk>> page = new AtomicReference<>();
        app().getIssueManager().retrieveIssueKioskListFromUserLibrary(3, 1, offset, null, (result, flags, error) -> {
            // A page may be answered more than once; only a callback with bit 0x2 set or bit
            // 0x10000 clear is kept as the page.
            if ((flags & 0x2) != 0 || (flags & 0x10000) == 0) {
                page.set(result);
            }
        });
        // The single issue of the kept page.
        return await(page).get(0).getId();
    }

    @Test
    public void downloadWithoutStorageStartsNothing() throws Exception {
        // With storage unmounted, the source must be neither downloading nor downloaded after one
        // looper pass.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        IssueKiosk issue = issue("1003");
        assertNotNull(issue.getSourceKiosk("s3"));
        app().getIssueManager().download(app(), issue, "s3", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(issue.getSourceKiosk("s3").isDownloading());
        assertFalse(issue.getSourceKiosk("s3").isDownloaded());
    }

    @Test
    public void aStoppedIssueControllerNoLongerListensToTheKioskNorTheDownloads() throws Exception {
        // The overrides supply an empty issue list and no downloader task, so start and stop run
        // without catalogue data.
        IssueController controller = new IssueController(app()) {
            @Override
            protected List<Issue> getIssues() {
                return new ArrayList<>();
            }

            @Override
            protected TaskInfo getTaskInfoDownloader(IssueKiosk kioskIssue, boolean isPreview) {
                return null;
            }

            @Override
            protected void updateIssues() {
            }

            @Override
            protected void onReaderCalled(Activity activity, IssueKiosk issueModel, String sourceModel, String zaveId, String filePath, Map<String, Object> additionalsData) {
            }
        };
        // After onStart then onStop, the controller must be in neither listener list.
        controller.onStart();
        controller.onStop();
        assertFalse(listeners(KioskKitController.getInstance(app()), "_kioskKitControllerListeners").contains(controller));
        assertFalse(listeners(ZaveDownloadManager.getInstance(app()), "_listeners").contains(controller));
    }

    private static List<?> listeners(Object singleton, String field) throws Exception {
        // getDeclaredField searches only the singleton's runtime class, so the named list must be
        // declared there; setAccessible allows reading it when private.
        Field listeners = singleton.getClass().getDeclaredField(field);
        listeners.setAccessible(true);
        return (List<?>) listeners.get(singleton);
    }
}
